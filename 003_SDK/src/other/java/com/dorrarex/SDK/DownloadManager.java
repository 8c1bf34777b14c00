/*
 * Downloads an ad's endcard archive and video into the cache directory, sharing one file among
 * every ad id that asks for the same path. enqueueDownload records the ad id under the file path
 * in pendingRequests. It then either submits a DownloadTask to a single-thread executor or, when
 * the file already exists, posts code 3 directly. Each task's callback posts code 1 on success or
 * 2 on failure to mainHandler, which calls processDownload on the main thread for each waiting ad
 * id; that method notifies the weakly held listener, unzips archives first, or submits a retry.
 * shutdown stops the executor and marks the manager stopped so failures are not retried.
 */
package com.dorrarex.SDK;

import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

class DownloadManager {
    /**
     * Maps a destination file path to the ad ids waiting on it, newest first; an entry is removed
     * only after every id has been processed with no retry pending.
     */
    private ArrayMap<String, ArrayList<String>> pendingRequests;
    /**
     * Holds each ad id's listener through a WeakReference, so a collected listener is skipped when
     * results arrive; a later startDownload for the same id replaces the entry.
     */
    private ArrayMap<String, java.lang.ref.WeakReference<DownloadListener>> listeners;
    private ExecutorService executor;
    /**
     * Set false by startDownload and true by shutdown; while it is true, failed downloads are not
     * retried.
     */
    boolean stopped;
    /**
     * Built in the field initializer on the main looper, so the SDK context must already exist
     * when the manager is constructed, and every result is handled on the main thread.
     */
    private final Handler mainHandler = new Handler(Dorrarex.sharedInstance().getAdContext().getContext().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int msgRet = msg.what;
            DownloadItem downloadItem = (DownloadItem) msg.obj;

            String cachePath = PreloadManager.getCacheDir(Dorrarex.sharedInstance().getAdContext().getContext());
            DownloadType downloadType = downloadItem.getType();
            // Looks the waiting ad ids up by file path; a message for a path with no entry does
            // nothing.
            List list = pendingRequests.get(downloadItem.getFilePath());
            if (list != null) {
                boolean completed = false;
                Iterator iterator = list.iterator();

                // Processes ids in list order and stops at the first one that scheduled a retry:
                // with ids [b, a] and a failure message, b's retry returns false, a is not
                // reached, and the list stays so the retry's result covers both again.
                while (iterator.hasNext()) {
                    String adId = (String) iterator.next();
                    completed = processDownload(cachePath, msgRet, adId, downloadItem);
                    if (!completed) {
                        break;
                    }
                }

                // Only a fully processed list is cleared and removed, so a later enqueue for the
                // same path starts a fresh list.
                if (completed) {
                    list.clear();
                    pendingRequests.remove(downloadItem.getFilePath());
                }
            }
        }
    };

    /**
     * Builds <cache dir>/cache/<base name> plus .mp4 for video or .zip for the play and endcard
     * archives; a video name "v/abc" gives <cache dir>/cache/abc.mp4. Any other type yields null.
     */
    private String buildFilePath(AdItem adItem, DownloadType downloadType){
        String path = PreloadManager.getCacheDir(Dorrarex.sharedInstance().getAdContext().getContext());
        String filePathTmp = null;

        switch(downloadType){
            case FILE_AD_VIDEO_TYPE:
                filePathTmp = path + "/cache" + "/" + baseName(adItem.getVideoFileName()) + ".mp4";
                break;
            case FILE_AD_PLAYZIP_TYPE:
                filePathTmp = path + "/cache" + "/" + baseName(adItem.getPlayZipFileName()) + ".zip";
                break;
            case FILE_AD_ENDCARD_TYPE:
                filePathTmp = path + "/cache" + "/" +  baseName(adItem.getEndCardFileName()) + ".zip";
                break;
        }
        return filePathTmp;
    }

    /**
     * Keeps only the text after the last separator, so "a/b/clip" becomes "clip"; null stays null.
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    /**
     * True only when the file's canonical path lies below dirPath's canonical path. The added
     * separator stops a sibling such as /cache/ab from matching /cache/a, and an IOException
     * counts as outside.
     */
    private static boolean isInsideDir(String dirPath, File file) {
        try {
            String dir = new File(dirPath).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Handles one result for one ad id and returns true when the handler may move to the next id,
     * or false only when a retry task was submitted; the ad's files go under <cache dir>/<ad id>/.
     */
    private boolean processDownload(String cachePath, int msgRet, String adId, DownloadItem downloadItem) {
        String basePath = cachePath + "/" + adId + "/";
        File baseDirFile = new File(basePath);

        // An ad id that puts its folder outside the cache directory, such as "../x", is counted as
        // handled without notifying its listener.
        if (!isInsideDir(cachePath, baseDirFile)) {
            Logger.warn("Dorrarex", "invalid aiid for download " + adId);
            return true;
        }

        Logger.debug("Dorrarex", "processDownloadItem: aiid: " + adId + "filePath:" + downloadItem.getFilePath() + "url: " + downloadItem.getUrl());

        // The listener is read once here; if it has been collected, the Runnable below does
        // nothing.
        DownloadListener listener = (DownloadListener) listeners.get(adId).get();

        final String aiid = adId;
        final DownloadItem item = downloadItem;

        // Reports success as true for codes 1 and 3 and false for code 2, so one Runnable serves
        // both direct calls and unzip completion.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onDownloaded(aiid, item.getType(), msgRet != 2);
                }
            }
        };

        // The per-ad folder is created before any extraction targets it.
        if(!baseDirFile.exists()) {
            baseDirFile.mkdirs();
        }

        // Codes 1 and 3 notify the listener, as does a final failure. Zip types notify only
        // through the unzip callback after extraction, and the endcard extracts into
        // <ad dir>/endcard.
        switch(msgRet) {
            case 1:
            case 3:
                DownloadType downloadType = downloadItem.getType();
                switch(downloadType){
                    // A video needs no extraction, so its listener hears at once and the file
                    // stays at its shared cache path.
                    case FILE_AD_VIDEO_TYPE:
                        run.run();
                        Logger.debug("Dorrarex", "downloaded FILE_AD_VIDEO_TYPE file and unzip file " + downloadItem.getUrl());
                        return true;

                    case FILE_AD_PLAYZIP_TYPE:
                        File playZip = new File(downloadItem.getFilePath());
                        ZipExtractor.unzip(playZip, basePath, run);
                        Logger.debug("Dorrarex", "downloaded FILE_AD_PLAYZIP_TYPE file and unzip file " + downloadItem.getUrl());
                        return true;

                    case FILE_AD_ENDCARD_TYPE:
                        File endCardZip = new File(downloadItem.getFilePath());
                        String outPutPath = basePath + "endcard";
                        ZipExtractor.unzip(endCardZip, outPutPath, run);
                        Logger.debug("Dorrarex", "downloaded FILE_AD_ENDCARD_TYPE file and unzip file " + downloadItem.getUrl());
                        return true;

                    // Other types count as handled and send no notification.
                    default:
                        return true;
                }

            case 2:
                // Up to 3 retries per item. The counter lives on the reused DownloadItem. Once
                // stopped or exhausted, the failure is logged and the listener told.
                if (!this.stopped && downloadItem.retryCount < 3) {
                    ++downloadItem.retryCount;
                    // The retry reuses the same DownloadItem, so retryCount carries over, and it
                    // posts to the same handler; returning false keeps the pending list for that
                    // result.
                    FutureTask downloadTask = new FutureTask(new DownloadTask(downloadItem, sslContext, new DownloadCallback() {
                        @Override
                        public void onSuccess(DownloadItem downloadItem) {
                        Message m = new Message();
                        m.what = 1;
                        m.obj = downloadItem;
                        mainHandler.sendMessage(m);
                    }

                        @Override
                        public void onFailure(DownloadItem downloadItem) {
                        Message m = new Message();
                        m.what = 2;
                        m.obj = downloadItem;
                        mainHandler.sendMessage(m);
                    }
                    }));
                    this.submitTask(downloadTask);
                    return false;
                } else {
                    Logger.warn("Dorrarex", "download failed " + downloadItem.getType() + " file and unzip file " + downloadItem.getUrl());
                    run.run();
                }
        }
        // Codes other than 1, 2 and 3 are treated as handled with no notification.
        return true;
    }

    private SSLContext sslContext;

    /**
     * With no pinned certificates the context stays null; otherwise a TLS context using
     * PinnedTrustManager is built, and any failure, checked or not, is rethrown as
     * IllegalStateException from the constructor.
     */
    private void initSslContext() {
        if (Dorrarex.publicKeyPinCertificates == null) {
            this.sslContext = null;
        } else {
            try {
                TrustManager[] trustManagers = new TrustManager[]{new PinnedTrustManager(Dorrarex.publicKeyPinCertificates)};
                this.sslContext = SSLContext.getInstance("TLS");
                this.sslContext.init(null, trustManagers, null);
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public DownloadManager() {
        this.initSslContext();
    }

    /**
     * Registers aiid as waiting on filePath, then starts the download or short-circuits it. The id
     * goes to the front of the list unless an id equal to it, ignoring case, is already there.
     */
    private void enqueueDownload(String url, String filePath, String aiid, DownloadType downloadType) {
        if(pendingRequests == null){
            pendingRequests = new ArrayMap<String, ArrayList<String>>();
        }

        DownloadItem downloadItem = new DownloadItem(url, filePath, aiid, downloadType);

        /* output log */
        if (Dorrarex.sharedInstance().isLoggingEnabled()){
            Logger.warn("Dorrarex", "add request [" + downloadItem.getUrl() + "]  file download:" );
        }

        ArrayList list = pendingRequests.get(filePath);
        if (list == null) {
            list = new ArrayList();
        }

        // A missing file gets its own task even when the path is already pending; the single
        // executor thread runs them in turn, and a later task that finds the file already renamed
        // into place reports success without fetching.
        File destFile = new File(filePath);
        if (!destFile.exists()) {
            FutureTask downloadTask = new FutureTask(new DownloadTask(downloadItem, sslContext, new DownloadCallback() {
                @Override
                public void onSuccess(DownloadItem downloadItem) {
                    Message m = new Message();
                    m.what = 1;
                    m.obj = downloadItem;
                    mainHandler.sendMessage(m);
                }

                @Override
                public void onFailure(DownloadItem downloadItem) {
                    Message m = new Message();
                    m.what = 2;
                    m.obj = downloadItem;
                    mainHandler.sendMessage(m);
                }
            }));
            boolean found = false;
            Iterator it = list.iterator();
            while (it.hasNext()) {
                String tmpStr = (String) it.next();
                if (tmpStr.equalsIgnoreCase(aiid)) {
                    found = true;
                    break;
                }

            }

            if (!found) {
                list.add(0, aiid);
                pendingRequests.put(filePath, list);
            }
            submitTask(downloadTask);
        } else {
            boolean found = false;
            Iterator it = list.iterator();
            while (it.hasNext()) {
                String tmpStr = (String) it.next();
                if (tmpStr.equalsIgnoreCase(aiid)) {
                    found = true;
                    break;
                }

            }

            if (!found) {
                list.add(0, aiid);
                pendingRequests.put(filePath, list);
            }

            // An existing file skips the executor: code 3 goes straight to the handler, which
            // still unzips archives into the ad's folder before notifying.
            Message message = new Message();
            message.what = 3;
            message.obj = downloadItem;

            if (Dorrarex.sharedInstance().isLoggingEnabled()){
                Logger.warn("Dorrarex", " request [" + downloadItem.getUrl() + "]  file exist:" );
            }
            mainHandler.sendMessage(message);
        }
    }

    /**
     * Resets stopped so failures retry again after an earlier shutdown, replaces any listener held
     * for the same ad id, and queues the endcard ahead of the video.
     */
    public void startDownload(AdItem adItem, DownloadListener downloadListener) {
        this.stopped = false;
        if(listeners == null) {
            listeners = new ArrayMap<String, WeakReference<DownloadListener>>();
        }

        listeners.put(adItem.getAiid(), new WeakReference<DownloadListener>(downloadListener));

        String endCardFilePath = buildFilePath(adItem, DownloadType.FILE_AD_ENDCARD_TYPE); // endcard will be downloaded firstly
        enqueueDownload(adItem.getEndCardUrl(), endCardFilePath, adItem.getAiid(), DownloadType.FILE_AD_ENDCARD_TYPE);

        String videoFilePath = buildFilePath(adItem, DownloadType.FILE_AD_VIDEO_TYPE);
        enqueueDownload(adItem.getVideoUrl(), videoFilePath, adItem.getAiid(), DownloadType.FILE_AD_VIDEO_TYPE);
    }

    /**
     * shutdownNow interrupts the running task, whose copy loop then stops short of the content
     * length; with stopped set, the resulting failure is not retried. Nothing happens, and stopped
     * is left as it was, when no executor was started.
     */
    public void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
            this.stopped = true;
        }
    }

    /**
     * Created lazily, including again after shutdown; a single thread runs downloads one at a time
     * in submission order.
     */
    private void ensureExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    private void submitTask(FutureTask task) {
        ensureExecutor();
        executor.submit(task);
    }
}
