/*
 * Exercises DbManager's callback-based insert, count, update, find and delete on stored records,
 * and CentrixDbHelper's upgrade from a version 2 database file. Every DbManager call answers once
 * through the shared callback, which puts the result or the Error into a queue with room for one
 * item. next() takes that item out, so each call must be drained before the next one.
 */
package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorrarex.SDK.orm.BuryPointDataItem;
import com.dorrarex.SDK.orm.SaveExposeDataItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * With a capacity of 1, a second unread answer makes add throw IllegalStateException instead
     * of letting a later step read a stale result.
     */
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(1);

    private final DbCallback callback = new DbCallback() {
        @Override
        public void onResult(Object response) {
            results.add(response);
        }

        @Override
        public void onError(Error error) {
            results.add(error);
        }
    };

    private Object next() throws InterruptedException {
        // Waits up to ten seconds and gives null on timeout. A call that never answers then fails
        // at the following getClass or assertEquals rather than hanging.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void recordIsInsertedFoundCountedUpdatedAndDeleted() throws Exception {
        DbManager db = DbManager.getInstance(RuntimeEnvironment.getApplication());
        SaveExposeDataItem item = new SaveExposeDataItem();
        item.setToken("t1");
        item.setExposeitemJson("{\"a\":1}");

        db.insert(item, callback);
        // A successful insert answers with a String; its value is not checked.
        assertEquals(String.class, next().getClass());
        db.getCount(SaveExposeDataItem.class, callback);
        // Counts come back as a Long, so the test compares with 1L, not 1.
        assertEquals(1L, next());

        // The map and the match are keyed by column names such as exposeitem_json, not by setter
        // names.
        db.update(SaveExposeDataItem.class, Collections.singletonMap("exposeitem_json", "{\"a\":2}"), "token", new String[]{"t1"}, callback);
        // The update's answer is read only to free the queue slot.
        next();
        db.findByField(SaveExposeDataItem.class, "token", "t1", callback, false);
        // The rows come back as a list of maps keyed by column name.
        List<Map> rows = (List<Map>) next();
        assertEquals(1, rows.size());
        assertEquals("{\"a\":2}", rows.get(0).get("exposeitem_json"));

        db.delete(SaveExposeDataItem.class, "token", new String[]{"t1"}, callback);
        next();
        db.getCount(SaveExposeDataItem.class, callback);
        assertEquals(0L, next());

        // Unpaired order arrays abort the trim even with no listener; the row stays.
        db.insert(new BuryPointDataItem(), callback);
        // The insert's answer is drained before the trim, which is given no callback and so leaves
        // the queue empty for the count.
        next();
        db.deleteBeyondMaxCount(BuryPointDataItem.class, "timestamp", new String[]{"timestamp"}, null, "-1", "0", null);
        db.getCount(BuryPointDataItem.class, callback);
        assertEquals(1L, next());

        // A class without the operation still ends in onError.
        db.getCount(Object.class, callback);
        // The Error arrives as the answer itself, and its class is compared exactly, so a subclass
        // would fail.
        assertEquals(Error.class, next().getClass());
    }

    @Test
    public void olderDatabaseRunsEachLaterUpgradeAndItsCachedAdsCanBeStoredAgain() {
        Context context = RuntimeEnvironment.getApplication();
        // Opening the helper builds the current schema, which is why the DROP TABLE statements
        // below find their tables.
        CentrixDbHelper helper = new CentrixDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // A version 2 file: the older download table holding one cached ad, no tracking tables.
        db.execSQL("DROP TABLE TrackingEventTable");
        db.execSQL("DROP TABLE TrackingTable");
        db.execSQL("DROP TABLE ADDownloadedTable");
        // campaignID is UNIQUE here, so the same insert at the end succeeds only if the upgrade
        // has replaced this table or removed its row.
        db.execSQL("create table ADDownloadedTable (campaignID TEXT UNIQUE,creativeID TEXT,mp4DisplayUrl TEXT,"
                + "endCardURL TEXT,videoSize Integer,videoWidth Integer,videoHeight Integer,score Integer,"
                + "displayZipUrl TEXT,createTime Integer,endCardFileSize Integer,displayZipMD5 TEXT,mp4URL TEXT,"
                + "endCardMD5 TEXT,videoMD5 TEXT,displayZipFileSize Integer,playCount Integer,ifCanPlay Integer,"
                + "actionType Integer,iecOrientionType Integer,autorotation boolean)");
        // Dropping a table in SQLite also drops its triggers, so the helper's insert and delete
        // triggers are created again for the older file.
        helper.createInsertTrigger(db);
        helper.createDeleteTrigger(db);
        String cachedAd = "insert into ADDownloadedTable (campaignID,creativeID,videoMD5,endCardMD5) values ('101','1001','v','e')";
        db.execSQL(cachedAd);
        // Setting the version to 2 makes the next helper to open the file run its upgrade from 2
        // to its current version.
        db.setVersion(2);
        helper.close();

        db = new CentrixDbHelper(context).getWritableDatabase();
        Cursor tables = db.rawQuery("select name from sqlite_master where type='table' and name='TrackingEventTable'", null);
        // One matching row shows that the upgrade recreated TrackingEventTable.
        assertEquals(1, tables.getCount());
        tables.close();
        // No assertion follows: the test fails only if this repeated insert throws.
        db.execSQL(cachedAd);
    }
}
