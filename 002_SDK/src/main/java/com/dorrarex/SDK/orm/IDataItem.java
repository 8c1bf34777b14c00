/*
 * Defines the operations a record type offers; each takes the DbOperator that does the work and a
 * DbCallback for the outcome. The implementations here supply only their table name and column map
 * to DbOperator, which queues the work on its worker thread. Callers therefore learn results
 * through the callback; find with sync true also waits for it.
 */
package com.dorrarex.SDK.orm;

import com.dorrarex.SDK.DbCallback;

import java.util.Map;

public interface IDataItem {
    public void insert(DbOperator dbOperator, DbCallback listener);
    public void multiInsert(DbOperator dbOperator, IDataItem[] dataItems, DbCallback listener);
    public void delete(DbOperator dbOperator, String whereClause, String[] whereArgs, DbCallback listener);
    public void deleteBeyondMaxCount(DbOperator dbOperator, String orderColumnName, String[] orderColumnId, String[] sort, String limit, String offset, DbCallback listener);
    public void update(DbOperator dbOperator, Map map, String whereClause, String[] whereArgs, DbCallback listener);
    public void find(DbOperator dbOperator, String[] columns, String selection, String[] selectionArgs, String orderBy, DbCallback listener, boolean sync);
    public void getCount(DbOperator dbOperator, DbCallback listener);
}
