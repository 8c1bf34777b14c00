package com.dorrarex.SDK.orm;

import com.dorrarex.SDK.DbCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no token field of its own. It shares the "SaveExpose" table with SaveExposeDataItem, so its
 * find, delete, update and getCount cover every row in that table, not only the ones it inserted.
 */
public class SaveSplashExposeDataItem implements IDataItem{
    String exposeitem_json = null;

    public String getExposeitem_json() {
        return exposeitem_json;
    }

    public void setExposeitemJson(String exposeitem_json) {
        this.exposeitem_json = exposeitem_json;
    }

    @Override
    public void insert(DbOperator dbOperator, DbCallback lisenter) {
        HashMap trackingTableMap = new HashMap();
        // The token column is written as an empty string rather than NULL.
        trackingTableMap.put("token", "");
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
     * This is a no-op and never calls the listener.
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
