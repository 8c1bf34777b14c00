/*
 * Builds and migrates the SDK's SQLite schema through Android's SQLiteOpenHelper, which calls
 * onCreate for a new file and onUpgrade when the stored version is below 4. onCreate makes eight
 * tables through createTable and then attaches the insert, delete and update triggers to
 * ADDownloadedTable. onUpgrade moves older schemas forward, rebuilding ADDownloadedTable with
 * migrateAdDownloadedTable or with a delete, drop and recreate. Dropping ADDownloadedTable removes
 * its triggers, so each rebuild is followed by the three create*Trigger calls.
 */
package com.dorrarex.SDK;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database file "dorrarex_db" at schema version 4. Three triggers keep ADFileTable in
 * step with ADDownloadedTable.
 */
public class CentrixDbHelper extends SQLiteOpenHelper {
    /**
     * Only records the name and version; the file is opened, and onCreate or onUpgrade runs, on
     * the first getWritableDatabase or getReadableDatabase call, not here.
     */
    public CentrixDbHelper(Context context) {
        super(context, "dorrarex_db" , null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db,"ADDownloadedTable");
        createTable(db, "VideoADEventTable");
        createTable(db, "SplashADEventTable");
        createTable(db, "BuryingPointTable");
        // 广告文件统计,作为其他表的视图使用
        createTable(db, "ADFileTable");
        //保存待曝光逻辑
        createTable(db, "SaveExpose");
        //保存待上报数据
        createTable(db, "TrackingEventTable");
        createTable(db, "TrackingTable");
        // The triggers come last because SQLite needs ADDownloadedTable to exist before a trigger
        // can be attached to it, and the trigger bodies write to ADFileTable.
        createInsertTrigger(db);
        createDeleteTrigger(db);
        createUpdateTrigger(db);
    }

    /**
     * Example, oldVersion 2: ADDownloadedTable is rebuilt, VideoADEventTable and BuryingPointTable
     * are recreated empty, TrackingEventTable is created and marketName is added. Case 4 then
     * empties, drops and recreates ADDownloadedTable and creates TrackingTable. oldVersion 3
     * starts at the marketName step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Starts at the file's own version. No case ends in break, so a matched case also runs
        // every later case down to default.
        switch (oldVersion) {
            case 1:
            case 2:
                // The migration also recreates the triggers itself, so the table and its triggers
                // are in place before the later cases use them.
                migrateAdDownloadedTable(db);
                // Dropping and recreating these two tables discards every row they held and gives
                // them the same columns that createTable uses.
                db.execSQL("drop table if exists VideoADEventTable");
                db.execSQL("drop table if exists BuryingPointTable");
                // 视频广告事件数据表
                db.execSQL("create table  VideoADEventTable " +
                        "(campaignID TEXT,creativeID TEXT,eventID varchar(20),"
                        +"playID varchar(20),"
                        +"eventTime TEXT,"
                        +"eventType Integer,"
                        +"actionResult boolean,"
                        +"eventVideoLength Integer,"
                        +"duration Integer,"
                        +"isMute boolean)");
                // 埋点数据表
                db.execSQL("create table BuryingPointTable"+
                        "(type Integer,"+"timestamp varchar(20),"+"duration varchar(20),"+"info TEXT,"+
                        "subType Integer)");
                // 第三方检测统计数据表
                db.execSQL("create table  TrackingEventTable "+
                        "(campaignID TEXT,"
                        +"creativeID TEXT,"
                        +"playID varchar(20),"
                        +"eventTime TEXT,"+"eventType "+
                        "Integer,adType Integer,"+"trackingURL varchar(500),"+"clickid varchar(20))");
            // This case runs after case 2 as well as on its own. Case 4 below rebuilds the table
            // from createTable, whose layout already includes marketName.
            case 3:
                addColumn(db, "ADDownloadedTable", "marketName", "varchar(200)");
            case 4:
                // In SQLite, dropping a table also drops its triggers, so all three are created
                // again after the rebuild. Dropping fires no delete trigger, so the rows are deleted
                // first, which clears their ADFileTable rows. createTable issues a plain CREATE
                // TABLE, which fails if the name is already taken.
                db.execSQL("DELETE FROM ADDownloadedTable;");
                db.execSQL("DROP TABLE ADDownloadedTable;");
                // The table is rebuilt from createTable's layout, which differs from
                // createAdDownloadedTable's. As a result, every upgrade path ends with the same
                // ADDownloadedTable columns.
                createTable(db,"ADDownloadedTable");
                createTable(db, "TrackingTable");
                createInsertTrigger(db);
                createDeleteTrigger(db);
                createUpdateTrigger(db);
            // Any oldVersion outside 1 to 4 changes nothing.
            default:
                break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The base implementation throws SQLiteException, so opening a file stored at a version
        // above 4 fails.
        super.onDowngrade(db, oldVersion, newVersion);
    }

    /**
     * Called from onUpgrade, this builds " ALTER TABLE ADDownloadedTable ADD COLUMN marketName
     * varchar(200);". The table name, column name and type are pasted in as SQL text, not bound as
     * arguments.
     */
    private void addColumn(SQLiteDatabase db, String tableName, String columnName, String type) {
        StringBuilder sql = new StringBuilder();
        sql.append(" ALTER TABLE ").append(tableName);
        sql.append(" ADD COLUMN ").append(columnName);
        sql.append(" ").append(type).append(";");
        db.execSQL(sql.toString());
    }

    /**
     * Builds NewADDownloadedTable, copies any existing rows into it, drops the old table and
     * renames the new one into its place. It then re-adds the triggers that the drop removed.
     */
    private void migrateAdDownloadedTable(SQLiteDatabase db) {
        int count = 0;
        Cursor cursor = null;
        try{
            if(db!=null) {
                // The query is used only to count rows. If it throws, the exception is swallowed
                // and count stays 0, which takes the branch that copies nothing.
                cursor = db.query("ADDownloadedTable", null, null, null, null, null, null);
                count=cursor.getCount();
            }
        }catch (Exception e){

        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }
        if (count!=0){
            createAdDownloadedTable(db, "NewADDownloadedTable");
            // expireTime, impressionTrackingUrl, clickTrackingUrl, requestID, ifClientTracking and
            // actionURL are not in the list, so copied rows hold NULL in those columns.
            String upgradeSQL = "INSERT INTO NewADDownloadedTable (" +
                    "campaignID," +
                    "creativeID," +
                    "mp4DisplayUrl," +
                    "endCardURL," +
                    "videoSize," +
                    "videoWidth," +
                    "videoHeight," +
                    "score,displayZipUrl," +
                    "createTime," +
                    "endCardFileSize," +
                    "displayZipMD5," +
                    "mp4URL," +
                    "endCardMD5," +
                    "videoMD5," +
                    "displayZipFileSize," +
                    "playCount," +
                    "ifCanPlay," +
                    "actionType," +
                    "iecOrientionType," +
                    "autorotation) " +
                    "SELECT" +
                    " campaignID," +
                    "creativeID," +
                    "mp4DisplayUrl," +
                    "endCardURL," +
                    "videoSize," +
                    "videoWidth," +
                    "videoHeight," +
                    "score," +
                    "displayZipUrl," +
                    "createTime," +
                    "endCardFileSize," +
                    "displayZipMD5," +
                    "mp4URL," +
                    "endCardMD5," +
                    "videoMD5," +
                    "displayZipFileSize," +
                    "playCount," +
                    "ifCanPlay," +
                    "actionType," +
                    "iecOrientionType," +
                    "autorotation " +
                    "FROM ADDownloadedTable;";
            // The copy must run before the drop because its SELECT reads the old table. It fires
            // no trigger, since NewADDownloadedTable has none.
            db.execSQL(upgradeSQL);
            upgradeSQL = "DROP TABLE ADDownloadedTable;";
            db.execSQL(upgradeSQL);
            upgradeSQL = "ALTER TABLE NewADDownloadedTable " +
                    "RENAME TO ADDownloadedTable;";
            db.execSQL(upgradeSQL);
        }else {
            createAdDownloadedTable(db,"NewADDownloadedTable");
            String upgradeSQL = "DROP TABLE ADDownloadedTable;";
            db.execSQL(upgradeSQL);
            upgradeSQL = "ALTER TABLE NewADDownloadedTable " +
                    "RENAME TO ADDownloadedTable;";
            db.execSQL(upgradeSQL);
        }
        // Needed in both branches, because dropping the old ADDownloadedTable removed the triggers
        // attached to it.
        createInsertTrigger(db);
        createDeleteTrigger(db);
        createUpdateTrigger(db);
    }

    /**
     * The name is a parameter so the replacement can be built beside the live ADDownloadedTable
     * before the swap. Its columns are the ones migrateAdDownloadedTable copies into, not
     * createTable's.
     */
    private void createAdDownloadedTable(SQLiteDatabase db, String name) {
        db.execSQL("create table  " + name + " (" +
                "campaignID TEXT UNIQUE," +
                "creativeID TEXT,mp4DisplayUrl varchar(200)," +
                "endCardURL varchar(200)," +
                "expireTime Integer," +
                "videoSize Integer," +
                "videoWidth Integer," +
                "videoHeight Integer," +
                "score Integer," +
                "displayZipUrl varchar(200)," +
                "createTime Integer," +
                "endCardFileSize Integer," +
                "displayZipMD5 varchar(200)," +
                "mp4URL varchar(200)," +
                "endCardMD5 varchar(200)," +
                "videoMD5 varchar(200),"+
                "displayZipFileSize Integer," +
                "playCount Integer," +
                "ifCanPlay Integer," +
                "actionType Integer," +
                "iecOrientionType Integer," +
                "impressionTrackingUrl varchar(200)," +
                "clickTrackingUrl varchar(200)," +
                "requestID varchar(200)," +
                "ifClientTracking Integer," +
                "actionURL varchar(2000)," +
                "autorotation boolean)");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Chooses one fixed CREATE TABLE statement by exact, case-sensitive name; any other string
     * matches no case and does nothing. Each statement is a plain CREATE TABLE, so calling it for
     * an existing table throws SQLiteException.
     */
    public void createTable(SQLiteDatabase db,String tableType){
        switch (tableType){
            // 下载信息数据表
            case "ADDownloadedTable":
                // campaignID is UNIQUE here and in ADFileTable, so a second row with an existing
                // campaignID fails in either table.
                db.execSQL("create table  ADDownloadedTable (campaignID TEXT UNIQUE,creativeID TEXT,expireTime Integer," +
                        "videoWidth Integer," +
                        "videoHeight Integer," +
                        "score Integer," +
                        "createTime Integer," +
                        "clickID varchar(200)," +
                        "impressionID varchar(200)," +
                        "videoURL varchar(200)," +
                        "videoMD5 varchar(200)," +
                        "endCardURL varchar(200)," +
                        "endCardMD5 varchar(200)," +
                        "playCount Integer,actionType Integer,ifClientTracking Integer,iecOrientionType Integer,marketName varchar(200),requestID varchar(200)," +
                        "actionURL varchar(2000)," +
                        "tpat varchar(4000))");
                break;
            // 视频广告事件数据表
            case "VideoADEventTable":
                db.execSQL("create table  VideoADEventTable " +
                        "(campaignID TEXT,creativeID TEXT,eventID varchar(20),"
                        +"playID varchar(20),"
                        +"eventTime TEXT,"
                        +"eventType Integer,"
                        +"actionResult boolean,"
                        +"eventVideoLength Integer,"
                        +"duration Integer,"
                        +"isMute boolean)");
                break;
            // 开屏广告事件数据表
            case "SplashADEventTable":
                db.execSQL("create table  SplashADEventTable " +
                        "(campaignID TEXT ,creativeID TEXT ,eventID varchar(20),"
                        +"playID varchar(20),"
                        +"eventTime TEXT,"
                        +"eventType Integer,"
                        +"actionResult boolean)");
                break;
            // 埋点数据表
            case "BuryingPointTable":
                db.execSQL("create table BuryingPointTable" +
                        "(type Integer,timestamp varchar(20)," +
                        "duration varchar(20)," +
                        "info TEXT," +
                        "subType Integer)");
                break;
            // 广告文件统计,作为其他表的视图使用
            case "ADFileTable":
                db.execSQL("create table ADFileTable(campaignID TEXT UNIQUE,"+
                "creativeID TEXT,"+"videoMD5 varchar(200),"+"endCardMD5 varchar(200)"+")");
                break;
            case "SaveExpose":
                db.execSQL("create table SaveExpose" +
                        "(token varchar(200),exposeitem_json varchar(800))");
                break;
            case "TrackingEventTable":
                // 第三方检测统计数据表
                db.execSQL("create table  TrackingEventTable "+
                           "(campaignID TEXT,"
                           +"creativeID TEXT,"
                           +"playID varchar(20),"
                           +"eventTime TEXT,"+
                          "eventType "+
                          "Integer,adType Integer,"+"trackingURL varchar(500),"+"clickid varchar(20))");
                break;
            case "TrackingTable":
                db.execSQL("create table  TrackingTable"+
                        "(time varchar(1000)," +
                         "trackingURL varchar(2000)"+
                         ")");
                break;
        }
    }

    /**
     * Fires once per inserted row, since SQLite triggers are always row-level. If ADFileTable
     * already holds that campaignID, the trigger's insert fails and aborts the outer insert on
     * ADDownloadedTable as well.
     */
    void createInsertTrigger(SQLiteDatabase db){
        db.execSQL("create trigger flie_insert after insert on ADDownloadedTable begin " +
                "insert into ADFileTable(campaignID,creativeID,videoMD5,endCardMD5) values " +
                "(new.campaignID,new.creativeID,new.videoMD5,new.endCardMD5); end;");
    }

    /**
     * Matches on campaignID with =, so a deleted row whose campaignID is NULL matches nothing, and
     * its ADFileTable copy stays.
     */
    void createDeleteTrigger(SQLiteDatabase db){
        db.execSQL("create trigger file_delete after delete on ADDownloadedTable " +
                "for each row begin delete from ADFileTable where campaignID=old.campaignID; end;");
    }


    /**
     * Only videoMD5 and endCardMD5 are copied, matched by the old campaignID. If an update changes
     * campaignID or creativeID, ADFileTable keeps the old values of those two columns.
     */
    void createUpdateTrigger(SQLiteDatabase db){
        db.execSQL("create trigger flie_update after update on ADDownloadedTable begin " +
                "update ADFileTable set videoMD5=new.videoMD5,endCardMD5=new.endCardMD5 " +
                "where campaignID=old.campaignID; end;");
    }
}
