/*
 * Holds one event record (time, type, info, duration, subtype) and writes, reads, counts or trims
 * rows of BuryingPointTable by handing a column map and the fixed table name to DbOperator. toMap
 * is the single place that maps fields to column names, and both insert and multiInsert go through
 * it, so a new field is stored only once it gets a put there. Each operation returns at once;
 * outcomes arrive through the DbCallback from DbOperator's single worker thread.
 */
package com.dorrarex.SDK.orm;

import com.dorrarex.SDK.DbCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BuryPointDataItem implements IDataItem {

    private long currentTimeMillis;
    private int eventType;
    private String info;
    private long duration;

    private int subType;

    public long getCurrentTimeMillis() {
        return currentTimeMillis;
    }

    public void setCurrentTimeMillis(long currentTimeMillis) {
        this.currentTimeMillis = currentTimeMillis;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    /**
     * Values go in as boxed numbers and a possibly null String; DbOperator later stores each
     * non-null value as its toString form, e.g. duration 1500 becomes "1500", and a null info is
     * stored as NULL.
     */
    public HashMap toMap(){
        final HashMap map = new HashMap();
        map.put("timestamp", getCurrentTimeMillis());
        map.put("type", getEventType());
        map.put("info", getInfo());
        map.put("duration", getDuration());
        map.put("subType", getSubType());
        return map;
    }

    @Override
    public void insert(DbOperator dbOperator, DbCallback listener) {
        // DbOperator.insert uses replace, so a row that clashes with a unique key replaces the
        // existing row instead of failing.
        dbOperator.insert("BuryingPointTable", toMap(), listener);
    }

    @Override
    public void multiInsert(DbOperator dbOperator, IDataItem[] dataItems, DbCallback listener) {
        // Items that are not BuryPointDataItem are skipped silently, and the item this method is
        // called on is written only if it also appears in dataItems; an empty array still reaches
        // DbOperator and runs an empty transaction.
        ArrayList arrayList = new ArrayList();
        for (IDataItem dataItem : dataItems) {
            if(dataItem instanceof BuryPointDataItem) {
                BuryPointDataItem item = (BuryPointDataItem) dataItem;
                arrayList.add(item.toMap());
            }
        }
        dbOperator.multiInsert("BuryingPointTable", arrayList, listener);
    }

    @Override
    public void delete(DbOperator dbOperator, String whereClause, String[] whereArgs, DbCallback listener) {
        dbOperator.delete("BuryingPointTable", whereClause, whereArgs, listener);
    }

    @Override
    public void deleteBeyondMaxCount(DbOperator dbOperator, String orderColumnName, String[] orderColumnId, String[] sort, String limit, String offset, DbCallback listener){
        // Removes the rows picked by the ordered subquery's limit and offset; see
        // DbOperator.deleteBeyondMaxCount for how the statement is built from these arguments.
        dbOperator.deleteBeyondMaxCount("BuryingPointTable", orderColumnName, orderColumnId, sort, limit, offset, listener);
    }

    @Override
    public void update(DbOperator dbOperator, Map map, String whereClause, String[] whereArgs, DbCallback listener) {
        dbOperator.update("BuryingPointTable", map, whereClause, whereArgs, listener);
    }

    @Override
    public void find(DbOperator dbOperator, String[] columns, String selection, String[] selectionArgs, String orderBy, DbCallback listener, boolean sync) {
        dbOperator.find( "BuryingPointTable", columns, selection, selectionArgs, orderBy, listener, sync);
    }

    @Override
    public void getCount(DbOperator dbOperator, DbCallback listener) {
        dbOperator.getCount( "BuryingPointTable", listener);
    }

}
