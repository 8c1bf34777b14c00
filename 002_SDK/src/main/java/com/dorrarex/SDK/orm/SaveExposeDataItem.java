package com.dorrarex.SDK.orm;

import com.dorrarex.SDK.DbCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * A row of "SaveExpose" holding a token and the item in exposeitem_json. SaveSplashExposeDataItem
 * writes to the same table, so find, delete, update and getCount here act on both kinds of row.
 */
public class SaveExposeDataItem implements IDataItem{
    String token = null;
    String exposeitem_json = null;

    public String getExposeitem_json() {
        return exposeitem_json;
    }

    public void setExposeitemJson(String exposeitem_json) {
        this.exposeitem_json = exposeitem_json;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public void insert(DbOperator dbOperator, DbCallback lisenter) {
        // Keys must match the SaveExpose column names. A null token or json is written as NULL.
        HashMap trackingTableMap = new HashMap();
        trackingTableMap.put("token", getToken());
        trackingTableMap.put("exposeitem_json", getExposeitem_json());
        dbOperator.insert("SaveExpose", trackingTableMap, lisenter);
    }

    @Override
    public void multiInsert(DbOperator dbOperator, IDataItem[] dataItems, DbCallback lisenter) {

    }

    @Override
    public void delete(DbOperator dbOperator, String whereClaus, String[] whereArgs, DbCallback lisenter) {
        dbOperator.delete("SaveExpose", whereClaus, whereArgs, lisenter);
    }

    /**
     * This is a no-op and never calls the listener; only delete can trim this table.
     */
    @Override
    public void deleteBeyondMaxCount(DbOperator dbOperator, String orderColumnName, String[] orderColumnId, String[] sort, String limit, String offset, DbCallback lisenter) {

    }

    @Override
    public void update(DbOperator dbOperator, Map map, String whereClaus, String[] whereArgs, DbCallback lisenter) {
        dbOperator.update("SaveExpose", map, whereClaus, whereArgs, lisenter);
    }

    @Override
    public void find(DbOperator dbOperator, String[] columns, String selection, String[] selectionArgs, String order_dsc, DbCallback lisenter, boolean sync) {
        dbOperator.find("SaveExpose", columns, selection, selectionArgs, order_dsc, lisenter, sync);
    }

    @Override
    public void getCount(DbOperator dbOperator, DbCallback lisenter) {
        dbOperator.getCount("SaveExpose", lisenter);
    }
}
