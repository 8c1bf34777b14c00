/*
 * Hands an APK download to the system DownloadManager and returns the id of the queued request.
 */
package com.dorrarex.SDK.download.apk;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * Downloads an APK with the system DownloadManager into the public downloads folder; the SDK's
 * DownloadCompleteReceiver offers the install when it is done.
 */
public class ApkDownloader {

    /**
     * The returned id is the one DownloadManager puts in its completion broadcast, so a receiver
     * matches finished downloads by it; fileName is used as given inside the public Downloads
     * folder.
     */
    public static long download(Context context, String url, String title, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setMimeType("application/vnd.android.package-archive");
        // The notification stays after completion so the user can still tap it.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return manager.enqueue(request);
    }
}
