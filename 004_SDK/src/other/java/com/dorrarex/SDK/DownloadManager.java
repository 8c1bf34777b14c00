/*
 * Downloads ad files (video, end card, splash image) and tells each waiting ad key's callback when
 * its file is ready. Requests for the same file path are merged: pendingDownloads maps the
 * absolute path to the keys waiting on it, and only the first request starts a download or reports
 * the existing file. DownloadListenerImpl posts each download result as a Message to a Handler on
 * the main looper, so the callbacks run on that thread. There the waiting keys are dispatched to
 * the callbacks in adCallbacks and, unless the download stopped, the path's entry is dropped so a
 * later request starts afresh.
 */
package com.dorrarex.SDK;

import android.os.Handler;
import android.os.Message;

import com.dorrarex.SDK.download.DownloadFactory;
import com.dorrarex.SDK.download.DownloadHandle;
import com.dorrarex.SDK.download.DownloadItem;
import com.dorrarex.SDK.download.DownloadListener;
import com.dorrarex.SDK.download.DownloadTask;
import com.dorrarex.SDK.download.Downloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

class DownloadManager {

    private Downloader downloader;
    /**
     * One callback per ad key; a later request for the same key replaces the earlier one.
     */
    private HashMap<String, AdCallback> adCallbacks;
    private HashMap<String, ArrayList<String>> pendingDownloads;
    /**
     * Built at construction from the shared instance's context, so that context must be set before
     * a DownloadManager is made.
     */
    private final Handler handler = new Handler(Dorrarex.sharedInstance().getContext().getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            int status = message.what;
            DownloadTask downloadTask = (DownloadTask) message.obj;
            List list = getPendingDownloads().get(downloadTask.getFile().getAbsolutePath());

            // No waiters for this path, for instance after a finished dispatch removed it, so the
            // message is dropped.
            if (list == null) return;
            if (dispatchAll(status, downloadTask, list)) {
                LogUtils.warn("Dorrarex_Download", "list.clear()" + downloadTask.getFile().getAbsolutePath());
                list.clear();
                getPendingDownloads().remove(downloadTask.getFile().getAbsolutePath());
            }
        }
    };
    private SSLContext sslContext;

    private Downloader getDownloader() {
        if (null == downloader) {
            downloader = new Downloader();
        }
        return downloader;
    }

    public HashMap<String, AdCallback> getAdCallbacks() {
        if (null == adCallbacks) {
            adCallbacks = new HashMap<>();
        }
        return adCallbacks;
    }

    private HashMap<String, ArrayList<String>> getPendingDownloads() {
        if (null == pendingDownloads) {
            pendingDownloads = new HashMap<>();
        }
        return pendingDownloads;
    }

    /**
     * With pin certificates, a TLS context backed by PinningTrustManager is built; without them,
     * sslContext is null. Any failure becomes an IllegalStateException thrown from the
     * constructor.
     */
    private void initSsl() {

        if (Dorrarex.publicKeyPinCertificates == null) {
            sslContext = null;
        } else {

            try {
                TrustManager[] trustManager = new TrustManager[]{new PinningTrustManager(Dorrarex.publicKeyPinCertificates)};
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManager, null);

            } catch (Throwable oops) {
                throw new IllegalStateException(oops);
            }
        }
    }

    public DownloadManager() {
        super();
        initSsl();
    }

    /**
     * Returns whether the path's wait list may be cleared. Complete and local both report the file
     * ready. An error only logs, so no callback runs, but the list is still cleared. A stop
     * returns false, so the keys stay waiting, and unknown statuses return true.
     */
    private boolean dispatchItem(int status, String aiid, DownloadTask task) {

        LogUtils.debug("Dorrarex_Download", "processDownloadItem: aiid: " + aiid + "filePath:" + task.getFile().getAbsolutePath() + "url: " + task.getUrl());

        AdCallback transactionCallback = adCallbacks.get(aiid);

        switch (status) {
            case DownloadEvent.DOWNLOAD_EVENT_COMPLETE:
            case DownloadEvent.DOWNLOAD_EVENT_LOCAL:
                if (null != transactionCallback) {
                    transactionCallback.onFileReady(aiid, task.getFileType(), true);
                }
                break;
            case DownloadEvent.DOWNLOAD_EVENT_ERROR:
                LogUtils.warn("Dorrarex_Download", "download failed " + task.getFileType() + " file and unzip file " + task.getUrl());
                return true;
            case DownloadEvent.DOWNLOAD_EVENT_STOP:
                return false;
        }

        return true;
    }

    /**
     * Stops at the first false. With a stop status that happens on the first key, so no key is
     * dispatched and the list is kept.
     */
    private boolean dispatchAll(int status, DownloadTask downloadTask, List<String> items) {
        for (String aiid : items) {
            if (!dispatchItem(status, aiid, downloadTask)) {
                return false;
            }
        }

        return true;
    }


    private void startDownload(FileType fileType, DownloadTask task, boolean isForced) {

        DownloadHandle downloadHandle = DownloadFactory.create(fileType,
                Dorrarex.sharedInstance().getContext(), task, new DownloadListenerImpl(), isForced);
        getDownloader().submit(downloadHandle);
    }

    private void notifyFileExists(DownloadTask task) {
        Message message = new Message();
        message.what = DownloadEvent.DOWNLOAD_EVENT_LOCAL;
        message.obj = task;
        LogUtils.debug("Dorrarex_Download", " request [" + task.getUrl() + "]  file exist:");
        handler.sendMessage(message);
    }

    /**
     * Keys go to the front and duplicates are skipped. Example: A then B request one path, giving
     * [B, A], so on completion B's callback runs before A's.
     */
    private void addPending(String handle, File downloadFile) {
        ArrayList arrayList = getPendingDownloads().get(downloadFile.getAbsolutePath());
        if (null == arrayList) {
            arrayList = new ArrayList();
        }

        CopyOnWriteArrayList waitList = new CopyOnWriteArrayList(arrayList);
        if (!waitList.contains(handle)) {
            arrayList.add(0, handle);
            getPendingDownloads().put(downloadFile.getAbsolutePath(), arrayList);
        }
    }

    private void requestDownload(FileType fileType, DownloadItem downloadItem, boolean isForced) {
        DownloadTask downloadTask = DownloadTask.create(fileType, downloadItem);

        ArrayList arrayList = getPendingDownloads().get(downloadItem.getFile().getAbsolutePath());
        // A download starts only when nobody is waiting on this path; later requesters join the
        // list and are dispatched by the same event.
        if (null == arrayList || arrayList.size() <= 0) {
            LogUtils.info("Dorrarex_Download", "download " + downloadItem.getFile().getAbsolutePath());
            addPending(downloadItem.getKey(), downloadItem.getFile());
            // Without force, an existing file is reported through the handler instead of being
            // downloaded; with force, the download starts even if the file exists, and the factory
            // also receives the flag.
            if (!isForced) {
                if (!downloadItem.getFile().exists()) {
                    startDownload(fileType, downloadTask, isForced);
                } else {
                    notifyFileExists(downloadTask);
                }
            } else {
                startDownload(fileType, downloadTask, isForced);
            }

        } else {
            addPending(downloadItem.getKey(), downloadItem.getFile());
        }
    }


    /**
     * The callback is stored before any download, since dispatchItem reads it by key. Type 0 ads
     * also need a video, and every ad needs its end card, so such an ad can get two onFileReady
     * calls, one per file type.
     */
    public void requestVideoAd(AdItem adItem, AdCallback transactionCallback, boolean isForced) {
        getAdCallbacks().put(adItem.getKey(), transactionCallback);

        if (adItem.getAdType() == 0) {
            if (!adItem.getVideoFile().exists()) {
                requestDownload(FileType.FILE_AD_VIDEO_TYPE, adItem.getVideoDownloadInfo(), isForced);
            } else {
                // A file already on disk is reported at once as ready, as the handler path does.
                transactionCallback.onFileReady(adItem.getKey(), FileType.FILE_AD_VIDEO_TYPE, true);
            }
        }

        if (!adItem.getIndexHtmlFile().exists()) {
            requestDownload(FileType.FILE_AD_ENDCARD_TYPE, adItem.getEndCardDownloadInfo(), isForced);
        } else {
            transactionCallback.onFileReady(adItem.getKey(), FileType.FILE_AD_ENDCARD_TYPE, true);
        }
    }

    /**
     * A null splash ad is ignored. The splash ad itself is the download item, so its file is
     * checked only inside requestDownload.
     */
    public void requestSplashAd(SplashAd splashAd, AdCallback transactionCallback, boolean isForced) {
        if (splashAd != null) {
            getAdCallbacks().put(splashAd.getSplashKey(), transactionCallback);
            requestDownload(FileType.FILE_AD_SPLASHIMG_TYPE, splashAd, isForced);
        }
    }

    private static class DownloadEvent {

        public static final int DOWNLOAD_EVENT_COMPLETE = 1;
        public static final int DOWNLOAD_EVENT_ERROR = 2;
        public static final int DOWNLOAD_EVENT_LOCAL = 3;
        public static final int DOWNLOAD_EVENT_STOP = 4;
    }

    /**
     * Each callback stamps the task's status and posts the task to the handler, moving the result
     * onto the main looper.
     */
    private class DownloadListenerImpl implements DownloadListener {

        @Override
        public void onStop(DownloadTask task) {
            Message message = new Message();
            message.what = DownloadEvent.DOWNLOAD_EVENT_STOP;
            task.status = DownloadEvent.DOWNLOAD_EVENT_STOP;
            message.obj = task;
            handler.sendMessage(message);
        }

        @Override
        public void onComplete(DownloadTask task) {
            Message message = new Message();
            message.what = DownloadEvent.DOWNLOAD_EVENT_COMPLETE;
            task.status = DownloadEvent.DOWNLOAD_EVENT_COMPLETE;
            message.obj = task;
            handler.sendMessage(message);
        }

        @Override
        public void onError(DownloadTask task) {
            Message message = new Message();
            message.what = DownloadEvent.DOWNLOAD_EVENT_ERROR;
            task.status = DownloadEvent.DOWNLOAD_EVENT_ERROR;
            message.obj = task;
            handler.sendMessage(message);
        }
    }
}
