/*
 * Holds one ad creative parsed from a server JSON object, and works out from it where the
 * creative's video and end-card files are downloaded and cached. fromJson fills the private
 * setters key by key. getVideoDownloadInfo and getZipDownloadInfo wrap the parsed URL and MD5
 * fields in AdResource views, whose file paths sit under basePath and are named after the MD5
 * value. The cache checks resolve their paths under PreloadManager's cache directory instead. Both
 * views and getCacheKey identify the creative as campaignId_creativeId, and playCount is kept per
 * instance.
 */
package com.dorrarex.SDK;

import android.content.Context;


import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so every non-transient field, including basePath and playCount, is written with a
 * serialized instance.
 */
public class AdCreative implements Serializable {
    private static final long serialVersionUID = 1L;

    private int videoHeight;
    private String displayZipUrl;
    private long campaignId;
    private String mp4DisplayUrl;
    private int videoWidth;
    private int videoSize;
    private int endCardFileSize;
    private String displayZipMd5;
    private long creativeId;
    private String mp4Url;
    private String endCardMd5;
    private String videoMd5;
    private int displayZipFileSize;
    private int iecOrientationType;
    private String endCardUrl;
    private boolean autorotation;

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    private int actionType;
    private String actionUrl;

    // Base directory under which downloaded files are cached
    private String basePath;


    /**
     * The anonymous class reads mp4Url, videoMd5 and basePath each time one of its getters runs,
     * not when the view is created. So setBasePath must be called before getFilePath is used, and
     * later changes show through.
     */
    public AdResource getVideoDownloadInfo(){

        return new AdResource(){

            @Override
            public String getUrl() {
                return mp4Url;
            }

            @Override
            public String getMd5() {
                return videoMd5;
            }

            @Override
            public String getFilePath() {
                // The file name comes from the MD5 value, so creatives with the same videoMD5
                // share one file; basePath "/b" and videoMd5 "abc" give "/b/cache/abc.mp4".
                return basePath+"/cache/"+fileNameOf(videoMd5)+".mp4";
            }

            @Override
            public String getTaskKey() {
                // Same form as getCacheKey, so the video and end-card downloads of one creative
                // share a task key; campaignId 12 and creativeId 34 give "12_34".
                return getCampaignId()+"_"+getCreativeId();
            }
        };
    }

    /**
     * Uses the endCardURL and endCardMD5 values, not displayZipUrl or displayZipMd5, and saves the
     * download as a .zip in the same basePath/cache folder as the videos.
     */
    public AdResource getZipDownloadInfo(){
        return new AdResource(){

            @Override
            public String getUrl() {
                return endCardUrl;
            }

            @Override
            public String getMd5() {
                return endCardMd5;
            }

            @Override
            public String getFilePath() {
                return basePath+"/cache/"+fileNameOf(endCardMd5)+".zip";
            }

            @Override
            public String getTaskKey() {
                return getCampaignId()+"_"+getCreativeId();
            }
        };
    }

    public void setBasePath(String basePath){
        this.basePath = basePath;
    }

    /**
     * Keeps only the last path segment, so "x/abc" becomes "abc". A null name stays null, and the
     * string concatenation in the callers then writes the text "null" into the path.
     */
    private static String fileNameOf(String name) {
        return name == null ? null : new File(name).getName();
    }


    private void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    private void setDisplayZipUrl(String displayZipUrl) {
        this.displayZipUrl = displayZipUrl;
    }

    private void setCampaignId(long campaignId) {
        this.campaignId = campaignId;
    }

    public long getCampaignId() {
        return this.campaignId;
    }

    private void setMp4DisplayUrl(String mp4DisplayUrl) {
        this.mp4DisplayUrl = mp4DisplayUrl;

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

    public int getVideoHeight() {
        return this.videoHeight;
    }

    private void setVideoSize(int videoSize) {
        this.videoSize = videoSize;

    }

    private void setEndCardFileSize(int endCardFileSize) {
        this.endCardFileSize = endCardFileSize;

    }

    private void setDisplayZipMd5(String displayZipMd5) {
        this.displayZipMd5 = displayZipMd5;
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

    private void setMp4Url(String mp4Url) {
        this.mp4Url = mp4Url;
    }

    private void setEndCardMd5(String endCardMd5) {
        this.endCardMd5 = endCardMd5;
    }

    public String getEndCardMd5() {
        return this.endCardMd5;
    }


    private void setVideoMd5(String videoMd5) {
        this.videoMd5 = videoMd5;
    }

    public String getVideoMd5() {
        return this.videoMd5;
    }


    private void setDisplayZipFileSize(int displayZipFileSize) {
        this.displayZipFileSize = displayZipFileSize;
    }

    public int getIecOrientationType() {
        return this.iecOrientationType;
    }

    private void setIecOrientationType(int iecOrientationType) {
        this.iecOrientationType = iecOrientationType;
    }

    private void setEndCardUrl(String endCardUrl) {
        this.endCardUrl = endCardUrl;
    }

    private void setAutorotation(boolean autorotation) {
        this.autorotation = autorotation;
    }

    public boolean getAutorotation(){
        return  this.autorotation;
    }

    /**
     * Same "campaignId_creativeId" form as the resources' task keys; with neither id parsed it is
     * "0_0".
     */
    public String getCacheKey(){
        return this.getCampaignId()+"_"+this.getCreativeId();
    }

    /**
     * Reads each key only if it is present, so absent keys leave 0, null or false. Several key
     * names differ in case from the field names, such as campaignID, mp4URL and videoMD5. Returns
     * null only for a null item.
     */
    public static AdCreative fromJson(JSONObject item) {
        if (item == null) {
            return null;
        } else {
            AdCreative adCreative = new AdCreative();

            try {
                if (item.has("videoHeight")) {
                    adCreative.setVideoHeight(item.getInt("videoHeight"));
                }

                if (item.has("displayZipUrl")) {
                    adCreative.setDisplayZipUrl(item.getString("displayZipUrl"));
                }

                if (item.has("campaignID")) {
                    adCreative.setCampaignId(item.getLong("campaignID"));
                }

                if (item.has("mp4DisplayUrl")) {
                    adCreative.setMp4DisplayUrl(item.getString("mp4DisplayUrl"));
                }

                if (item.has("videoWidth")) {
                    adCreative.setVideoWidth(item.getInt("videoWidth"));
                }

                if (item.has("videoSize")) {
                    adCreative.setVideoSize(item.getInt("videoSize"));
                }

                if (item.has("endCardFileSize")) {
                    adCreative.setEndCardFileSize(item.getInt("endCardFileSize"));
                }

                if (item.has("displayZipMD5")) {
                    adCreative.setDisplayZipMd5(item.getString("displayZipMD5"));

                }

                if (item.has("creativeID")) {
                    adCreative.setCreativeId(item.getLong("creativeID"));
                }

                if (item.has("mp4URL")) {
                    adCreative.setMp4Url(item.getString("mp4URL"));

                }

                if (item.has("endCardMD5")) {
                    adCreative.setEndCardMd5(item.getString("endCardMD5"));

                }

                if (item.has("videoMD5")) {
                    adCreative.setVideoMd5(item.getString("videoMD5"));

                }

                if (item.has("displayZipFileSize")) {
                    adCreative.setDisplayZipFileSize(item.getInt("displayZipFileSize"));

                }

                if (item.has("endCardURL")) {
                    adCreative.setEndCardUrl(item.getString("endCardURL"));

                }

                // Reads the JSON key iecOrientionType into the iecOrientationType field.
                if (item.has("iecOrientionType")){
                    adCreative.setIecOrientationType(item.getInt("iecOrientionType"));
                }

                if (item.has("autorotation")){
                    adCreative.setAutorotation(item.getBoolean("autorotation"));
                }

                if(item.has("actionType"))
                {
                    adCreative.setActionType(item.getInt("actionType"));
                }

                if(item.has("actionURL"))
                {
                    adCreative.setActionUrl(item.getString("actionURL"));
                }


            } catch (JSONException e) {
                // A JSONException, such as a present key whose value cannot be read as the
                // requested type, stops parsing at that key. Fields set before it are kept, later
                // ones keep their defaults, and the partly filled creative is still returned.
                e.printStackTrace();
            }


            return adCreative;
        }
    }

    private int playCount;

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getPlayCount() {
        return this.playCount;
    }

    /**
     * Adds one to the count held on this instance; toString reports the same value.
     */
    protected void incrementPlayCount(){
        this.playCount++;
    }

    /**
     * Per-creative folder named by the cache key, for example cacheDir/12_34; the end card is
     * looked for in its endcard subfolder.
     */
    protected String getItemDir(Context context) {
        return PreloadManager.getCacheDirectory(context) + "/" + this.getCacheKey();
    }

    /**
     * Unlike the item folder, the video lives in the shared cache subfolder under its videoMD5
     * name, which is the layout getVideoDownloadInfo uses when basePath is this same cache
     * directory.
     */
    protected String getVideoFilePath(Context context) {
        return PreloadManager.getCacheDirectory(context) + "/" + "cache" +"/" +fileNameOf(this.getVideoMd5())+".mp4";
    }

    private String getEndCardDir(Context context) {
        return this.getItemDir(context) + "/" + "endcard";
    }

    /**
     * Needs both endcard/index.html in the item folder and the MD5-named video. The end card is
     * checked first, so a missing end card returns false without looking at the video path.
     */
    protected boolean isVideoCached(Context context) {
        boolean endCardExists = (new File(this.getEndCardDir(context) + "/" + "index.html")).exists();
        if (!endCardExists) {
            return false;
        } else {
            File videoFile = new File(this.getVideoFilePath(context));
            return videoFile.exists();
        }
    }

    /**
     * Looks only for index.html, so the end card counts as cached even when the video is absent.
     */
    protected boolean isEndCardCached(Context context) {
        File indexFile = new File(this.getEndCardDir(context) + "/" + "index.html");
        return indexFile.exists();
    }

    @Override
    public String toString() {
        // Both ids must be non-zero for the map form, for example {campaignID=12, creativeID=34,
        // playCount=2} in HashMap entry order. Otherwise the default Object form is returned.
        if (this.campaignId != 0L && this.creativeId != 0L) {
            HashMap map = new HashMap();
            map.put("campaignID", this.campaignId);
            map.put("creativeID", this.creativeId);
            map.put("playCount", this.playCount);
            return map.toString();
        } else {
            return super.toString();
        }
    }
}
