/*
 * Describes one downloadable ad file by its source URL, checksum, destination path and owning
 * task.
 */
package com.dorrarex.SDK;

/**
 * A file of an ad to download: where it comes from, where it goes, and the task it belongs to.
 */
interface AdResource {
    String getUrl();

    String getMd5();

    String getFilePath();

    String getTaskKey();
}
