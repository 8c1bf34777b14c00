/*
 * A singleton that owns the list of preloadable ads and their files on disk. loadPreloadVideos
 * replaces the list from server JSON and then prunes the cache on a background thread, while
 * savePreloadList and loadPreloadList persist the list between runs. downloadAd and downloadAds
 * fetch media through a lazily created DownloadManager, and getCachedAds and getOnlineReadyAds
 * filter the list by the files present. The cache root is a static path under the app's external
 * or internal cache directory. Deletions run as FileDeleteTask instances that spare the ad
 * currently in use.
 */
package com.dorrarex.SDK;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdPreloadManager {

    /**
     * Set on the first lookup that finds a system cache directory, and reused while it exists or
     * can be remade with a single mkdir.
     */
    private static String cacheDirectory = null;

    public static AdPreloadManager getInstance() {
        return AdPreloadManager.SingletonHolder.INSTANCE;
    }

    /**
     * A null context falls back to the SDK's shared context. The external cache directory is
     * preferred when DeviceUtils reports external storage, with the internal one used otherwise or
     * when getExternalCacheDir returns null. Returns null if no directory can be found or created.
     */
    public static String getCacheDirectory(Context context) {
        context = (context != null ? context : Dorrarex.sharedInstance().getSdkContext().getContext());
        File cacheDirectoryFile = null;
        if (cacheDirectory != null) {
            cacheDirectoryFile = new File(cacheDirectory);
            // Recreates only the last level and only when its parent still exists; otherwise the
            // path is derived again below.
            if (!cacheDirectoryFile.exists() && cacheDirectoryFile.getParentFile().exists()) {
                if (cacheDirectoryFile.mkdir()) {
                    return cacheDirectory;
                }
            } else if (cacheDirectoryFile.exists()) {
                return cacheDirectory;
            }
        }
        File cacheDirectoryF;
        if (DeviceUtils.hasExternalStorage()) {
            cacheDirectoryF = context.getExternalCacheDir();
        } else {
            cacheDirectoryF = context.getCacheDir();
        }

        if (cacheDirectoryF == null) {
            cacheDirectoryF = context.getCacheDir();
        }

        if (cacheDirectoryF != null) {
            // For example "<cache dir>/DorrarexAD". Each ad's folder is named by its unique key
            // under this root, next to a shared "cache" folder for media files.
            cacheDirectory = cacheDirectoryF.getPath() + "/" + "DorrarexAD";
            File cache = new File(cacheDirectory);
            if (cache.exists()) {
                return cacheDirectory;
            }
            cache = new File(cacheDirectory);
            boolean result;
            try {
                result = cache.mkdirs();
            } catch (Exception e) {
                LogUtil.exception("Dorrarex", "create File" + cacheDirectory + "error:", e);
                return null;
            }
            if (result) {
                return cacheDirectory;
            } else {
                LogUtil.error("Dorrarex", "create File" + cacheDirectory + "failed");
                return null;
            }
        }

        LogUtil.error("Dorrarex", " defualtPreloadCacheDirectory can't get mobile storage path ");
        return null;
    }

    /**
     * Deletion runs asynchronously, so the file may still exist when this method returns.
     */
    private static void deleteFile(String filePath) {
        LogUtil.debug("Dorrarex", "deleteFile: " + filePath);
        FileDeleteTask task = new FileDeleteTask();
        task.execute(filePath);
    }

    /**
     * Synchronized with getAds so that the swapped field is seen across threads; code that
     * iterates the list works on copies of it.
     */
    private synchronized void setAds(ArrayList<AdItem> ADS) {
        ads = ADS;
    }

    /**
     * Returns false and leaves the list unchanged when preloadVideos is missing or empty or has a
     * non-object entry. On success a known ad keyed "12_34" with 3 plays gives its new copy 3
     * plays, matched by key case-insensitively.
     */
    public boolean loadPreloadVideos(JSONObject json) {
        List<AdItem> tempPreloadADList = new ArrayList();
        try {
            JSONArray preloadVideos = json.getJSONArray("preloadVideos");
            if (preloadVideos.length() > 0) {
                int index;
                for (index = 0; index < preloadVideos.length(); ++index) {
                    tempPreloadADList.add(AdItem.fromJson(preloadVideos.getJSONObject(index)));
                }

                // Keep the play counts of ads that were already known
                CopyOnWriteArrayList<AdItem> currentAds = new CopyOnWriteArrayList<>(this.getAds());
                if (currentAds.size() > 0) {
                    Iterator<AdItem> i = tempPreloadADList.iterator();
                    while (i.hasNext()) {
                        AdItem newAd = i.next();
                        for (AdItem knownAd : currentAds) {
                            if (newAd.getUniqueKey().equalsIgnoreCase(knownAd.getUniqueKey())) {
                                newAd.setPlayCount(knownAd.getPlayCount());
                                break;
                            }
                        }
                    }
                }

                // The list is set before cleanup starts, because removeUnusedFiles decides what to
                // keep from getAds.
                setAds((ArrayList<AdItem>) tempPreloadADList);
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        removeUnusedFiles();
                    }
                })).start();
                return true;
            }

            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Serializes the whole ArrayList, play counts included, to "preloadList" in the internal cache
     * directory, apart from the media root.
     */
    public void savePreloadList(Context context) {
        String cachePath = FileUtils.getCachePath(context);
        if (cachePath != null) {
            FileUtils.writeObject(cachePath + "/preloadList", getAds());
        }
    }

    public void loadPreloadList(Context context) {
        String cachePath = FileUtils.getCachePath(context);
        if (cachePath != null) {
            // A missing, unreadable or empty file leaves the current list untouched.
            ArrayList<AdItem> ads = (ArrayList<AdItem>) FileUtils.readObject(cachePath + "/" + "preloadList");
            if (ads != null && ads.size() > 0) {
                setAds(ads);
            }
        }
    }

    /**
     * The copy holds the same AdItem objects, so incrementing the match updates the managed list.
     * Only the first ad with an equal key counts, and an unknown ad changes nothing.
     */
    public void recordPlay(AdItem adItem) {
        CopyOnWriteArrayList<AdItem> adsCopy = new CopyOnWriteArrayList<>(this.getAds());

        for(AdItem item: adsCopy) {
            if(item.getUniqueKey().equalsIgnoreCase(adItem.getUniqueKey())) {
                item.incrementPlayCount();
                break;
            }
        }
    }

    /**
     * Cancels all running downloads first. The listener hears only about this ad's key: onFailed
     * on failure, and onReady on success when the end card's index.html exists. A success without
     * that file calls neither.
     */
    public void downloadAd(final AdItem adItem, final PreloadListener listener) {
        cancelDownloads();
        this.getDownloader().download(adItem, new DownloadListener() {
            @Override
            public void onFinished(final String uniqueKey, DownloadType type, boolean success) {
                if (uniqueKey.equalsIgnoreCase(adItem.getUniqueKey())) {
                    if (!success) {
                        listener.onFailed(adItem);
                    } else {
                        Context context = Dorrarex.sharedInstance().getSdkContext().getContext();
                        if (adItem.isEndCardReady(context)) {
                            listener.onReady(adItem);
                        }
                    }
                }
            }
        });
    }

    /**
     * Deletes a file or folder tree in the background while sparing the current ad: its folder
     * named by its unique key, and any file named after its video MD5 with .mp4 or its end-card
     * MD5 with .zip.
     */
    public static class FileDeleteTask extends AsyncTask<String, String, Void> {
        public FileDeleteTask() {
            super();
        }

        @Override
        protected Void doInBackground(String... paths) {
            String path = paths[0];
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }
            // listFiles returns null for a plain file, so files take the else branch below, and so
            // do empty folders.
            File[] children = file.listFiles();
            if (file.isDirectory() && children != null && children.length > 0) {
                AdItem currentAd = Dorrarex.sharedInstance().getCurrentAd();
                // Never delete the folder of the ad currently in use
                if (currentAd != null && file.getName().equalsIgnoreCase(currentAd.getUniqueKey())) {
                    return null;
                }

                for (File child : children) {
                    if (currentAd != null) {
                        String videoFileName = Dorrarex.sharedInstance().getCurrentAd().getVideoMd5() + ".mp4";
                        String endCardFileName = Dorrarex.sharedInstance().getCurrentAd().getEndCardMd5() + ".zip";
                        if (child.getName().equalsIgnoreCase(videoFileName) || child.getName().equalsIgnoreCase(endCardFileName)) {
                            continue;
                        }
                    }

                    if (child.isFile()) {
                        File renamedChild = new File(child.getAbsolutePath() + System.currentTimeMillis());
                        child.renameTo(renamedChild);
                        renamedChild.delete();
                    } else if (child.isDirectory()) {
                        // Subfolders are deleted within this task, before their parent.
                        doInBackground(child.getAbsolutePath());
                    }
                }

                // File.delete removes only an empty folder, so a folder whose children were
                // skipped remains, under its own name.
                File renamedFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
                if (file.list().length == 0 && file.renameTo(renamedFile)) {
                    renamedFile.delete();
                }
            } else {
                if (Dorrarex.sharedInstance().getCurrentAd() != null) {
                    String videoFileName = Dorrarex.sharedInstance().getCurrentAd().getVideoMd5() + ".mp4";
                    String endCardFileName = Dorrarex.sharedInstance().getCurrentAd().getEndCardMd5() + ".zip";
                    if (file.getName().equalsIgnoreCase(videoFileName) || file.getName().equalsIgnoreCase(endCardFileName)) {
                        return null;
                    }
                }

                File renamedFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
                file.renameTo(renamedFile);
                renamedFile.delete();
            }
            return null;
        }
    }

    /**
     * Deletes each root entry other than "cache" whose name matches no listed ad's unique key,
     * then each file in "cache" not named by a listed ad's display-zip MD5 .zip, end-card MD5 .zip
     * or video MD5 .mp4. Names are compared case-insensitively. With an empty list, every ad
     * folder and cached file is queued for deletion.
     */
    private void removeUnusedFiles() {
        if (getCacheDirectory(null) == null) {
            return;
        }
        File rootFolder = new File(getCacheDirectory(null));
        File cacheFolder = new File(getCacheDirectory(null) + "/" + "cache");
        String[] rootFolderList = rootFolder.list();
        String[] cacheFolderList = cacheFolder.list();
        if (rootFolderList != null) {
            for (String name : rootFolderList) {
                boolean haveItem = false;
                if (!name.equalsIgnoreCase("cache")) {
                    CopyOnWriteArrayList<AdItem> list = new CopyOnWriteArrayList<>(getAds());
                    Iterator<AdItem> it = list.iterator();
                    while (it.hasNext()) {
                        if (it.next().getUniqueKey().equalsIgnoreCase(name)) {
                            haveItem = true;
                            break;
                        }
                    }

                    if (!haveItem) {
                        String fullpath = rootFolder.getAbsolutePath() + "/" + name;
                        deleteFile(fullpath);
                    }
                }
            }
        }

        if (cacheFolderList != null) {
            for (String fileName : cacheFolderList) {
                boolean fileInUse = false;
                Iterator<AdItem> adIterator = getAds().iterator();
                while (adIterator.hasNext()) {
                    AdItem adItem = adIterator.next();
                    String zipFileName = adItem.getDisplayZipMd5() + ".zip";
                    if (zipFileName.equalsIgnoreCase(fileName)) {
                        fileInUse = true;
                        break;
                    }

                    String endCardFileName = adItem.getEndCardMd5() + ".zip";
                    if (endCardFileName.equalsIgnoreCase(fileName)) {
                        fileInUse = true;
                        break;
                    }

                    String videoFileName = adItem.getVideoMd5() + ".mp4";
                    if (videoFileName.equalsIgnoreCase(fileName)) {
                        fileInUse = true;
                        break;
                    }
                }

                if (!fileInUse) {
                    String fullpath = cacheFolder.getAbsolutePath() + "/" + fileName;
                    deleteFile(fullpath);
                }
            }
        }
    }

    /**
     * With isDownloadAllAds false, the loop stops at the first ad not yet cached and downloads
     * that one. With true, each uncached ad in a copy of the list is downloaded. callback runs on
     * each successful onFinished, and failures are only logged.
     */
    public void downloadAds(Boolean isDownloadAllAds, Context context, final Runnable callback) {
        if (!isDownloadAllAds) {
            AdItem downloadAdItem = null;
            for (int i = 0; i < getAds().size(); i++) {
                downloadAdItem = getAds().get(i);
                if (!downloadAdItem.isCached(context)) {
                    break;
                }
            }

            if (downloadAdItem != null) {
                getDownloader().download(downloadAdItem, new DownloadListener() {
                    @Override
                    public void onFinished(String key, DownloadType type, boolean success) {
                        if (success) {
                            LogUtil.info("Dorrarex", "download fininshed: " + key + "type= " + type);
                            callback.run();
                        } else {
                            LogUtil.info("Dorrarex", "download failed: " + key + "type= " + type);
                        }
                    }
                });
            }

        } else {
            CopyOnWriteArrayList<AdItem> preloadAdListCopy = new CopyOnWriteArrayList(getAds());
            Iterator<AdItem> it = preloadAdListCopy.iterator();
            while (it.hasNext()) {
                AdItem adItem = it.next();
                if (!adItem.isCached(context)) {
                    getDownloader().download(adItem, new DownloadListener() {
                        @Override
                        public void onFinished(String key, DownloadType type, boolean success) {
                            if (success) {
                                LogUtil.info("Dorrarex", "download fininshed: " + key + "type= " + type);
                                callback.run();
                            } else {
                                LogUtil.info("Dorrarex", "download failed: " + key + "type= " + type);
                            }
                        }
                    });
                }
            }
        }
    }

    public void cancelDownloads() {
        getDownloader().cancelAll();
    }

    /**
     * Queues the whole media root for asynchronous deletion, which still spares the current ad's
     * folder and files. It then removes the saved preloadList file at once and drops the list, so
     * the next getAds creates an empty one.
     */
    public void clearCache(Context context) {
        String cachePath = AdPreloadManager.getCacheDirectory(context);
        if (cachePath != null) {
            AdPreloadManager.deleteFile(cachePath);
        }

        String cacheFilePath = FileUtils.getCachePath(context);
        if (cacheFilePath != null) {
            File file = new File(cacheFilePath + "/" + "preloadList");
            if (file != null && file.exists()) {
                file.delete();
            }
        }

        this.setAds(null);
    }

    /**
     * Ads whose end-card index.html and video file both exist, in list order.
     */
    public ArrayList<AdItem> getCachedAds(Context context) {
        ArrayList<AdItem> cachedADList = new ArrayList();

        AdItem adItem;
        for (Iterator iterator = getAds().iterator(); iterator.hasNext(); ) {
            adItem = (AdItem) iterator.next();
            if (adItem.isCached(context)) {
                cachedADList.add(adItem);
            }
        }

        return cachedADList;
    }

    /**
     * Looser than getCachedAds: only the end card must exist and the video is not checked. Ads
     * without it are logged at debug level.
     */
    public ArrayList<AdItem> getOnlineReadyAds(Context context) {
        ArrayList<AdItem> onlineReadyPreloadADList = new ArrayList();

        for (Iterator iterator = getAds().iterator(); iterator.hasNext(); ) {
            AdItem adItem = (AdItem) iterator.next();
            if (adItem.isEndCardReady(context)) {
                onlineReadyPreloadADList.add(adItem);
            } else {
                LogUtil.debug("Dorrarex", "onlineReadyPreloadADList: " + adItem.toString());
            }
        }

        return onlineReadyPreloadADList;
    }

    /**
     * The JVM creates INSTANCE once, when getInstance first touches this holder class.
     */
    private static class SingletonHolder {
        static final AdPreloadManager INSTANCE = new AdPreloadManager();
    }

    private DownloadManager downloader;
    private ArrayList<AdItem> ads;

    private AdPreloadManager() {
        super();
    }

    /**
     * Creates an empty list on first use or after clearCache, so callers never get null. The live
     * list is returned, not a copy.
     */
    public synchronized ArrayList<AdItem> getAds() {
        if (this.ads == null) {
            this.ads = new ArrayList<>();
        }

        return this.ads;
    }

    /**
     * Created on first use and then reused, so cancelAll reaches downloads started by earlier
     * calls.
     */
    private DownloadManager getDownloader() {
        if (this.downloader == null) {
            this.downloader = new DownloadManager();
        }

        return this.downloader;
    }
}
