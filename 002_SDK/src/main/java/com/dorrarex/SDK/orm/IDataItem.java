package com.dorrarex.SDK.orm;

import com.dorrarex.SDK.DbCallback;

import java.util.Map;

/**
 * Each implementation passes its own table name to the matching DbOperator call. Results come only
 * through the listener, usually on the executor's worker thread.
 */
public interface IDataItem {
    public void insert(DbOperator dbOperator, DbCallback lisenter);
    public void multiInsert(DbOperator dbOperator, IDataItem[] dataItems, DbCallback lisenter);
    public void delete(DbOperator dbOperator, String whereClaus, String[] whereArgs, DbCallback lisenter);
    public void deleteBeyondMaxCount(DbOperator dbOperator, String orderColumnName, String[] orderColumnId, String[] sort, String limit, String offset, DbCallback lisenter);
    public void update(DbOperator dbOperator, Map map, String whereClaus, String[] whereArgs, DbCallback lisenter);
    public void find(DbOperator dbOperator, String[] columns, String selection, String[] selectionArgs, String order_dsc, DbCallback lisenter, boolean sync);
    public void getCount(DbOperator dbOperator, DbCallback lisenter);
}
