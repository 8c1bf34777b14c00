/*
 * Pairs an AdResource with its AdFileType so that a download task and its listener share one
 * immutable value. The URL and path are not copied; each call reads them from the resource.
 */
package com.dorrarex.SDK;

/**
 * One file to download, with the type that decides what is done with it afterwards.
 */
class DownloadItem {
    private final AdFileType fileType;
    private final AdResource resource;

    private DownloadItem(AdFileType fileType, AdResource resource) {
        this.fileType = fileType;
        this.resource = resource;
    }

    public static DownloadItem create(AdFileType fileType, AdResource resource) {
        return new DownloadItem(fileType, resource);
    }

    public AdFileType getFileType() {
        return fileType;
    }

    public String getUrl() {
        return resource.getUrl();
    }

    public String getFilePath() {
        return resource.getFilePath();
    }
}
