/*
 * A Serializable record of one preloaded ad: campaign and creative IDs, media and end-card URLs
 * with their MD5s, video size and orientation, and a play count. fromJson fills it from a server
 * JSON entry, and AdPreloadManager keeps the items in a list that is saved to disk by
 * serialization. The path helpers place each ad's files under AdPreloadManager's cache root, with
 * an end-card folder named by getUniqueKey and a video in the shared cache folder named by its
 * MD5. isCached and isEndCardReady test for those files.
 */
package com.dorrarex.SDK;

import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class AdItem implements Serializable {

    private void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getVideoHeight() {
        return this.videoHeight;
    }

    private void setDisplayZipUrl(String displayZipURL) {
        this.displayZipUrl = displayZipURL;
    }

    private void setCampaignId(long campaignId) {
        this.campaignId = campaignId;
    }

    public long getCampaignId() {
        return this.campaignId;
    }

    private void setMp4DisplayUrl(String mp4DisplayURL) {
        this.mp4DisplayUrl = mp4DisplayURL;
    }

    public String getMp4DisplayUrl() {
        return this.mp4DisplayUrl;
    }

    private void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }

    private void setVideoSize(int videoSize) {
        this.videoSize = videoSize;
    }

    private void setEndCardFileSize(int endCardFileSize) {
        this.endCardFileSize = endCardFileSize;
    }

    private void setDisplayZipMd5(String displayZipMD5) {
        this.displayZipMd5 = displayZipMD5;
    }

    public String getDisplayZipMd5() {
        return this.displayZipMd5;
    }

    private void setCreativeId(long creativeId) {
        this.creativeId = creativeId;
    }

    public long getCreativeId() {
        return this.creativeId;
    }

    private void setMp4Url(String mp4URL) {
        this.mp4Url = mp4URL;
    }

    public String getMp4Url() {
        return this.mp4Url;
    }

    private void setEndCardMd5(String endCardMD5) {
        this.endCardMd5 = endCardMD5;
    }

    public String getEndCardMd5() {
        return this.endCardMd5;
    }

    private void setVideoMd5(String videoMD5) {
        this.videoMd5 = videoMD5;
    }

    public String getVideoMd5() {
        return this.videoMd5;
    }

    private void setDisplayZipFileSize(int displayZipFileSize) {
        this.displayZipFileSize = displayZipFileSize;
    }

    public int getOrientationType() {
        return this.orientationType;
    }

    private void setOrientationType(int iecOrientionType) {
        this.orientationType = iecOrientionType;
    }

    private void setEndCardUrl(String endCardURL) {
        this.endCardUrl = endCardURL;
    }

    public String getEndCardUrl() {
        return this.endCardUrl;
    }

    private void setAutorotation(boolean autorotation) {
        this.autorotation = autorotation;
    }

    public boolean isAutorotation() {
        return this.autorotation;
    }

    /**
     * Returns null only for null json. Each field is set only when its key is present, so missing
     * keys leave 0, false or null, and several keys differ in case from the fields, such as
     * campaignID and videoMD5. A value that can't be converted throws JSONException, which is
     * printed, and the item is still returned with the fields read before that key.
     */
    public static AdItem fromJson(JSONObject json) {
        AdItem adItem = null;
        if (json == null) {
            return adItem;
        }

        adItem = new AdItem();
        try {
            if (json.has("videoHeight")) {
                adItem.setVideoHeight(json.getInt("videoHeight"));
            }

            if (json.has("displayZipUrl")) {
                adItem.setDisplayZipUrl(json.getString("displayZipUrl"));
            }

            if (json.has("campaignID")) {
                adItem.setCampaignId(json.getLong("campaignID"));
            }

            if (json.has("mp4DisplayUrl")) {
                adItem.setMp4DisplayUrl(json.getString("mp4DisplayUrl"));
            }

            if (json.has("videoWidth")) {
                adItem.setVideoWidth(json.getInt("videoWidth"));
            }

            if (json.has("videoSize")) {
                adItem.setVideoSize(json.getInt("videoSize"));
            }

            if (json.has("endCardFileSize")) {
                adItem.setEndCardFileSize(json.getInt("endCardFileSize"));
            }

            if (json.has("displayZipMD5")) {
                adItem.setDisplayZipMd5(json.getString("displayZipMD5"));
            }

            if (json.has("creativeID")) {
                adItem.setCreativeId(json.getLong("creativeID"));
            }

            if (json.has("mp4URL")) {
                adItem.setMp4Url(json.getString("mp4URL"));
            }

            if (json.has("endCardMD5")) {
                adItem.setEndCardMd5(json.getString("endCardMD5"));
            }

            if (json.has("videoMD5")) {
                adItem.setVideoMd5(json.getString("videoMD5"));
            }

            if (json.has("displayZipFileSize")) {
                adItem.setDisplayZipFileSize(json.getInt("displayZipFileSize"));
            }

            if (json.has("endCardURL")) {
                adItem.setEndCardUrl(json.getString("endCardURL"));
            }

            if (json.has("iecOrientionType")) {
                adItem.setOrientationType(json.getInt("iecOrientionType"));
            }

            if (json.has("autorotation")) {
                adItem.setAutorotation(json.getBoolean("autorotation"));
            }

            return adItem;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return adItem;
    }

    /**
     * Public so that loadPreloadVideos can copy a known ad's count onto its fresh copy.
     */
    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getPlayCount() {
        return this.playCount;
    }

    /**
     * Reached through AdPreloadManager.recordPlay on the item held in the manager's list.
     */
    protected void incrementPlayCount() {
        ++playCount;
    }

    /**
     * For example, campaign 12 and creative 34 give "<root>/12_34".
     */
    protected String getAdDirectory(Context context) {
        return AdPreloadManager.getCacheDirectory(context) + "/" + getUniqueKey();
    }

    /**
     * Videos are kept in the shared "cache" folder under their MD5, not in the per-ad folder, so
     * ads with the same video MD5 share one file; removeUnusedFiles keeps that file while any
     * listed ad names it.
     */
    protected String getVideoPath(Context context) {
        return AdPreloadManager.getCacheDirectory(context) + "/" + "cache" + "/" + getVideoMd5() + ".mp4";
    }

    private String getEndCardDirectory(Context context) {
        return getAdDirectory(context) + "/endcard";
    }

    /**
     * True only when both the end card's index.html and the video file exist; isEndCardReady
     * checks only the first.
     */
    protected boolean isCached(Context context) {
        String endCardDirectory = getEndCardDirectory(context);
        File endCardFile = new File(endCardDirectory + "/index.html");
        if (!endCardFile.exists()) {
            return false;
        }

        String videoPath = getVideoPath(context);
        File videoFile = new File(videoPath);
        if (!videoFile.exists()) {
            return false;
        }

        return true;
    }

    protected boolean isEndCardReady(Context context) {
        String endCardDirectory = getEndCardDirectory(context);
        File endCardFile = new File(endCardDirectory + "/index.html");
        if (!endCardFile.exists()) {
            return false;
        }

        return true;
    }

    /**
     * Used for folder names and for matching ads across list reloads, where it is compared
     * case-insensitively; campaign 12 and creative 34 give "12_34".
     */
    public String getUniqueKey() {
        return getCampaignId() + "_" + getCreativeId();
    }

    /**
     * Falls back to Object's default form when either ID is still 0, as for an item built from
     * JSON without an ID. Otherwise it prints both IDs and the play count from a HashMap, whose
     * entry order is not fixed.
     */
    @Override
    public String toString() {
        String s = null;
        if ((this.campaignId == 0) || (this.creativeId == 0)) {
            s = super.toString();
        } else {
            HashMap<String, Object> map = new HashMap<>();
            map.put("campaignID", campaignId);
            map.put("creativeID", creativeId);
            map.put("playCount", this.playCount);
            s = map.toString();
        }

        return s;
    }

    /**
     * Kept fixed so that saved preload lists stay readable; a mismatch makes deserialization throw
     * InvalidClassException, an IOException that FileUtils.readObject turns into null.
     */
    private static final long serialVersionUID = 1L;
    private String endCardMd5;
    /**
     * Not read from JSON; it is carried across reloads by loadPreloadVideos and saved with the
     * list by savePreloadList.
     */
    private int playCount;
    private long campaignId;
    private int videoHeight;
    private String mp4Url;
    private String videoMd5;
    private String displayZipUrl;
    private String mp4DisplayUrl;
    private String endCardUrl;
    private boolean autorotation;
    private String displayZipMd5;
    private int orientationType;
    private int endCardFileSize;
    private int videoSize;
    private int displayZipFileSize;
    private int videoWidth;
    private long creativeId;
}
