package com.dorrarex.SDK;

/**
 * AdDownloadManager calls this on the main looper; success is false when the download failed.
 */
interface FileReadyListener {
    void onFileReady(String taskId, AdFileType type, boolean success);
}
