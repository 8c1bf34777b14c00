/*
 * Lists the kinds of ad asset file AdDownloadManager handles, each carrying a fixed integer code
 * from 0 to 3.
 */
package com.dorrarex.SDK;

public enum AdFileType {
    FILE_AD_VIDEO_TYPE(0),
    FILE_AD_ENDCARD_TYPE(1),
    FILE_AD_PLAYZIP_TYPE(2),
    FILE_AD_SPLASHIMG_TYPE(3);

    private final int typeCode;

    AdFileType(final int typeCode) {
        this.typeCode = typeCode;
    }
}
