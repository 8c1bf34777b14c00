/*
 * Callbacks through which DownloadNotifier reports how a DownloadItem's download ended.
 */
package com.dorrarex.SDK;

/**
 * Result of one file download.
 */
interface DownloadListener {
    void onDownloadSuccess(DownloadItem item);

    void onDownloadFailed(DownloadItem item);

    void onDownloadInterrupted(DownloadItem item);
}
