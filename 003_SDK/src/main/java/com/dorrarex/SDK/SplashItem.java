/*
 * Serializable record of one splash ad built from server JSON. It holds the image download URL,
 * its digest, the target URL, the size and a play counter. It acts as a download resource: URL and
 * digest come from the JSON, the file path comes from a base path set separately, and the task key
 * is built from the two ids. The data fields have private setters, so fromJson is the only place
 * that fills them from a response.
 */
package com.dorrarex.SDK;

import android.content.Context;


import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class SplashItem implements AdResource,Serializable{

    private long campaignId;
    private long creativeId;
    private int splashType;

    private String cdnUrl;
    private String resourceMd5;

    private String targetUrl;

    private int height;
    private int width;
    /**
     * Raised only by countPlay and kept when the object is serialized by savePreloadData.
     */
    private int playCount;

    /**
     * Set through setBasePath rather than fromJson, so getFilePath gives "null/splash_img" until
     * it is set.
     */
    private String basePath;
    public void setBasePath(String cacheDirectory){
        this.basePath = cacheDirectory;
    }

    private void setHeight(int height) {
        this.height = height;
    }

    private void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    protected void countPlay(){
        playCount++;
    }

    public String getTargetUrl(){
        return  this.targetUrl;
    }

    private void setCampaignId(long campaignId) {
        this.campaignId = campaignId;
    }

    public long getCampaignId() {
        return this.campaignId;
    }

    private void setCdnUrl(String cdnUrl) {
        this.cdnUrl = cdnUrl;
    }

    private void setWidth(int width) {
        this.width = width;
    }

    private void setSplashType(int splashType) {
        this.splashType = splashType;
    }



    private void setCreativeId(int creativeId) {
        this.creativeId = creativeId;
    }

    public long getCreativeId(){
        return this.creativeId;
    }

    private void setResourceMd5(String resourceMd5) {
        this.resourceMd5 = resourceMd5;
    }

    public String getKey(){
        // Campaign 12 and creative 34 give "12_34"; getTaskKey uses the same format.
        return this.getCampaignId()+"_"+this.getCreativeId();
    }

    /**
     * Missing keys leave their defaults of 0 or null. A JSONException, such as campaignID holding
     * non-numeric text, stops parsing at that key and leaves later fields unset, and the partly
     * filled item is still returned.
     */
    public static SplashItem fromJson(JSONObject jsonObject) {
        SplashItem model = new SplashItem();

        try {

            if(jsonObject.has("campaignID")){
                model.setCampaignId(jsonObject.getInt("campaignID"));
            }
            if(jsonObject.has("creativeID")){
                model.setCreativeId(jsonObject.getInt("creativeID"));
            }
            if(jsonObject.has("splashType")){
                model.setSplashType(jsonObject.getInt("splashType"));
            }

            if(jsonObject.has("cdnURL")) {
                model.setCdnUrl(jsonObject.getString("cdnURL"));
            }

            // The key is read as "resouceMD5" exactly, so a response must use that spelling.
            if(jsonObject.has("resouceMD5")) {
                model.setResourceMd5(jsonObject.getString("resouceMD5"));
            }

            if(jsonObject.has("targetURL")) {
                model.setTargetUrl(jsonObject.getString("targetURL"));
            }

                    if(jsonObject.has("height")) {
                        model.setHeight(jsonObject.getInt("height"));
                    }

                    if(jsonObject.has("width")) {
                        model.setWidth(jsonObject.getInt("width"));
                    }

        }catch(JSONException e){
            e.printStackTrace();
        }

        return model;
    }

    /**
     * Uses the same splash_img folder that cleanUnusedFiles skips. If getCacheDirectory returns
     * null, the result is "null/splash_img".
     */
    public String getImageDir(Context context){
        String preloadPath = PreloadManager.getCacheDirectory(context);
        String cacheFilePath = preloadPath+"/splash_img";
        return cacheFilePath;
    }

    /**
     * Works like toString but puts the given flag under downloadstatus. Both ids must be non-zero,
     * otherwise the default object string is returned.
     */
    public String describeDownloadStatus(boolean show){
        if (this.campaignId != 0 && this.creativeId != 0) {
            Map<String, Object> map = new HashMap<>();
            map.put("campaignID", this.campaignId);
            map.put("creativeID", this.creativeId);
            map.put("downloadstatus", show);
            return map.toString();
        }

        return super.toString();
    }

    @Override
    public String toString() {
        if (this.campaignId != 0 && this.creativeId != 0) {
            Map<String, Object> map = new HashMap<>();
            map.put("campaignID", this.campaignId);
            map.put("creativeID", this.creativeId);
            map.put("playCount", this.playCount);
            return map.toString();
        }

        return super.toString();
    }

    @Override
    public String getUrl() {
        return this.cdnUrl;
    }

    @Override
    public String getMd5() {
        return this.resourceMd5;
    }

    @Override
    public String getFilePath() {
        return basePath+"/splash_img";
    }

    @Override
    public String getTaskKey() {
        return this.getCampaignId()+"_"+this.getCreativeId();
    }
}
