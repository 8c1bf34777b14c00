/*
 * Holds one ad's creative data and moves it between three forms: server JSON (fromJson for the
 * full record, fromJsonBrief for a subset), the flat map stored in "ADDownloadedTable" (toMap and
 * fromMap), and Java serialization. Download descriptors for the video and the end-card zip are
 * built on demand from the live fields, and their target paths come from the MD5 values under the
 * AdStorage directories. isVideoReady and isEndCardReady check those files on disk, and
 * ensureReady unpacks the end-card zip before running a callback. getKey and both download task
 * keys use the same "campaignID_creativeID" string.
 */
package com.dorrarex.SDK;

import com.dorrarex.SDK.download.DownloadResource;
import com.dorrarex.SDK.orm.DbOperator;
import com.dorrarex.SDK.orm.IDataItem;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Serializable so a whole item, with its nested AdTracking and PlayCheckpoint objects,
 * can be written as a Java object graph; each of the three types pins its own serialVersionUID so
 * the stored form keeps matching the class.
 */
public class AdItem implements IDataItem, Serializable {

    private static final long serialVersionUID = 4653717019870473406L;
    private int videoHeight;
    private long campaignID;
    private int videoWidth;
    private long creativeID;
    private String videoURL;
    private String endCardMD5;
    private String videoMD5;
    private String endCardURL;
    /**
     * Starts at 0 for every new item and changes only through setPlayCount, incrementPlayCount or
     * a stored "playCount" value read back by fromMap.
     */
    private int playCount = 0;
    private int iecOrientionType;
    private int actionType;
    private String actionURL;
    private long score;
    /**
     * Neither JSON parser reads this field, so it is only filled by setCreateTime or by the
     * "createTime" entry of a stored map.
     */
    private long createTime;
    private long expireTime;
    private String marketName;
    private String requestID;
    private String impressionID;
    private String clickID;
    /**
     * Parsed form of tpatJson; fromMap is the only shown code that builds it, so an item fresh
     * from fromJson has tracking null even when "tpat" was present.
     */
    private AdTracking tracking;
    /**
     * Raw JSON text of the "tpat" object, kept as a string so toMap can store it in one column and
     * fromMap can parse it again.
     */
    private String tpatJson;
    /**
     * Value 0 makes isVideoReady also require the downloaded video file; any other value needs
     * only the end card.
     */
    private int adType;

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public int getAdType() {
        return adType;
    }

    public String getImpressionID() {
        return impressionID;
    }

    public void setImpressionID(String impressionID) {
        this.impressionID = impressionID;
    }

    public String getClickID() {
        return clickID;
    }

    public void setClickID(String clickID) {
        this.clickID = clickID;
    }

    public AdTracking getTracking() {
        return tracking;
    }

    public void setTracking(AdTracking tracking) {
        this.tracking = tracking;
    }

    public void setTpatJson(String tpatJson) {
        this.tpatJson = tpatJson;
    }

    public String getMarketName() {
        return marketName;
    }

    public void setMarketName(String marketName) {
        this.marketName = marketName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getActionURL() {
        return actionURL;
    }

    public void setActionURL(String actionURL) {
        this.actionURL = actionURL;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public String getRequestID() {
        return requestID;
    }

    /**
     * Each call returns a new descriptor whose getters read this item's fields at the moment they
     * are called, so setter changes made later show through; the target is getVideoFile, named
     * after videoMD5.
     */
    public DownloadResource getVideoDownloadInfo() {
        return new DownloadResource() {
            @Override
            public String getUrl() {
                return videoURL;
            }

            @Override
            public String getMd5() {
                return videoMD5;
            }

            @Override
            public File getTargetFile() {
                return getVideoFile();
            }

            @Override
            public String getTaskKey() {
                // Built the same way as getKey, so the video and end-card descriptors of one item
                // return the same task key.
                return getCampaignID() + "_" + getCreativeID();
            }

            @Override
            public String getRequestID() {
                return requestID;
            }
        };
    }

    /**
     * Same shape as the video descriptor, but it points at endCardURL and endCardMD5 and downloads
     * to the zip path from getEndCardZipFile, which ensureReady later unpacks.
     */
    public DownloadResource getEndCardDownloadInfo() {
        return new DownloadResource() {
            @Override
            public String getUrl() {
                return endCardURL;
            }

            @Override
            public String getMd5() {
                return endCardMD5;
            }

            @Override
            public File getTargetFile() {
                return getEndCardZipFile();
            }

            @Override
            public String getTaskKey() {
                return getCampaignID() + "_" + getCreativeID();
            }

            @Override
            public String getRequestID() {
                return requestID;
            }
        };
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setCampaignID(long campaignID) {
        this.campaignID = campaignID;
    }

    public long getCampaignID() {
        return campaignID;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setCreativeID(long creativeID) {
        this.creativeID = creativeID;
    }

    public long getCreativeID() {
        return creativeID;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public void setEndCardMD5(String endCardMD5) {
        this.endCardMD5 = endCardMD5;
    }

    public String getEndCardMD5() {
        return endCardMD5;
    }

    public void setVideoMD5(String videoMD5) {
        this.videoMD5 = videoMD5;
    }

    public String getVideoMD5() {
        return videoMD5;
    }

    public int getIecOrientionType() {
        return iecOrientionType;
    }

    public void setIecOrientionType(int iecOrientionType) {
        this.iecOrientionType = iecOrientionType;
    }

    public void setEndCardURL(String endCardURL) {
        this.endCardURL = endCardURL;
    }

    /**
     * Joins the two IDs with an underscore, e.g. campaign 12 and creative 34 give "12_34"; unset
     * IDs give "0_0".
     */
    public String getKey() {
        return getCampaignID() + "_" + getCreativeID();
    }

    /**
     * Copies only the keys that are present, so absent ones keep Java defaults (0 or null) and
     * playCount stays 0. Null input returns null instead of an empty item.
     */
    public static AdItem fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        AdItem adItem = new AdItem();
        try {
            if (jsonObject.has("videoHeight")) {
                adItem.setVideoHeight(jsonObject.getInt("videoHeight"));
            }
            if (jsonObject.has("campaignID")) {
                adItem.setCampaignID(jsonObject.getLong("campaignID"));
            }
            if (jsonObject.has("videoWidth")) {
                adItem.setVideoWidth(jsonObject.getInt("videoWidth"));
            }
            if (jsonObject.has("creativeID")) {
                adItem.setCreativeID(jsonObject.getLong("creativeID"));
            }
            if (jsonObject.has("videoURL")) {
                adItem.setVideoURL(jsonObject.getString("videoURL"));
            }
            if (jsonObject.has("endCardMD5")) {
                adItem.setEndCardMD5(jsonObject.getString("endCardMD5"));
            }
            if (jsonObject.has("videoMD5")) {
                adItem.setVideoMD5(jsonObject.getString("videoMD5"));
            }
            if (jsonObject.has("endCardURL")) {
                adItem.setEndCardURL(jsonObject.getString("endCardURL"));
            }
            if (jsonObject.has("iecOrientionType")) {
                adItem.setIecOrientionType(jsonObject.getInt("iecOrientionType"));
            }
            if (jsonObject.has("actionType")) {
                adItem.setActionType(jsonObject.getInt("actionType"));
            }
            if (jsonObject.has("actionURL")) {
                adItem.setActionURL(jsonObject.getString("actionURL"));
            }
            if (jsonObject.has("score")) {
                adItem.setScore(jsonObject.getLong("score"));
            }
            if (jsonObject.has("expireTime")) {
                adItem.setExpireTime(jsonObject.getLong("expireTime"));
            }
            if (jsonObject.has("marketName")) {
                adItem.setMarketName(jsonObject.getString("marketName"));
            }
            if (jsonObject.has("requestID")) {
                adItem.setRequestID(jsonObject.getString("requestID"));
            }
            if (jsonObject.has("impressionID")) {
                adItem.setImpressionID(jsonObject.getString("impressionID"));
            }
            if (jsonObject.has("clickID")) {
                adItem.setClickID(jsonObject.getString("clickID"));
            }
            if (jsonObject.has("tpat")) {
                // getJSONObject requires "tpat" to be an object and not a string; its text is
                // stored, but tracking is not built here.
                adItem.setTpatJson(jsonObject.getJSONObject("tpat").toString());
            }
            if (jsonObject.has("adType")) {
                adItem.setAdType(jsonObject.getInt("adType"));
            }


        } catch (JSONException e) {
            // A type mismatch on any key stops the copying at that key but still returns the
            // partly filled item. For example, a non-numeric "videoWidth" leaves creativeID and
            // every later field at its default.
            e.printStackTrace();
        }
        return adItem;
    }

    /**
     * Reads only campaignID, score, impressionID, clickID, actionURL, expireTime, tpat and adType.
     * Creative ID, URLs and MD5s stay unset, so getKey yields "<campaign>_0" and the file paths
     * are built from the text "null".
     */
    public static AdItem fromJsonBrief(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        AdItem adItem = new AdItem();
        try {
            if (jsonObject.has("campaignID")) {
                adItem.setCampaignID(jsonObject.getLong("campaignID"));
            }
            if (jsonObject.has("score")) {
                adItem.setScore(jsonObject.getLong("score"));
            }
            if (jsonObject.has("impressionID")) {
                adItem.setImpressionID(jsonObject.getString("impressionID"));
            }
            if (jsonObject.has("clickID")) {
                adItem.setClickID(jsonObject.getString("clickID"));
            }
            if (jsonObject.has("actionURL")) {
                adItem.setActionURL(jsonObject.getString("actionURL"));
            }
            if (jsonObject.has("expireTime")) {
                adItem.setExpireTime(jsonObject.getLong("expireTime"));
            }
            if (jsonObject.has("tpat")) {
                adItem.setTpatJson(jsonObject.getJSONObject("tpat").toString());
            }

            if (jsonObject.has("adType")) {
                adItem.setAdType(jsonObject.getInt("adType"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return adItem;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getPlayCount() {
        return playCount;
    }

    /**
     * Changes only the in-memory count; the stored row changes only if the caller writes the item
     * again.
     */
    protected void incrementPlayCount() {
        playCount++;
    }

    protected File getVideoFile() {
        // Result is "<videoDir>/<name>.mp4", where the name comes from fileNameOf(videoMD5); for
        // an MD5 "abc" that is "<videoDir>/abc.mp4".
        return new File(AdStorage.getVideoDir().getAbsolutePath() + File.separator + fileNameOf(getVideoMD5()) + ".mp4");
    }

    protected File getIndexHtmlFile() {
        // The end card is expected unpacked in a folder named after the MD5, e.g.
        // "<endCardDir>/abc/index.html"; ensureReady extracts into this file's parent folder.
        return new File(AdStorage.getEndCardDir().getAbsolutePath() + File.separator + fileNameOf(getEndCardMD5()) + File.separator + "index.html");
    }

    protected File getEndCardZipFile() {
        // The zip sits beside its extraction folder, e.g. "<endCardDir>/abc.zip" next to
        // "<endCardDir>/abc/".
        return new File(AdStorage.getEndCardDir().getAbsolutePath() + File.separator + fileNameOf(getEndCardMD5()) + ".zip");
    }

    /**
     * Keeps only the last path component, so an MD5 value of "x/y/abc" gives "abc". A null value
     * becomes the text "null" through String.valueOf, and "." or ".." is replaced by "_" so the
     * name cannot point at the directory itself or its parent.
     */
    private static String fileNameOf(String value) {
        String name = new File(String.valueOf(value)).getName();
        if (".".equals(name) || "..".equals(name)) {
            return "_";
        }
        return name;
    }

    /**
     * Checks only that the files exist, not their size or MD5; for other ad types this gives the
     * same answer as isEndCardReady.
     */
    protected boolean isVideoReady() {
        // Ads of type 0 also need the downloaded video besides the end card
        if (adType == 0) {
            if (!getVideoFile().exists()) {
                return false;
            }
        }
        if (!getIndexHtmlFile().exists()) {
            return false;
        }
        return true;
    }

    protected boolean isEndCardReady() {
        return getIndexHtmlFile().exists();
    }

    public String toMapString() {
        // With either ID still 0, this falls back to Object.toString (class name and hash) instead
        // of building the three-entry map.
        if(campaignID != 0 && creativeID != 0) {
            HashMap map = new HashMap();
            map.put("campaignID", campaignID);
            map.put("creativeID", creativeID);
            map.put("playCount", playCount);
            return map.toString();
        }else {
            return super.toString();
        }
    }

    /**
     * Keys match those fromMap reads, with the tracking data stored only as the raw "tpat" string;
     * values are boxed Integer, Long or String, and null strings are put in as null.
     */
    public HashMap toMap() {
        HashMap map = new HashMap();
        map.put("videoHeight", videoHeight);
        map.put("campaignID", campaignID);
        map.put("videoWidth", videoWidth);
        map.put("creativeID", creativeID);
        map.put("videoURL", videoURL);
        map.put("endCardMD5", endCardMD5);
        map.put("videoMD5", videoMD5);
        map.put("endCardURL", endCardURL);
        map.put("playCount", playCount);
        map.put("actionType", actionType);
        map.put("score", score);
        map.put("createTime", createTime);
        map.put("iecOrientionType", iecOrientionType);
        map.put("expireTime", expireTime);
        map.put("requestID", requestID);
        map.put("actionURL", actionURL);
        map.put("marketName", marketName);
        map.put("tpat", tpatJson);
        map.put("impressionID", impressionID);
        map.put("clickID", clickID);
        map.put("adType", adType);
        return map;
    }

    /**
     * Expects the types a database read hands back and not what toMap puts in: numeric fields as
     * Long objects, and campaignID and creativeID as decimal Strings. Any other type throws
     * ClassCastException, and a non-numeric ID string throws NumberFormatException; neither is
     * caught here.
     */
    public static AdItem fromMap(HashMap map) {
        AdItem adItem = new AdItem();
        if (map.containsKey("videoHeight")) {
            // intValue keeps only the low 32 bits, so a stored value above Integer.MAX_VALUE wraps
            // around and is not rejected.
            adItem.setVideoHeight(((Long) map.get("videoHeight")).intValue());
        }
        if (map.containsKey("campaignID")) {
            adItem.setCampaignID(Long.parseLong((String) map.get("campaignID")));
        }

        if (map.containsKey("createTime")) {
            adItem.setCreateTime(((Long) map.get("createTime")).longValue());
        }
        if (map.containsKey("videoWidth")) {
            adItem.setVideoWidth(((Long) map.get("videoWidth")).intValue());
        }
        if (map.containsKey("creativeID")) {
            adItem.setCreativeID(Long.parseLong((String) map.get("creativeID")));
        }
        if (map.containsKey("videoURL")) {
            adItem.setVideoURL((String) map.get("videoURL"));
        }
        if (map.containsKey("playCount")) {
            adItem.setPlayCount(((Long) map.get("playCount")).intValue());
        }
        if (map.containsKey("endCardMD5")) {
            adItem.setEndCardMD5((String) map.get("endCardMD5"));
        }
        if (map.containsKey("videoMD5")) {
            adItem.setVideoMD5((String) map.get("videoMD5"));
        }
        if (map.containsKey("endCardURL")) {
            adItem.setEndCardURL((String) map.get("endCardURL"));
        }
        if (map.containsKey("actionType")) {
            adItem.setActionType(((Long) map.get("actionType")).intValue());
        }
        if (map.containsKey("score")) {
            adItem.setScore(((Long) map.get("score")).longValue());
        }
        if (map.containsKey("iecOrientionType")) {
            adItem.setIecOrientionType(((Long) map.get("iecOrientionType")).intValue());
        }
        if (map.containsKey("expireTime")) {
            adItem.setExpireTime(((Long) map.get("expireTime")).longValue());
        }
        if (map.containsKey("requestID")) {
            adItem.setRequestID((String) map.get("requestID"));
        }
        if (map.containsKey("actionURL")) {
            adItem.setActionURL((String) map.get("actionURL"));
        }
        if (map.containsKey("marketName")) {
            adItem.setMarketName((String) map.get("marketName"));
        }
        if (map.containsKey("impressionID")) {
            adItem.setImpressionID((String) map.get("impressionID"));
        }
        if (map.containsKey("clickID")) {
            adItem.setClickID((String) map.get("clickID"));
        }
        if (map.containsKey("tpat")) {
            adItem.setTpatJson((String) map.get("tpat"));
        }
        // Re-parses the stored tpat text into AdTracking; malformed JSON is only logged, so
        // tpatJson is still set while tracking stays null.
        if (map.containsKey("tpat")) {
            try {
                adItem.setTracking(parseTracking(new JSONObject(((String) map.get("tpat")))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (map.containsKey("adType")) {
            // Goes through the decimal text and not intValue, so a stored value outside the int
            // range throws NumberFormatException instead of wrapping.
            adItem.setAdType(Integer.parseInt(((Long) map.get("adType")).toString()));
        }

        return adItem;
    }

    /**
     * Each section is parsed on its own, so a failure in "postroll_click" does not stop
     * "play_percentage"; a section absent from the JSON leaves its list null in the result.
     */
    private static AdTracking parseTracking(JSONObject json) {
        AdTracking adTracking = new AdTracking();
        if (json.has("postroll_click")) {
            try {
                JSONArray jsonArray = json.getJSONArray("postroll_click");
                ArrayList<String> urls = new ArrayList<>();
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    urls.add(jsonArray.getString(i));
                }
                // Reached only if every element read fine; any failure drops the whole postroll
                // list, which stays null.
                adTracking.setPostrollClicks(urls);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (json.has("play_percentage")) {
            // Unlike the postroll list, this list is attached even after an error, keeping the
            // entries read before it; e.g. if the third entry is not an object, the first two are
            // kept.
            ArrayList<PlayCheckpoint> playCheckpoints = new ArrayList<>();
            try {
                JSONArray jsonArray = json.getJSONArray("play_percentage");
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    PlayCheckpoint playCheckpoint = new PlayCheckpoint();
                    JSONObject joChild = jsonArray.getJSONObject(i);
                    if (joChild.has("checkpoint")) {
                        // An entry without "checkpoint" keeps 0.0f, and one without "urls" keeps a
                        // null url list, but either is still added.
                        playCheckpoint.setCheckpoint((float) joChild.getDouble("checkpoint"));
                    }
                    if (joChild.has("urls")) {
                        JSONArray jaTrackingURLs = joChild.getJSONArray("urls");
                        ArrayList<String> urls = new ArrayList<>();
                        int linksCount = jaTrackingURLs.length();
                        for (int m = 0; m < linksCount; m++) {
                            urls.add(jaTrackingURLs.getString(m));
                        }
                        playCheckpoint.setUrls(urls);
                    }
                    playCheckpoints.add(playCheckpoint);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adTracking.setPlayPercentages(playCheckpoints);
        }
        return adTracking;
    }

    @Override
    public String toString() {
        return "ADItem{" +
                "videoHeight=" + videoHeight +
                ", campaignID=" + campaignID +
                ", videoWidth=" + videoWidth +
                ", creativeID=" + creativeID +
                ", creativeID=" + creativeID +
                ", clickID=" + clickID +
                ", videoURL='" + videoURL + '\'' +
                ", endCardMD5='" + endCardMD5 + '\'' +
                ", videoMD5='" + videoMD5 + '\'' +
                ", endCardURL='" + endCardURL + '\'' +
                ", playCount=" + playCount +
                ", actionType=" + actionType +
                ", score=" + score +
                ", iecOrientionType=" + iecOrientionType +
                ", actionURL='" + actionURL + '\'' +
                ", marketName='" + marketName + '\'' +
                '}';
    }

    /**
     * Runs the runnable at once only when isVideoReady holds. If the zip exists and index.html
     * does not, the runnable goes to ZipExtractor along with the extraction. In the other
     * not-ready cases, such as a missing zip or a type-0 ad whose video is absent while index.html
     * exists, this method never calls it.
     */
    public void ensureReady(final Runnable runnable) {
        if (!isVideoReady()) {
            // Skips extraction when index.html is already present, so an item that waits only on
            // its video is not unpacked again.
            if (getEndCardZipFile().exists() && !getIndexHtmlFile().exists()) {
                ZipExtractor.extract(getEndCardZipFile(), getIndexHtmlFile().getParentFile(), runnable);
            }
        } else {
            runnable.run();
        }
    }

    /**
     * Tracking URLs parsed from the tpat JSON: per-progress lists in playPercentages and a flat
     * list in postrollClicks.
     */
    public static class AdTracking implements Serializable {
        private static final long serialVersionUID = 967582233603297554L;
        private ArrayList<PlayCheckpoint> playPercentages;
        private ArrayList<String> postrollClicks;

        public ArrayList<PlayCheckpoint> getPlayPercentages() {
            return playPercentages;
        }

        public void setPlayPercentages(ArrayList<PlayCheckpoint> playPercentages) {
            this.playPercentages = playPercentages;
        }

        public ArrayList<String> getPostrollClicks() {
            return postrollClicks;
        }

        public void setPostrollClicks(ArrayList<String> postrollClicks) {
            this.postrollClicks = postrollClicks;
        }
    }

    /**
     * One progress checkpoint as read from the "checkpoint" number, narrowed from double to float,
     * with the URLs listed for it.
     */
    public static class PlayCheckpoint implements Serializable {
        private static final long serialVersionUID = 2146608191319733713L;
        private float checkpoint;
        private ArrayList<String> urls;

        public float getCheckpoint() {
            return checkpoint;
        }

        public void setCheckpoint(float checkpoint) {
            this.checkpoint = checkpoint;
        }

        public ArrayList<String> getUrls() {
            return urls;
        }

        public void setUrls(ArrayList<String> urls) {
            this.urls = urls;
        }
    }

    /**
     * Every database method hands the fixed table name "ADDownloadedTable" to the DbOperator and
     * passes the callback through unchanged; insert writes the full toMap form.
     */
    @Override
    public void insert(DbOperator dbOperator, DbCallback callback) {
        dbOperator.insert("ADDownloadedTable", this.toMap(), callback);
    }

    @Override
    public void multiInsert(DbOperator dbOperator, IDataItem[] dataItems, DbCallback callback) {

    }

    @Override
    public void delete(DbOperator dbOperator, String where, String[] selectionArgs, DbCallback callback) {
        dbOperator.delete("ADDownloadedTable", where, selectionArgs, callback);
    }

    @Override
    public void deleteBeyondMaxCount(DbOperator dbOperator, String where, String[] selectionArgs, String[] selectionArgsNot, String not, String orderBy, DbCallback callback) {
        dbOperator.deleteBeyondMaxCount("ADDownloadedTable", where, selectionArgs, selectionArgsNot, not, orderBy, callback);
    }

    @Override
    public void update(DbOperator dbOperator, Map contentValues, String where, String[] selectionArgs, DbCallback callback) {
        dbOperator.update("ADDownloadedTable", contentValues, where, selectionArgs, callback);
    }


    @Override
    public void find(DbOperator dbOperator, String[] columns, String where, String[] selectionArgs, String orderby, DbCallback callback, boolean isDuplicate) {
        // Arguments, including isDuplicate, are passed through unchanged; results come back only
        // through the callback, and fromMap can rebuild items from the returned maps.
        dbOperator.find("ADDownloadedTable", columns, where, selectionArgs, orderby, callback, isDuplicate);
    }

    @Override
    public void getCount(DbOperator dbOperator, DbCallback callback) {
        dbOperator.getCount("ADDownloadedTable", callback);
    }
}
