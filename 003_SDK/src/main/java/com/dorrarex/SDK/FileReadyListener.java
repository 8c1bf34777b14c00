package com.dorrarex.SDK;

/**
 * AdDownloadManager calls this on the main looper and only ever passes success = true.
 */
interface FileReadyListener {
    void onFileReady(String taskId, AdFileType type, boolean success);
}
