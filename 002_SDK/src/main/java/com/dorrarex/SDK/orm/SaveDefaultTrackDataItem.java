/*
 * Carries one tracking record (a time string and a URL string) and forwards insert, delete,
 * update, find and trimming requests for TrackingTable to DbOperator. Fixing the table name here
 * means callers supply only clauses and arguments. insert builds a fresh two-column map from the
 * fields on each call, so a later setter call changes what the next insert writes but not a write
 * already queued. Results arrive through the DbCallback from DbOperator's worker thread.
 */
package com.dorrarex.SDK.orm;

import com.dorrarex.SDK.DbCallback;

import java.util.HashMap;
import java.util.Map;

public class SaveDefaultTrackDataItem implements IDataItem{
    String time = null;
    String trackingURL = null;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTrackingURL() {
        return trackingURL;
    }

    public void setTrackingURL(String trackingURL) {
        this.trackingURL = trackingURL;
    }

    @Override
    public void insert(DbOperator dbOperator, DbCallback listener) {
        HashMap trackingTableMap = new HashMap();
        // Either value may be null; DbOperator stores a null value as SQL NULL rather than leaving
        // the column out.
        trackingTableMap.put("time", getTime());
        trackingTableMap.put("trackingURL", getTrackingURL());
        dbOperator.insert("TrackingTable", trackingTableMap, listener);
    }

    @Override
    public void multiInsert(DbOperator dbOperator, IDataItem[] dataItems, DbCallback listener) {

    }

    @Override
    public void delete(DbOperator dbOperator, String whereClause, String[] whereArgs, DbCallback listener) {
        dbOperator.delete("TrackingTable", whereClause, whereArgs, listener);
    }

    @Override
    public void update(DbOperator dbOperator, Map map, String whereClause, String[] whereArgs, DbCallback listener) {
        dbOperator.update("TrackingTable", map, whereClause, whereArgs, listener);
    }

    @Override
    public void find(DbOperator dbOperator, String[] columns, String selection, String[] selectionArgs, String orderBy, DbCallback listener, boolean sync) {
        dbOperator.find("TrackingTable", columns, selection, selectionArgs, orderBy, listener, sync);
    }

    @Override
    public void getCount(DbOperator dbOperator, DbCallback listener) {

    }

    @Override
    public void deleteBeyondMaxCount(DbOperator dbOperator, String orderColumnName, String[] orderColumnId, String[] sort, String limit, String offset, DbCallback listener) {
        // The rows removed depend on the ordered subquery that DbOperator builds from these
        // arguments; an order-array mismatch is reported through onError.
        dbOperator.deleteBeyondMaxCount("TrackingTable", orderColumnName, orderColumnId, sort, limit, offset, listener);
    }
}
