/*
 * Puts download tasks on a single worker thread so files download one after another.
 */
package com.dorrarex.SDK;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs download tasks one at a time on a worker thread. cancelAll interrupts the running task and
 * drops the queued ones.
 */
class Downloader {
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public synchronized void enqueue(DownloadTask task) {
        executor.submit(task);
    }

    public synchronized void cancelAll() {
        // shutdownNow interrupts the running task and discards the queued ones, and a shut-down
        // executor rejects work, so a new one is created at once; both methods are synchronized so
        // enqueue never sees the old one.
        executor.shutdownNow();
        executor = Executors.newSingleThreadExecutor();
    }
}
