/*
 * Runs SQLite reads and writes for the record classes on one shared background thread and reports
 * each outcome to a DbCallback. Each public operation captures its arguments, queues a task on the
 * static single-thread executor and returns. The task gets the database from CentrixDbHelper, runs
 * its statement and closes the database; the insert, update, delete and count tasks first ask the
 * helper to create the table when sqlite_master does not list it. Because every instance shares
 * the one executor, tasks from all DbOperators run one at a time in submission order. find can
 * wait for its task, and getDateCount runs on the caller's thread.
 */
package com.dorrarex.SDK.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dorrarex.SDK.CentrixDbHelper;
import com.dorrarex.SDK.DbCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class DbOperator {

    /**
     * Each DbOperator owns its own helper, while the executor is static and shared by all
     * instances.
     */
    private CentrixDbHelper helper = null;
    private static ExecutorService executorService = null;

    public DbOperator(Context context){
        helper = new CentrixDbHelper(context);
    }

    /**
     * Counts the rows of tableName and passes the count to listener.onResult as a boxed long, not
     * a list; a table missing from sqlite_master is handed to helper.createTable before counting.
     */
    public void getCount(final String tableName, final DbCallback listener){
        ExecutorService executor = getExecutorService();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = helper.getWritableDatabase();
                if(!isTableExist(tableName, db)){
                    helper.createTable(db, tableName);
                }
                Cursor cursor = null;
                try{
                    // The table name is concatenated into the SQL rather than bound, so it must be
                    // a plain table identifier supplied by code.
                    String sql = "select count(*) from "+tableName;
                    cursor = db.rawQuery(sql, null);
                    // 推动游标到第一条记录
                    cursor.moveToFirst();

                    /**
                     * 取得第一条记录，第一个字段的值， long getLong (int columnIndex)
                     * 根据从零开始的索引返回给定列的值
                     * columnIndex - 零开始的列索引，即要检索的列
                     * 注意：COUNT(*) 的结果从 getLong(0) 获得
                     */
                    long result = cursor.getLong(0);
                    cursor.close();
                    // The listener is called before the database is closed, still on the worker
                    // thread.
                    if(listener != null){
                        listener.onResult(result);
                    }
                    db.close();
                }catch (android.database.SQLException e){
                    if(listener != null) {
                        listener.onError(new Error("get Count failed"));
                    }
                    if(cursor != null){
                        cursor.close();
                    }
                    db.close();
                }
            }
        });
    }

    /**
     * Converts an arbitrary map into ContentValues of strings and delegates to the ContentValues
     * overload, which does the work on the executor. A null map is reported through onError at
     * once, on the caller's thread, and nothing is queued.
     */
    public void update(final String tableName, Map map, String whereColumn, String[] whereArgs, final DbCallback listener){
        if(map == null){
            if(listener != null) {
                listener.onError(new Error("map is null , update nothing"));
            }
            return ;
        }
        final Map<String, Object> valueMap = map;
        ContentValues update_value = new ContentValues();
        Set<Map.Entry<String, Object>> updateSet = valueMap.entrySet();
        Iterator<Map.Entry<String, Object>> iterator = updateSet.iterator();
        while(iterator.hasNext()){
            Map.Entry<String , Object> temp = iterator.next();
            // Entries with a null key are dropped. A null value is kept and becomes SQL NULL. Any
            // other value is stored as its toString, e.g. Integer 3 becomes "3".
            if(temp.getKey() != null){
                String value = null;
                if(temp.getValue() != null){
                    value = temp.getValue().toString();
                }
                update_value.put(temp.getKey(), value);
            }
        }
        update(tableName, update_value, whereColumn, whereArgs, listener);
    }

    /**
     * Builds a where clause that matches whereColumn against any of whereArgs and keeps only the
     * map entries whose key is an existing column of tableName. It then updates the matching rows
     * on the worker thread and gives onResult a string carrying the changed row count.
     */
    public void update(final String tableName, final ContentValues map, final String whereColumn, final String[] whereArgs, final DbCallback listener){
        ExecutorService executor = getExecutorService();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = helper.getWritableDatabase();
                if(!isTableExist(tableName, db)){
                    helper.createTable(db, tableName);
                }
                //update table ...
                String value = "";
                // For whereColumn "id" and whereArgs {"3","7"} the loop builds "id=? OR id=?", one
                // placeholder per argument so the counts match. An empty whereColumn gives a null
                // clause, which applies the update to every row.
                if(!TextUtils.isEmpty(whereColumn)){
                    if(whereArgs.length > 0){
                        for(int i=0;i<whereArgs.length;++i){
                            if (i == whereArgs.length - 1) {
                                value += whereColumn + "=?";
                            } else {
                                value += whereColumn + "=? OR ";
                            }
                        }
                    }
                }else{
                    value = null;
                }
                // An empty column array makes the query select every column, so getColumnNames
                // lists the table's whole schema, which filters the update values below.
                Cursor info = db.query(tableName, new String[]{}, null, null, null, null, null);
                String[] columns = info.getColumnNames();
                final ContentValues contentValues = new ContentValues();
                for(int i=0,n=columns.length;i<n;++i){
                    // Keys with no matching column are dropped silently, so a stale or misspelled
                    // key does not make the update fail; if none match, contentValues stays empty.
                    if(map.containsKey(columns[i])){
                        contentValues.put(columns[i], map.getAsString(columns[i]));
                    }
                }
                try{
                    int changedRows = db.update(tableName, contentValues, value, whereArgs);
                    // SQLiteDatabase.update returns the number of affected rows, so a clause that
                    // matches nothing still reaches onResult as "update success:0".
                    if(changedRows == -1){
                        if(listener != null) {
                            listener.onError(new Error("update failed:" + changedRows));
                        }
                        db.close();
                    }else{
                        if(listener != null) {
                            listener.onResult("update success:" + changedRows);
                        }
                        db.close();
                    }
                    return ;
                }catch (android.database.SQLException e){
                    if(listener != null) {
                        listener.onError(new Error("update failed"));
                    }
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    if(info != null) {
                        info.close();
                    }
                    if(db != null) {
                        db.close();
                    }
                }
            }
        });
    }

    /**
     * Deletes the rows of tableName whose whereClause column equals any of whereArgs, building
     * "col=? OR col=?" as update does. A null or empty whereClause gives no condition and deletes
     * every row, which is how deleteAll works.
     */
    public void delete(final String tableName, final String whereClause, final String[] whereArgs, final DbCallback listener) {
        ExecutorService executor = getExecutorService();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = helper.getWritableDatabase();
                if(!isTableExist(tableName, db)){
                    helper.createTable(db, tableName);
                }
                try {
                    String value = "";
                    if (!TextUtils.isEmpty(whereClause)) {
                        if (whereArgs.length > 0) {
                            for (int i = 0; i < whereArgs.length; ++i) {
                                if (i == whereArgs.length - 1) {
                                    value += whereClause + "=?";
                                } else {
                                    value += whereClause + "=? OR ";
                                }
                            }
                        }
                    } else {
                        value = null;
                    }
                    // The count of removed rows is discarded; onResult gets the same string
                    // whether zero or many rows went.
                    db.delete(tableName, value, whereArgs);
                    if(listener != null) {
                        listener.onResult("delete success:");
                    }
                } catch (Exception e) {
                    if(listener != null) {
                        listener.onError(new Error("delete failed:"+e.getMessage()));
                    }
                }
                db.close();
            }
        });
    }

    public void deleteAll(final String tableName, final DbCallback listener) {
        // The null clause and arguments take delete's no-condition path.
        delete(tableName, null, null, listener);
    }

    /**
     * Deletes the rows that an ordered subquery selects by limit and offset, e.g. to keep only the
     * first N rows of a table. orderColumnName is the column matched between the outer DELETE and
     * the subquery; orderColumnId and sort are parallel arrays of order columns and directions.
     * Unlike the other write tasks, this one does not create a missing table, so execSQL fails and
     * onError receives the message.
     */
    public void deleteBeyondMaxCount(final String tableName, final String orderColumnName, final String[] orderColumnId,
                                     final String[] sort, final String limit, final String offset, final DbCallback listener){
        ExecutorService executor = getExecutorService();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = null;
                try {
                    db = helper.getWritableDatabase();
                    final StringBuilder orderBuilder = new StringBuilder();
                    // The pairs {"time","id"} and {"DESC","ASC"} give "time DESC, id ASC". Arrays
                    // of different lengths, or a null array, end the task with onError before any
                    // SQL runs. Two empty arrays leave the order empty.
                    if(orderColumnId != null && sort != null && orderColumnId.length == sort.length) {
                        if (orderColumnId.length > 0) {
                            final int size = orderColumnId.length;
                            for (int i = 0; i < size; i++) {
                                if (i == size - 1) {
                                    orderBuilder.append(orderColumnId[i]).append(" ").append(sort[i]);
                                } else {
                                    orderBuilder.append(orderColumnId[i]).append(" ").append(sort[i]).append(", ");
                                }
                            }
                        }
                    }else{
                        if(listener != null) {
                            listener.onError(new Error("orderId and orderMode must be appear in pairs."));
                        }
                        // Returning inside the try still runs the finally block, so the database
                        // is closed on this path too.
                        return ;
                    }
                    // With tableName T, orderColumnName id, order "time DESC", limit "-1" and
                    // offset "100", this builds DELETE FROM T WHERE id IN (SELECT id FROM T ORDER
                    // BY time DESC limit -1 OFFSET 100). In SQLite that removes every row except
                    // the 100 newest.
                    final String orderString = orderBuilder.toString();
                    if(!TextUtils.isEmpty(orderString)) {
                        String execSqlStr = "DELETE FROM " + tableName
                                + " WHERE  " + orderColumnName
                                + " IN (SELECT " + orderColumnName
                                + " FROM " + tableName
                                + " ORDER BY " + orderString
                                + " limit " + limit + " OFFSET " + offset + ") ";
                        // Limit, offset and all names are concatenated into the statement, not
                        // bound, so they must be SQL fragments produced by code.
                        db.execSQL(execSqlStr);
                    }else{
                        String execSqlStr = "DELETE FROM " + tableName
                                + " WHERE  " + orderColumnName
                                + " IN (SELECT " + orderColumnName
                                + " FROM " + tableName
                                + " limit " + limit + " OFFSET " + offset + ") ";
                        db.execSQL(execSqlStr);
                    }
                    if(listener != null) {
                        listener.onResult("delete success");
                    }
                } catch (Exception e) {
                    if(listener != null) {
                        listener.onError(new Error(e.getMessage()));
                    }
                }finally {
                    if(db != null) {
                        db.close();
                    }
                }
            }
        });
    }

    /**
     * Copies the map into ContentValues on the worker thread, not at call time, so the caller must
     * not change the map until the task has run. It then writes the row with replace inside a
     * transaction and reports the new row id through onResult.
     */
    public void insert (final String tableName, final HashMap map, final DbCallback listener){
        ExecutorService executor = getExecutorService();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                Set<Map.Entry> entrySet = map.entrySet();
                Iterator<Map.Entry> iterator = entrySet.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> temp = iterator.next();
                    if (temp.getKey() != null) {
                        String value = null;
                        if (temp.getValue() != null) {
                            value = temp.getValue().toString();
                        }
                        values.put(temp.getKey(), value);
                    }
                }
                //打开数据库
                SQLiteDatabase db = helper.getWritableDatabase();
                if(!isTableExist(tableName, db)){
                    helper.createTable(db, tableName);
                }
                db.beginTransaction();
                try{
                    // replace removes any row that conflicts on a unique or primary key and
                    // inserts the new one, so inserting the same key again overwrites the old row;
                    // -1 means the row was not written.
                    long id = db.replace(tableName, null, values);
                    // replace reports a failed row by returning -1 rather than throwing, so the
                    // transaction is committed in both cases.
                    db.setTransactionSuccessful();
                    if(id != -1){
                        if(listener != null) {
                            listener.onResult("insert success,row id is "+id);
                        }
                    }else{
                        if(listener != null) {
                            listener.onError(new Error("insert failed,return -1"));
                        }
                    }
                }catch (SQLException e){
                    if(listener != null) {
                        listener.onError(new Error("Error inserting "+e.getMessage()));
                    }
                }finally {
                    db.endTransaction();
                    //关闭数据库
                    db.close();
                }
            }
        });
    }

    /**
     * Writes each map in list as one row with replace inside a single transaction, so the batch is
     * committed once at the end. A SQLException stops the loop and, because
     * setTransactionSuccessful is then never reached, endTransaction rolls back every row of the
     * batch.
     */
    public void multiInsert(final String tableName, final ArrayList<HashMap> list, final DbCallback listener){
        ExecutorService executor = getExecutorService();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                //打开数据库
                SQLiteDatabase db = helper.getWritableDatabase();
                if(!isTableExist(tableName, db)){
                    helper.createTable(db, tableName);
                }

                // The sentinel stays -1111 unless some replace returns -1. It only chooses between
                // onError and onResult; rows that were written are still committed.
                long id = -1111;
                try{
                    db.beginTransaction();
                    // An empty list commits an empty transaction and reports onResult.
                    for(HashMap map : list) {
                        ContentValues values = new ContentValues();
                        Set<Map.Entry> entrySet = map.entrySet();
                        Iterator<Map.Entry> iterator = entrySet.iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Object> temp = iterator.next();
                            if (temp.getKey() != null) {
                                String value = null;
                                if (temp.getValue() != null) {
                                    value = temp.getValue().toString();
                                }
                                values.put(temp.getKey(), value);
                            }
                        }
                        // any failed row marks the whole batch as failed
                        if(db.replace(tableName, null, values) == -1){
                            id = -1;
                        }
                    }
                    db.setTransactionSuccessful();
                    if(listener != null) {
                        if(id == -1) {
                            listener.onError(new Error("insert success"));
                        }else{
                            listener.onResult("insert success");
                        }
                    }
                }catch (SQLException e){
                    if(listener != null) {
                        listener.onError(new Error("Error inserting "+e.getMessage()));
                    }
                }finally {
                    db.endTransaction();
                    //关闭数据库
                    db.close();
                }
            }
        });
    }

    /**
     * Queries tableName and hands the listener a List of row maps. With sync true the calling
     * thread waits on a FutureTask until the task has run and the listener has been called; with
     * sync false the call returns at once. The method is synchronized on this DbOperator, so a
     * sync find also holds back other find calls on the same instance until it finishes.
     */
    public synchronized void find(final String tableName, final String[] columns, final String selection, final String[] selectionArgs, final String orderBy, final DbCallback listener, boolean sync){
        if(sync) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    SQLiteDatabase db = null;
                    Cursor cursor = null;
                    try {
                        db = helper.getWritableDatabase();
                        if (!db.isOpen()) {
                            helper.onOpen(db);
                        }
                        // selectionArgs are bound by SQLite into selection, unlike the clauses
                        // built elsewhere in this class; orderBy is used as given.
                        cursor = db.query(tableName, columns, selection, selectionArgs, null, null, orderBy);
                        List<Map> list = cursorToList(cursor);
                        if (listener != null) {
                            listener.onResult(list);
                        }
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.onError(new Error(e.getMessage()));
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (db != null) {
                            db.close();
                        }
                    }
                }
            };
            // Wrapping the runnable lets get() block until it completes; the null is the value
            // that get returns.
            final FutureTask<Object> futureTask = new FutureTask<Object>(runnable, null);
            getExecutorService().execute(futureTask);
            try {
                // Errors inside the query are already sent to onError by the runnable, so get
                // normally returns without throwing. An interrupt ends the wait but not the queued
                // task, which still runs and calls the listener later.
                futureTask.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }else {
            // Runs the same query as the sync branch, but nothing waits, so the listener runs
            // later on the worker thread.
            getExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    SQLiteDatabase db = null;
                    Cursor cursor = null;
                    try {
                        db = helper.getWritableDatabase();
                        if (!db.isOpen()) {
                            helper.onOpen(db);
                        }
                        cursor = db.query(tableName, columns, selection, selectionArgs, null, null, orderBy);
                        List<Map> list = cursorToList(cursor);
                        if (listener != null) {
                            listener.onResult(list);
                        }
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.onError(new Error(e.getMessage()));
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (db != null) {
                            db.close();
                        }
                    }
                }
            });
        }
    }

    /**
     * Turns each remaining cursor row into a map from column name to value, typed by SQLite's
     * storage class: INTEGER becomes Long, FLOAT becomes Double, TEXT becomes String and BLOB
     * becomes byte[]. NULL columns fall to default and are left out of the map, so a missing key
     * means NULL.
     */
    List<Map> cursorToList(Cursor cursor){
        List<Map> list = new ArrayList<>();
        // From the starting position before the first row, moveToNext visits each row once; an
        // empty result yields an empty list, not null.
        while (cursor.moveToNext()) {
            String[] names = cursor.getColumnNames();
            Map<String,Object> map = new HashMap<>();
            for(int i =0;i<names.length;++i){
                switch(cursor.getType(cursor.getColumnIndex(names[i]))){
                    case Cursor.FIELD_TYPE_INTEGER:{
                        long value = cursor.getLong(cursor.getColumnIndex(names[i]));
                        map.put(names[i], value);
                        break;
                    }
                    case Cursor.FIELD_TYPE_FLOAT:{
                        double value = cursor.getDouble(cursor.getColumnIndex(names[i]));
                        map.put(names[i], value);
                        break;
                    }
                    case Cursor.FIELD_TYPE_STRING:{
                        String value = cursor.getString(cursor.getColumnIndex(names[i]));
                        map.put(names[i], value);
                        break;
                    }
                    case Cursor.FIELD_TYPE_BLOB:{
                        byte[] blob = cursor.getBlob(cursor.getColumnIndex(names[i]));
                        map.put(names[i], blob);
                        break;
                    }
                    default:
                        break;
                }
            }
            list.add(map);
        }
        return list;
    }

    /**
     * The executor is created once, on first use by any thread, and never shut down, so its one
     * worker thread stays for the rest of the process.
     */
    private static synchronized ExecutorService getExecutorService(){
        if(executorService == null){
            executorService = Executors.newSingleThreadExecutor();
        }
        return executorService;
    }

    /**
     * Runs on the caller's thread, not the executor. It reports the row count of tableName as an
     * int, taken from the cursor of a full-table query. A missing table is not created here, so
     * the query throws and onError receives the message.
     */
    public void getDateCount(String tableName, DbCallback listener){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = helper.getWritableDatabase();
            // Its own reference, so the close below leaves the database open for a queued task.
            db.acquireReference();
            int row = 0;
            if (db != null) {
                cursor = db.query(tableName, null, null,
                        null, null, null, null);
                row = cursor.getCount();
            }
            if(listener != null) {
                listener.onResult(row);
            }
        } catch (Exception e) {
            if(listener != null) {
                listener.onError(new Error(e.getMessage()));
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
            if(db != null) {
                db.close();
            }
        }
    }

    /**
     * Asks sqlite_master how many tables carry tableName, with the name bound as a parameter. The
     * single count column ends up in result, and any count above 0 returns true.
     */
    private boolean isTableExist(String tableName, SQLiteDatabase db)
    {
        String mysql="SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?" ;
        int result = 0 ;
        // String.valueOf turns a null tableName into the text "null", which is then looked up as a
        // table name.
        Cursor cursor = db.rawQuery(mysql, new String[]{String.valueOf(tableName)});
        if(cursor !=null){
            String[] columns = cursor.getColumnNames();
            while(cursor.moveToNext()){
                for(int i =0;i<columns.length;++i){
                    int index = cursor.getColumnIndex(columns[i]);
                    result = cursor.getInt(index);
                }
            }
            if(result>0){
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

}
