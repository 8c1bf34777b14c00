/*
 * Reads rows of the ADFileTable table through a DbOperator. find is the one method here that
 * reaches the database, and it passes every argument through unchanged. Its listener receives the
 * rows after the query returns when sync is true, or later on the operator's worker thread when it
 * is false.
 */
package com.dorrarex.SDK.orm;

import com.dorrarex.SDK.DbCallback;

import java.util.Map;

public class ADFileDataItem implements IDataItem {

    @Override
    public void insert(DbOperator dbOperator, DbCallback listener) {

    }

    @Override
    public void multiInsert(DbOperator dbOperator, IDataItem[] dataItems, DbCallback listener) {

    }

    @Override
    public void delete(DbOperator dbOperator, String whereClause, String[] whereArgs, DbCallback listener) {

    }

    @Override
    public void deleteBeyondMaxCount(DbOperator dbOperator, String orderColumnName, String[] orderColumnId, String[] sort, String limit, String offset, DbCallback listener) {

    }

    @Override
    public void update(DbOperator dbOperator, Map map, String whereClause, String[] whereArgs, DbCallback listener) {

    }

    @Override
    public void find(DbOperator dbOperator, String[] columns, String selection, String[] selectionArgs, String orderBy, DbCallback listener, boolean sync) {
        // The table name is fixed here, so callers supply only the query parts; with sync true
        // this call blocks until the listener has received the list of row maps.
        dbOperator.find("ADFileTable", columns, selection, selectionArgs, orderBy, listener, sync);
    }

    @Override
    public void getCount(DbOperator dbOperator, DbCallback listener) {

    }
}
