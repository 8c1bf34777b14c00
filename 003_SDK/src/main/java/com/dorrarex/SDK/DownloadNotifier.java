/*
 * Sends a download's success or failure to a DownloadListener; the start is only logged.
 */
package com.dorrarex.SDK;

/**
 * Passes a DownloadTask's outcome to its listener. A failure on an interrupted thread (the
 * downloads were cancelled) is reported as an interruption.
 */
class DownloadNotifier {
    private final DownloadItem item;
    private final DownloadListener listener;

    DownloadNotifier(DownloadItem item, DownloadListener listener) {
        this.item = item;
        this.listener = listener;
    }

    public void notifyStart() {
        Logger.debug("Dorrarex", "download start: " + item.getUrl());
    }

    public void notifySuccess() {
        if (listener != null) {
            listener.onDownloadSuccess(item);
        }
    }

    public void notifyFailure() {
        // With a null listener, success and failure do nothing, while start is still logged.
        if (listener == null) {
            return;
        }
        // Reads the interrupt flag without clearing it, so this must run on the task's own thread;
        // Downloader.cancelAll sets that flag through shutdownNow.
        if (Thread.currentThread().isInterrupted()) {
            listener.onDownloadInterrupted(item);
        } else {
            listener.onDownloadFailed(item);
        }
    }
}
