/*
 * Pairs a token with a JSON string of exposure data and stores, reads, updates, deletes or counts
 * them as rows of the SaveExpose table through DbOperator. insert builds its column map from the
 * two fields at call time; the other operations take their clauses from the caller and add only
 * the table name. SaveSplashExposeDataItem writes to the same table, so find, delete and getCount
 * here also cover its rows, which carry an empty token.
 */
package com.dorrarex.SDK.orm;

import com.dorrarex.SDK.DbCallback;

import java.util.HashMap;
import java.util.Map;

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
    public void insert(DbOperator dbOperator, DbCallback listener) {
        // The keys must match SaveExpose column names, since DbOperator passes them to replace
        // unchanged; a null field is stored as SQL NULL.
        HashMap exposeMap = new HashMap();
        exposeMap.put("token", getToken());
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
        // The count covers every row in SaveExpose, including rows written by
        // SaveSplashExposeDataItem.
        dbOperator.getCount("SaveExpose", listener);
    }
}
