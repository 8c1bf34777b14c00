/*
 * Stores a JSON string of splash exposure data in the SaveExpose table with an empty token, and
 * reads, updates, deletes or counts that table through DbOperator. The table is shared with
 * SaveExposeDataItem, so find, delete and getCount here act on all rows unless the caller's
 * selection or clause narrows them by token.
 */
package com.dorrarex.SDK.orm;

import com.dorrarex.SDK.DbCallback;

import java.util.HashMap;
import java.util.Map;

public class SaveSplashExposeDataItem implements IDataItem{
    String exposeitem_json = null;

    public String getExposeitem_json() {
        return exposeitem_json;
    }

    public void setExposeitemJson(String exposeitem_json) {
        this.exposeitem_json = exposeitem_json;
    }

    @Override
    public void insert(DbOperator dbOperator, DbCallback listener) {
        HashMap exposeMap = new HashMap();
        // The token column is filled with an empty string rather than left out, so these rows get
        // a non-null token value.
        exposeMap.put("token", "");
        exposeMap.put("exposeitem_json", getExposeitem_json());
        dbOperator.insert("SaveExpose", exposeMap, listener);
    }

    @Override
    public void multiInsert(DbOperator dbOperator, IDataItem[] dataItems, DbCallback listener) {

    }

    @Override
    public void delete(DbOperator dbOperator, String whereClause, String[] whereArgs, DbCallback listener) {
        dbOperator.delete("SaveExpose", whereClause, whereArgs, listener);
    }

    @Override
    public void deleteBeyondMaxCount(DbOperator dbOperator, String orderColumnName, String[] orderColumnId, String[] sort, String limit, String offset, DbCallback listener) {

    }

    @Override
    public void update(DbOperator dbOperator, Map map, String whereClause, String[] whereArgs, DbCallback listener) {
        dbOperator.update("SaveExpose", map, whereClause, whereArgs, listener);
    }

    @Override
    public void find(DbOperator dbOperator, String[] columns, String selection, String[] selectionArgs, String orderBy, DbCallback listener, boolean sync) {
        dbOperator.find("SaveExpose", columns, selection, selectionArgs, orderBy, listener, sync);
    }

    @Override
    public void getCount(DbOperator dbOperator, DbCallback listener) {
        // The count includes rows that SaveExposeDataItem wrote, not only splash rows.
        dbOperator.getCount("SaveExpose", listener);
    }
}
