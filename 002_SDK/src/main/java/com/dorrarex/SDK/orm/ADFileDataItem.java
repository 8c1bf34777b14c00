package com.dorrarex.SDK.orm;

import com.dorrarex.SDK.DbCallback;

import java.util.Map;

/**
 * Only find reaches the database, against "ADFileTable". Every other operation is a no-op and
 * never calls the listener, so callers waiting on a callback from them get none.
 */
public class ADFileDataItem implements IDataItem {

    @Override
    public void insert(DbOperator dbOperator, DbCallback lisenter) {

    }

    @Override
    public void multiInsert(DbOperator dbOperator, IDataItem[] dataItems, DbCallback lisenter) {

    }

    @Override
    public void delete(DbOperator dbOperator, String whereClaus, String[] whereArgs, DbCallback lisenter) {

    }

    @Override
    public void deleteBeyondMaxCount(DbOperator dbOperator, String orderColumnName, String[] orderColumnId, String[] sort, String limit, String offset, DbCallback lisenter) {

    }

    @Override
    public void update(DbOperator dbOperator, Map map, String whereClaus, String[] whereArgs, DbCallback lisenter) {

    }

    @Override
    public void find(DbOperator dbOperator, String[] columns, String selection, String[] selectionArgs, String order_dsc, DbCallback lisenter, boolean sync) {
        // The table name is fixed here; callers choose only the columns, filter and ordering.
        dbOperator.find("ADFileTable", columns, selection, selectionArgs, order_dsc, lisenter, sync);
    }

    @Override
    public void getCount(DbOperator dbOperator, DbCallback lisenter) {

    }
}
