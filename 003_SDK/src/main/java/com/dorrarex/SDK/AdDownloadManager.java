/*
 * Downloads ad asset files into a cache folder and tells each waiting task's FileReadyListener
 * whether its file is ready. The public request methods first register the listener under the
 * item's key and set the item's base path to the cache root. They then call requestFile, which
 * records the task id in a pending map keyed by file path. requestFile then either enqueues a
 * DownloadTask or, when the file already exists and no refresh is asked for, posts a ready message
 * straight away. Download callbacks and the already-on-disk case all become Messages whose what is
 * 1 to 4, sent to a main-looper handler. That handler looks up every task id waiting on the path
 * and reports to each one's listener.
 */
package com.dorrarex.SDK;

import android.os.Handler;
import android.os.Message;


import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

class AdDownloadManager {

    /**
     * Stays null when Dorrarex.publicKeyPinCertificates is null, and is passed unchanged to every
     * DownloadTask either way.
     */
    private SSLContext sslContext;
    private Downloader downloader;
    /**
     * Maps a key to its listener, and a later request with the same key replaces the earlier
     * listener.
     */
    private HashMap<String,FileReadyListener> listenerMap;
    /**
     * Maps a file path to the task ids waiting on that file, newest first; the handler removes the
     * entry once every id on it has been processed.
     */
    private HashMap<String,ArrayList<String>> pendingMap;

    /**
     * 获取下载器
     * @return  下载器
     */
    private Downloader getDownloader(){
        // Created on first use, so both startDownload and cancelAll work with the same instance.
        if(downloader == null) {
            downloader = new Downloader();
        }
        return downloader;
    }

    public HashMap<String, FileReadyListener> getListeners() {
        if(listenerMap == null){
            listenerMap = new HashMap<>();
        }
        return listenerMap;
    }

    /**
     * 内部的等待请求map
     */
    private HashMap<String,ArrayList<String>> getPendingMap(){
        if(pendingMap == null){
            pendingMap = new HashMap<>();
        }
        return pendingMap;
    }

    /**
     * Builds a TLS context whose only trust manager is a PinnedTrustManager made from the
     * configured certificates. Any failure is rethrown as IllegalStateException, so the
     * constructor throws instead of leaving a partly set-up context.
     */
    private void initSslContext()
    {
        TrustManager[] trustManagers = null;
        if(Dorrarex.publicKeyPinCertificates==null){
            sslContext = null;
        } else {
            try {
                trustManagers = new TrustManager[] {new PinnedTrustManager(Dorrarex.publicKeyPinCertificates)};
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagers, null);
            }catch (Throwable e){
                throw new IllegalStateException(e);
            }
        }
    }

    public AdDownloadManager(){
        initSslContext();
    }

    /**
     * Resolved again on each call from the shared Dorrarex store context.
     */
    private String getCacheRoot(){
        return PreloadManager.getCacheDirectory(
                Dorrarex.sharedInstance().getStore().getContext());
    }

    /**
     * Splash images get "" and no folder; other types get cacheRoot/taskId/, e.g. root "/c" and
     * task "t1" give "/c/t1/". A failed mkdirs is only logged, and the path is still returned.
     */
    private String getAdDirPath(String cacheRoot,String taskId,DownloadItem downloadItem){
        String adDir = "";
        if(downloadItem.getFileType()!= AdFileType.FILE_AD_SPLASHIMG_TYPE){
            adDir = cacheRoot + "/" + taskId + "/";
            File file = new File(adDir);
            if(!file.exists()){
                if(!file.mkdirs()){
                    Logger.error("Dorrarex","processDownloadItem: create adDir failed"+file.getAbsolutePath());
                }
            }
        }
        return adDir;
    }

    /**
     * Video and splash files report success at once. Endcard and playable zips report only from
     * the Runnable handed to SdkUtils.unzip, not on this path. Any other type gets no callback.
     */
    private void dispatchDownloadResult(final DownloadItem downloadItem,
                                        String adDir,
                                        final String taskId,
                                        final FileReadyListener listener){
        switch (downloadItem.getFileType()) {
            case FILE_AD_VIDEO_TYPE:
            {
                if(listener!=null){
                    listener.onFileReady(taskId,downloadItem.getFileType(),true);
                }
                Logger.debug("Dorrarex", "downloaded FILE_AD_VIDEO_TYPE file and unzip file " + downloadItem.getUrl());
            }
                break;
            case FILE_AD_ENDCARD_TYPE:
            {
                // For adDir "/c/t1/" this gives "/c/t1/endcard", while playable zips unpack
                // straight into "/c/t1/".
                String endcard = adDir + "endcard";
                File file = new File(downloadItem.getFilePath());
                SdkUtils.unzip(file, endcard,new Runnable() {
                    public void run() {
                        if(listener!=null){
                            listener.onFileReady(taskId,downloadItem.getFileType(),true);
                        }
                    }
                });
                Logger.debug("Dorrarex", "downloaded FILE_AD_ENDCARD_TYPE file and unzip file " + downloadItem.getUrl());
            }
                break;
            case FILE_AD_PLAYZIP_TYPE:
            {
                File file = new File(downloadItem.getFilePath());
                SdkUtils.unzip(file,adDir,new Runnable() {
                    public void run() {
                        if(listener!=null){
                            listener.onFileReady(taskId,downloadItem.getFileType(),true);
                        }
                    }
                });
                Logger.debug("Dorrarex", "downloaded FILE_AD_PLAYZIP_TYPE file and unzip file " + downloadItem.getUrl());
            }
                break;
            case FILE_AD_SPLASHIMG_TYPE:
            {
                if(listener!=null){
                    listener.onFileReady(taskId,downloadItem.getFileType(),true);
                }
                Logger.debug("Dorrarex", "downloaded FILE_AD_SPLASHIMG_TYPE file and unzip file " + downloadItem.getUrl());
            }
                break;
            default:
                break;
        }
    }

    /**
     * 处理下载的请求
     * @param cacheRoot 缓存路径
     * @param msgResult 下载状态
     * @param taskId    请求ID
     * @param downloadItem 下载的资源
     * @return true 处理完了，false 未处理完
     */
    private boolean processDownloadItem(String cacheRoot,int msgResult,String taskId,DownloadItem downloadItem){
        Logger.debug("Dorrarex", "processDownloadItem: aiid: " + taskId + "filePath:" +
                downloadItem.getFilePath()+"url: "+downloadItem.getUrl());

        // listenerMap is non-null here, because the only paths that post handler messages call
        // getListeners first. The key is resource.getTaskKey(), so it must equal the key the
        // listener was registered under or the listener comes back null.
        final FileReadyListener listener = listenerMap.get(taskId);

        String adDir = getAdDirPath(cacheRoot, taskId, downloadItem);

        // 1 (downloaded) and 3 (already on disk) both count as ready. 2 (failed) is reported to
        // the listener; 4 (interrupted) returns false so the pending entry stays.
        switch (msgResult){
            case 1:
            case 3:
                dispatchDownloadResult(downloadItem,adDir,taskId,listener);
                break;
            case 2:
                Logger.warn("Dorrarex", "download failed "+downloadItem.getFileType() + " file and unzip file " + downloadItem.getUrl());
                if(listener!=null){
                    listener.onFileReady(taskId,downloadItem.getFileType(),false);
                }
                break;
            case 4:
                return false;
            default:
                break;
        }
        return true;
    }

    /**
     * 处理剩余的下载请求
     * @param cacheRoot 缓存路径
     * @param msgResult 下载状态（msg what）
     * @param downloadItem  下载的资源
     * @param requestIds    等待的请求
     * @return  true 处理完了，false 未处理完
     */
    private boolean processDownloadItems(String cacheRoot,int msgResult,
                                         DownloadItem downloadItem,List<String> requestIds){
        // Stops at the first task that returns false. Since an interruption applies to every
        // task, later tasks are not notified.
        for(String taskId:requestIds){
            if(!processDownloadItem(cacheRoot,msgResult,taskId,downloadItem)){
                // 失败了，不继续了
                return false;
            }
        }
        return true;
    }

    /**
     * Built during field initialisation, so Dorrarex.sharedInstance() and its store context
     * must exist before any AdDownloadManager is created.
     */
    private final Handler handler = new Handler(Dorrarex.sharedInstance().getStore().getContext().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The codes are 1 for downloaded, 2 for failed, 3 for already on disk and 4 for
            // interrupted, as set in startDownload and notifyFileExisting.
            int msgResult = msg.what;

            final DownloadItem downloadItem = (DownloadItem) msg.obj;

            String cacheRoot = getCacheRoot();

            // The lookup key is the item's file path; addPendingRequest stored the ids under
            // resource.getFilePath().
            List<String> taskIds = getPendingMap().get(downloadItem.getFilePath());
            if(taskIds == null){
                // 可能清空了列表
                return;
            }
            // The path's list is dropped only when every task was processed. After an
            // interruption the ids stay, and a later request for that path joins them.
            if(processDownloadItems(cacheRoot,msgResult,downloadItem,taskIds)){
                taskIds.clear();
                getPendingMap().remove(downloadItem.getFilePath());
            }
        }
    };

    /**
     * 开始进行下载,download item不能为null
     * @param type  下载的AD文件类型
     * @param downloadItem 下载的item信息
     */
    private void startDownload(AdFileType type,final DownloadItem downloadItem){
        // Every outcome is posted to the main-looper handler, so processDownloadItem and the
        // listeners it calls directly run on the main thread and not on the downloader's thread.
        DownloadTask downloadTask = new DownloadTask(downloadItem, sslContext, new DownloadListener() {
                    public void onDownloadInterrupted(DownloadItem downloadItem) {
                        Message msg = new Message();
                        msg.what = 4;
                        msg.obj = downloadItem;
                        handler.sendMessage(msg);
                    }
                    public void onDownloadSuccess(DownloadItem downloadItem) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = downloadItem;
                        handler.sendMessage(msg);
                    }
                    public void onDownloadFailed(DownloadItem downloadItem) {
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = downloadItem;
                        handler.sendMessage(msg);
                    }
                });
        // Requests for a path that is already downloading still enqueue a new task. The first
        // result for that path empties the shared pending list, so a later result for the same
        // path finds no entry and is dropped.
        getDownloader().enqueue(downloadTask);
    }

    /**
     * 当前文件已经存在的回调.
     * 切换到主线程的handler去处理
     * @param downloadItem 下载的item
     */
    private void notifyFileExisting(DownloadItem downloadItem){
        // The message goes through the handler even though nothing is downloaded, so the ready
        // callback arrives after requestFile has returned and not during it.
        Message msg = new Message();
        msg.what = 3;
        msg.obj = downloadItem;
        Logger.debug("Dorrarex", " request ["+downloadItem.getUrl()+"]  file exist:");
        handler.sendMessage(msg);
    }

    /**
     *  把请求加入到map去，处理的是已经有该文件在下载队列里面的情况
     * @param taskId    任务ID
     * @param downloadPath  下载的地址
     */
    private void addPendingRequest(String taskId,String downloadPath){
        // The copy is used only for the contains check. For example, adding b to [a] gives [b, a],
        // and adding a again leaves [b, a] unchanged.
        ArrayList<String> taskIds = getPendingMap().get(downloadPath);
        if(taskIds == null){
            taskIds = new ArrayList<>();
        }
        final CopyOnWriteArrayList<String> copyList = new CopyOnWriteArrayList<>(taskIds);
        //filter
        if(!copyList.contains(taskId)){
            // Inserting at index 0 keeps the newest request first, and the handler notifies the
            // ids in that order.
            taskIds.add(0,taskId);
            // replace
            getPendingMap().put(downloadPath,taskIds);
        }
    }

    /**
     * 当前下载请求
     * @param fileType 下载文件的类型
     * @param resource  下载
     * @param refresh 强制重新下载
     */
    private void requestFile(AdFileType fileType,final AdResource resource,
                             boolean refresh){
        final DownloadItem downloadItem = DownloadItem.create(fileType, resource);

        // The id is recorded before the download starts or the exists message is posted, so the
        // handler always finds it when the message arrives.
        addPendingRequest(resource.getTaskKey(),resource.getFilePath());
        final File file = new File(resource.getFilePath());

        // When refresh is true the file is downloaded even if it already exists.
        if (!refresh) {
            if (!file.exists()) {
                startDownload(fileType,downloadItem);
            } else {
                // 文件已经存在
                notifyFileExisting(downloadItem);
            }
        } else {
            //  强制重新下载
            startDownload(fileType,downloadItem);
        }
    }

    /**
     * 处理下载视频广告等广告
     * @param adCreative   广告创意
     * @param listener  结果callback
     * @param refresh   是否强制重新下载（不管文件是否已经存在）
     */
    public void requestVideoAd(AdCreative adCreative,
                               final FileReadyListener listener,
                               boolean refresh){
        // Registered before any file is requested, so the handler can find the listener.
        getListeners().put(adCreative.getCacheKey(), listener);
        adCreative.setBasePath(getCacheRoot());
        // A creative needs two files, so the listener gets a separate onFileReady for the video
        // and for the endcard, told apart by type, in whatever order they finish.
        requestFile(AdFileType.FILE_AD_VIDEO_TYPE,adCreative.getVideoDownloadInfo(),refresh);
        requestFile(AdFileType.FILE_AD_ENDCARD_TYPE,adCreative.getZipDownloadInfo(),refresh);
    }

    /**
     * 处理下载开屏图片等广告
     * @param adSplashItem   广告创意
     * @param listener  结果callback
     * @param refresh   是否强制重新下载（不管文件是否已经存在）
     */
    public void requestSplashAd(SplashItem adSplashItem,
                               final FileReadyListener listener,
                               boolean refresh){
        getListeners().put(adSplashItem.getKey(), listener);
        // Set before requestFile, which reads the item's file path.
        adSplashItem.setBasePath(getCacheRoot());
        requestFile(AdFileType.FILE_AD_SPLASHIMG_TYPE,adSplashItem,refresh);
    }

    /**
     * 中断下载
     */
    public void cancelAll(){
        // Only the downloader is cancelled; the pending map and the listeners are left as they
        // are.
        getDownloader().cancelAll();
    }
}
