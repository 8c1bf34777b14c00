/*
 * Keeps the process-wide list of preloaded ad creatives and the splash item. The list is loaded
 * from server JSON or from a serialized file. Their files are fetched through one lazily created
 * download manager, and cached files that no creative still names are deleted. The list reference
 * is swapped whole under the instance lock, and several readers copy it into a
 * CopyOnWriteArrayList before iterating. After a new list is installed, a background thread prunes
 * the cache root, and FileDeleter threads do the deletions while skipping the files of the ad
 * currently in use.
 */
package com.dorrarex.SDK;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PreloadManager {
    /**
     * Current preload list. It is null until first read or after clearCache, and getPreloadList
     * replaces null with an empty list.
     */
    private ArrayList<AdCreative> preloadItems;
    private AdDownloadManager downloader;
    /**
     * Static, so the resolved cache root is shared by all callers; it is stored when rebuilt, even
     * before its directory has been created.
     */
    private static String cacheDirectory;
    /**
     * Splash ad record, set by setSplashItem or loadPreloadData and null until then.
     */
    private SplashItem splashItem;

    /**
     * Private; the one instance comes from InstanceHolder through getInstance.
     */
    private PreloadManager(){
    }

    public static PreloadManager getInstance(){
        return InstanceHolder.INSTANCE;
    }


    /**
     * Returns the ad cache root, or null if no storage is usable or the directory cannot be
     * created. A remembered path is reused if it exists or can be made with one mkdir (its parent
     * must exist). Otherwise it is rebuilt as the cache dir plus "/DorrarexAD", e.g.
     * ".../cache" gives ".../cache/DorrarexAD". A null context falls back to the store's
     * context.
     */
    public static String getCacheDirectory(Context context){
        if(context == null){
            context = Dorrarex.sharedInstance().getStore().getContext();
        }
        if(cacheDirectory!=null){
            File cache = new File(cacheDirectory);
            if(!cache.exists()){
               File rootFile=cache.getParentFile();
                if(rootFile.exists()){
                    // mkdir rather than mkdirs: if the parent is gone too, the path is rebuilt
                    // from the context below instead.
                    boolean ret=cache.mkdir();
                    if(ret){
                        return cacheDirectory;
                    }
                }
            }else{
                return cacheDirectory;
            }
        }
        File result = null;
        // External cache is preferred when mounted; if getExternalCacheDir still returns null, the
        // internal cache dir is used next.
        if (DeviceUtil.isExternalStorageMounted()) {
            result = context.getExternalCacheDir();
        } else{
            result = context.getCacheDir();
        }
        if(result == null){
            result = context.getCacheDir();
        }
        if(result !=null){
            // The static path is stored before the directory exists, so if creation fails a later
            // call retries it through the remembered-path branch above.
            cacheDirectory = result.getPath() + "/DorrarexAD";
            File cache = new File(cacheDirectory);
            if(cache.exists()){
                return cacheDirectory;
            }else{
                boolean ret = false;
                cache = new File(cacheDirectory);
                try{
                     // mkdirs also creates missing parents; a thrown exception such as
                     // SecurityException is logged and gives null.
                     ret = cache.mkdirs();
                }catch (Exception e){
                    Logger.errorWithThrowable("Dorrarex","create File"+cacheDirectory+ "error:",e);
                    return null;
                }
                if(ret){
                    return cacheDirectory;
                }else{
                    Logger.error("Dorrarex","create File"+cacheDirectory+ "failed");
                    return null;
                }
            }
        }else{
            Logger.error("Dorrarex", " defualtPreloadCacheDirectory can't get mobile storage path ");
        }
        return null;

    }

    /**
     * Replaces the reference under the same lock as getPreloadList. The list is not copied, and
     * null is accepted.
     */
    private synchronized void setPreloadList(ArrayList<AdCreative> list){
       preloadItems = list;
    }

    /**
     * Parses preloadVideos into a new list and copies each creative's play count from an old entry
     * with the same cache key. It then installs the list and starts a cleanup thread. Returns
     * false when the key is missing, is not an array, is empty, or any JSONException occurs while
     * parsing; otherwise returns true.
     */
    public boolean loadPreloadVideos(JSONObject jsonObject){
        ArrayList<AdCreative> newPreloadADMA = new ArrayList<AdCreative>();
        JSONArray array = null;
        try {
            array = jsonObject.getJSONArray("preloadVideos");
            // An empty array leaves the current list untouched instead of clearing it.
            if (array.length() <= 0) {
                return false;
            }
            for(int i=0;i<array.length();i++){
                AdCreative model = AdCreative.fromJson(array.getJSONObject(i));
                newPreloadADMA.add(model);
            }

            // Matching runs over a snapshot of the old list, so a concurrent replacement does not
            // disturb the loop.
            CopyOnWriteArrayList<AdCreative> cpArray = new CopyOnWriteArrayList<>(this.getPreloadList());
            if(cpArray.size() > 0){
                for(AdCreative model : newPreloadADMA){
                    for(AdCreative oldModel : cpArray){
                        // Keys compare ignoring case: a new key "A1" matching an old "a1" with
                        // play count 3 starts at 3. New entries with no match keep whatever count
                        // fromJson gave them.
                        if(model.getCacheKey().equalsIgnoreCase(oldModel.getCacheKey())){
                            model.setPlayCount(oldModel.getPlayCount());
                            break;
                        }
                    }
                }
            }
            // The new list is installed before cleanup starts, so cleanUnusedFiles keeps the files
            // the new creatives name and deletes the rest.
            setPreloadList(newPreloadADMA);
             new Thread(new Runnable() {
                @Override
                public void run() {
                    cleanUnusedFiles();
                }
            }).start();
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
           return false;
        }
    }

    protected void setSplashItem(SplashItem splashItem){
        this.splashItem = splashItem;
    }

    /**
     * FutureTask.run executes the callable on the calling thread, so the write finishes before
     * this method returns. The String result is discarded.
     */
    public void savePreloadData(Context context){
        final Context c = context;
        new FutureTask<String>(new Callable<String>() {
            public String call() {return saveData(c);}}).run();
    }

    /**
     * Serializes the preload list as preloadList and the splash item as splashItem under the SDK
     * cache dir path. Returns an empty string in every case, including when no path is available.
     */
    private String saveData(Context c) {

        String path = SdkUtils.getCacheDirPath(c);
        if(path != null){
            SdkUtils.writeObject(path+"/preloadList",getPreloadList());
        } else {
            return "";
        }

        // preloadItems is non-null here because getPreloadList above replaced a null list with an
        // empty one.
        if(preloadItems.size() > 0){
            SdkUtils.writeObject(path + "/preloadList",preloadItems);
        }

        if(splashItem != null){
            SdkUtils.writeObject(path + "/splashItem", splashItem);
        }
        return "";
    }

    /**
     * Restores what saveData wrote. A missing or empty saved list keeps the current list, and a
     * missing splash file keeps the current splash item.
     */
    public void loadPreloadData(Context context){
        String path = SdkUtils.getCacheDirPath(context);
        if(path!=null){
            Object tmpList = SdkUtils.readObject(path + "/preloadList");
            if(tmpList!=null){
                // The cast is unchecked; the elements are not checked to be AdCreative until they
                // are used.
                ArrayList<AdCreative> list = (ArrayList)tmpList;
                if(list != null && list.size()>0){
                    setPreloadList(list);
                }
            }

        }

        Object splashObject = SdkUtils.readObject(path + "/splashItem");
        if(splashObject != null){
            this.splashItem = (SplashItem)splashObject;
        }

    }

    /**
     * Needs a splash item to be set first. The count lives in memory until savePreloadData
     * serializes the item.
     */
    protected void recordSplashPlay() {
        splashItem.countPlay();
    }

    /**
     * Increments the play count of the first creative whose cache key matches adItem's, ignoring
     * case. No download is cancelled.
     */
    public void cancelItem(AdCreative adItem){
        // The copy holds the same creative objects, so the increment shows in the live list.
        CopyOnWriteArrayList<AdCreative> cpArray = new CopyOnWriteArrayList<>(this.getPreloadList());
        for(AdCreative model : cpArray){
            if(model.getCacheKey().equalsIgnoreCase(adItem.getCacheKey())){
                 model.incrementPlayCount();
                break;
            }
        }

    }

    /**
     * Cancels every pending download first, so only this item is in flight. Events for other keys
     * are ignored. Failure is reported each time it occurs. Success is reported once, and only
     * when the end card is cached (the video may stream).
     */
    public void downloadItem(final AdCreative adItem,final DownloadCallback callback){
        this.cancelDownloads();

        this.getDownloader().requestVideoAd(adItem, new FileReadyListener() {

            // Set only on success, so once the success callback has run, later events for this key
            // are dropped.
            boolean handled;
            @Override
            public void onFileReady(String key, AdFileType type, boolean success) {
                if(key.equalsIgnoreCase(adItem.getCacheKey()) && !handled){
                    if(!success){
                        callback.onDownloadFailed(adItem);
                    }
                    else if(adItem.isEndCardCached(Dorrarex.sharedInstance().getStore().getContext() )){
                        handled = true;
                        callback.onDownloadSuccess((adItem));
                    }

                }
            }

        }, false);
    }


    /**
     * Synchronized so that concurrent first calls share one AdDownloadManager.
     */
    private synchronized AdDownloadManager getDownloader(){
        if(downloader == null){
            downloader = new AdDownloadManager();
        }
        return downloader;
    }

    /**
     * Deletion is asynchronous: each call starts a new thread, which also deletes the
     * subdirectories.
     */
    private static void deleteFile(String path){
        Logger.debug("Dorrarex","deleteFile: " + path);
        FileDeleter deleter = new FileDeleter(path);
        deleter.start();
    }

    /**
     * Deletes one path. A plain file or an empty directory is removed directly; otherwise each
     * child is deleted and then the directory itself if it ended up empty. Files named after the
     * current ad's video digest plus .mp4 or end card digest plus .zip are kept, as is a directory
     * named with its cache key.
     */
    private static class FileDeleter extends Thread{
        String path = null;
        public FileDeleter(String path){
            this.path = path;
        }

        @Override
        public void run() {
            // Thread.run does nothing here because the thread was built without a Runnable.
            super.run();
            File file = new File(path);
            // A path that is already gone, for example removed by an earlier deleter, ends the
            // thread quietly.
            if(!file.exists()) return;
            File[] files = file.listFiles();
            // Taken for regular files, and for directories that are empty or whose listing
            // returned null.
            if(!file.isDirectory() || files == null || files.length <= 0){
                // Keep the files of the ad currently in use
                if(Dorrarex.sharedInstance().getCurrentAd() != null){
                    String currentCacheName = Dorrarex.sharedInstance().getCurrentAd().getVideoMd5() + ".mp4";
                    String currentEndcardName = Dorrarex.sharedInstance().getCurrentAd().getEndCardMd5()+ ".zip";
                    if(file.getName().equalsIgnoreCase(currentCacheName) || file.getName().equalsIgnoreCase(currentEndcardName))return;
                }
                // Renaming to the path with the current millisecond time appended frees the cache
                // name before the delete. The results of renameTo and delete are ignored.
                File toDeleteFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
                file.renameTo(toDeleteFile);
                toDeleteFile.delete();
                return;
            }
            // A directory whose name equals the current ad's cache key is kept whole, children
            // included.
            AdCreative currentAd = Dorrarex.sharedInstance().getCurrentAd();
            if(currentAd != null && file.getName().equalsIgnoreCase(currentAd.getCacheKey())) return;
            for(File child : files){
                if(currentAd != null){
                    String currentCacheName = Dorrarex.sharedInstance().getCurrentAd().getVideoMd5() + ".mp4";
                    String currentEndcardName = Dorrarex.sharedInstance().getCurrentAd().getEndCardMd5()+ ".zip";
                    if(child.getName().equalsIgnoreCase(currentCacheName) || child.getName().equalsIgnoreCase(currentEndcardName)) continue;
                }
                if(child.isFile()){
                    File toDeleteFile = new File(child.getAbsolutePath() + System.currentTimeMillis());
                    child.renameTo(toDeleteFile);
                    toDeleteFile.delete();
                }else if(child.isDirectory()){
                    // Deleted on this thread, before the directory itself.
                    new FileDeleter(child.getAbsolutePath()).run();
                }
            }
            // A directory still holding kept files stays where it is.
            File toDeleteFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
            if(file.list().length == 0 && file.renameTo(toDeleteFile)) toDeleteFile.delete();
        }
    }

    public SplashItem getSplashItem(){
        return splashItem;
    }


    /**
     * Requests the current splash item's file. The callback runs on every file event, whether or
     * not the download succeeded.
     */
    public void downloadSplashItem(final Runnable callback){

        this.getDownloader().requestSplashAd(splashItem,
                new FileReadyListener() {
                    @Override
                    public void onFileReady(String key, AdFileType type, boolean success) {
                        Log.i("Dorrarex", "downloadSplashADItem:  onADItemDownloadChanged " );
                        callback.run();
                    }
                },true);

    }

    /**
     * Requests each creative whose end card and video are not both cached. When next is false, it stops after the
     * first request. The callback runs once per successful file.
     */
    public void downloadPreloadItems(Context context,final Runnable callback,boolean next){
        CopyOnWriteArrayList<AdCreative> cpArray = new CopyOnWriteArrayList<>(this.getPreloadList());
        for(AdCreative model : cpArray){
            // Only isVideoCached decides; a creative that passes it is skipped without a request.
            if(!model.isVideoCached(context)){
                this.getDownloader().requestVideoAd(model, new FileReadyListener(){
                    @Override
                    public void onFileReady(String key, AdFileType type, boolean success) {
                       if(success){
                           Logger.info("Dorrarex", "download fininshed: " + key + "type= " + type);
                           callback.run();
                       }else{
                           Logger.info("Dorrarex", "download failed: " + key + "type= " + type);
                       }
                    }
                }, false);
                // With next false, only the first uncached creative is requested, and cached
                // creatives before it don't count.
                if(!next){
                    break;
                }
            }
        }
    }

    /**
     * Creates the downloader if needed, then cancels all of its requests.
     */
    public void cancelDownloads(){
        this.getDownloader().cancelAll();
    }

    /**
     * In the cache root, deletes every entry except cache and splash_img whose name matches no
     * preload cache key. In the cache subdirectory, deletes every file not named by some
     * creative's display zip, end card zip or video mp4 digest. For example, with one creative
     * whose video digest is v1, "v1.mp4" stays and "v2.mp4" is deleted.
     */
    private void cleanUnusedFiles(){
        if (getCacheDirectory(null) == null) return;
        File preloadFile = new File(getCacheDirectory(null));
        File videoCacheFile = new File(getCacheDirectory(null) + "/cache");
        // list returns null for a missing directory, which skips the matching loop below.
        String[] preloadNames = preloadFile.list();
        String[] videoCacheNames = videoCacheFile.list();
        if (preloadNames != null) {
            for (String name : preloadNames) {
                // These two entries are the video cache and splash image folders, so they are
                // never removed here as a whole.
                if (name.equalsIgnoreCase("cache") || name.equalsIgnoreCase("splash_img"))
                    continue;
                boolean fileFlag = false;


                // The snapshot is retaken for each name, so a list replaced midway is seen by the
                // later names.
                CopyOnWriteArrayList<AdCreative> cpArray = new CopyOnWriteArrayList<>(this.getPreloadList());
                for (AdCreative model : cpArray) {
                    if (model.getCacheKey().equalsIgnoreCase(name)) {
                        fileFlag = true;
                        break;
                    }
                }
                if (!fileFlag)
                    deleteFile(preloadFile.getAbsolutePath() + "/" + name);
            }

        }
        if (videoCacheNames != null) {
            for (String name : videoCacheNames) {
                boolean fileFlag = false;
                for (AdCreative model : PreloadManager.this.getPreloadList()) {
                    if ((model.getDisplayZipMd5() + ".zip").equalsIgnoreCase(name)) {
                        fileFlag = true;
                        break;
                    }
                    if ((model.getEndCardMd5() + ".zip").equalsIgnoreCase(name)) {
                        fileFlag = true;
                        break;
                    }
                    if ((model.getVideoMd5() + ".mp4").equalsIgnoreCase(name)) {
                        fileFlag = true;
                        break;
                    }


                }
                if (!fileFlag)
                    deleteFile(videoCacheFile.getAbsolutePath() + "/" + name);
            }
        }
    }

    /**
     * Deletes the cache root on a background thread, removes the saved preloadList and splashItem
     * files, and resets the list so that the next getPreloadList returns an empty one. When the
     * cache root can't be resolved, only the saved preloadList file is removed, and the list is
     * still reset. The in-memory splash item is left as it is.
     */
    public void clearCache(Context context){
        String path = getCacheDirectory(context);
        if(path != null){
            deleteFile(path);
            String saveDir = SdkUtils.getCacheDirPath(context);
            if(saveDir != null){
                File preloadDataFile = new File(saveDir+"/preloadList");
                if(preloadDataFile != null && preloadDataFile.exists()){
                    preloadDataFile.delete();
                }
                File splashDataFile = new File(saveDir+"/splashItem");
                if(splashDataFile != null && splashDataFile.exists()){
                    splashDataFile.delete();
                }
            }
            this.setPreloadList(null);
        }
        String saveDir = SdkUtils.getCacheDirPath(context);
        if(saveDir != null){
          File  preloadDataFile = new File(saveDir+"/preloadList");
            if(preloadDataFile != null && preloadDataFile.exists()){
                preloadDataFile.delete();
            }
        }
        this.setPreloadList(null);
    }



    /**
     * Only creatives whose end card and video are cached.
     */
    public ArrayList<AdCreative> getDownloadedItems(Context context){
        ArrayList<AdCreative> ready = new ArrayList<>();
        for(AdCreative model : this.getPreloadList()){
            if(model.isVideoCached(context)){
                ready.add(model);
            }
        }
        return ready;
    }

    /**
     * Only creatives whose end card is cached; the others are logged at debug level.
     */
    public ArrayList<AdCreative> getOnlineReadyItems(Context context){
        ArrayList<AdCreative> ready = new ArrayList<>();
        for(AdCreative model : this.getPreloadList()){
            if(model.isEndCardCached(context)){
                ready.add(model);
            }else{
                Logger.debug("Dorrarex", "onlineReadyPreloadADList: " + model.toString());
            }
        }
        return ready;
    }

/**
 * The JVM loads this holder only on the first getInstance call, so INSTANCE is created lazily and
 * exactly once.
 */
private static class InstanceHolder {
    static final PreloadManager INSTANCE = new PreloadManager();
}
    /**
     * Never returns null: a missing list is replaced by an empty one that later callers share. The
     * live list is returned, so changes made through it affect everyone.
     */
    public synchronized ArrayList<AdCreative> getPreloadList(){
        if(this.preloadItems == null){
            this.preloadItems = new ArrayList<>();
        }
        return this.preloadItems;
    }


}
