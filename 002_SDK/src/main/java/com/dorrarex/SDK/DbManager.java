/*
 * Routes database work from SDK callers to data-item classes, sharing one DbOperator. insert calls
 * the item's own insert directly. Every other operation creates a fresh instance of the given
 * table class through its public no-argument constructor. It then looks up a method of fixed name
 * and exact parameter list declared on that class and invokes it with the DbOperator and the
 * caller's arguments. Results reach callers only through what the table class does with the
 * DbCallback, while reflection failures go to onError through notifyError. buildOrderClause is a
 * separate static helper that joins column names and sort flags into order-by text.
 */
package com.dorrarex.SDK;

import android.content.Context;

import com.dorrarex.SDK.orm.DbOperator;
import com.dorrarex.SDK.orm.IDataItem;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * 数据库管理类，对数据库所有操作都通过此类进行管理
 */
public class DbManager {

    /**
     * 单例模式
     */
    private static DbManager instance;

    /**
     * 数据库操作类
     */
    private DbOperator dbOperator;

    /**
     * Lazily builds the single instance. Only the Context from the first call creates the
     * DbOperator; contexts passed on later calls are ignored.
     */
    public static DbManager getInstance(Context context) {
        if (instance == null) {
            instance = new DbManager(context);
        }
        return instance;
    }

    private DbManager(Context context) {
        dbOperator = new DbOperator(context);
    }

    /**
     * An operation that could not be run, or that threw, still ends in the callback's onError.
     */
    private static void notifyError(DbCallback callback, Exception e) {
        e.printStackTrace();
        if (callback != null) {
            // The Error carries e.toString(). For an InvocationTargetException that is the
            // wrapper's own text, not that of the cause thrown inside the invoked method.
            callback.onError(new Error(e.toString()));
        }
    }

    /**
     * 插入数据到数据库中
     * @param dataItem      要插入的数据对象
     * @param callback      插入结果的回调接口
     */
    public void insert(IDataItem dataItem, DbCallback callback) {
        // No reflection is used here, so a null dataItem throws NullPointerException to the caller
        // instead of reaching the callback.
        dataItem.insert(this.dbOperator, callback);
    }

    /**
     * 插入多个数据到数据库中
     * @param dataItem      要插入的数据对象的类型
     * @param dataItems     要插入的数据对象列表
     * @param callback      插入结果的回调接口
     */
    public void multiInsert(Class<?> dataItem, List<IDataItem> dataItems, DbCallback callback) {
        // The item class must declare itself, not inherit, an accessible multiInsert(DbOperator,
        // IDataItem[], DbCallback) and have a public no-argument constructor. The new instance
        // serves only as the receiver of that call.
        try {
            Constructor<?> constructor = dataItem.getConstructor();
            Object instance = constructor.newInstance();
            Class[] parameterTypes = new Class[] { DbOperator.class, IDataItem[].class, DbCallback.class };
            Method method = dataItem.getDeclaredMethod("multiInsert", parameterTypes);
            // The list is copied into an array in iteration order because the target method takes
            // IDataItem[]. An empty list passes an empty array.
            IDataItem[] addList = new IDataItem[dataItems.size()];
            int num = 0;
            for(IDataItem item : dataItems) {
                addList[num] = item;
                num++;
            }
            method.invoke(instance, dbOperator, addList, callback);
        } catch (NoSuchMethodException e) {
            notifyError(callback, e);
        } catch (IllegalAccessException e) {
            notifyError(callback, e);
        } catch (InstantiationException e) {
            notifyError(callback, e);
        } catch (InvocationTargetException e) {
            notifyError(callback, e);
        } catch (Exception e){
            // Only multiInsert also catches every other exception, such as NullPointerException
            // from a null list. The other operations let those exceptions reach the caller.
            notifyError(callback, e);
        }
    }

    /**
     * 删除符合条件的数据
     */
    public void delete(Class<?> table, String where, String[] whereArgs, DbCallback callback) {
        // Only the four reflection exceptions are caught. An exception thrown inside the table
        // class's delete arrives wrapped in InvocationTargetException, while a null table throws
        // NullPointerException to the caller.
        try {
            Constructor<?> constructor = table.getConstructor();
            Object instance = constructor.newInstance();
            Class[] parameterTypes = new Class[] { DbOperator.class, String.class, String[].class, DbCallback.class };
            Method method = table.getDeclaredMethod("delete", parameterTypes);
            method.invoke(instance, dbOperator, where, whereArgs, callback);
        } catch (NoSuchMethodException e) {
            notifyError(callback, e);
        } catch (IllegalAccessException e) {
            notifyError(callback, e);
        } catch (InstantiationException e) {
            notifyError(callback, e);
        } catch (InvocationTargetException e) {
            notifyError(callback, e);
        }
    }

    /**
     * 删除表中所有的数据
     */
    public void deleteAll(Class<?> table, DbCallback callback) {
        // Passes null for both where and whereArgs. The table class's delete decides what that
        // removes.
        delete(table, null, null, callback);
    }

    /**
     * 更新符合条件的数据对象
     */
    public void update(Class<?> table, Map kvs, String where, String[] whereArgs, DbCallback callback) {
        try {
            Constructor<?> constructor = table.getConstructor();
            Object instance = constructor.newInstance();
            Class[] parameterTypes = new Class[] { DbOperator.class, Map.class, String.class, String[].class, DbCallback.class };
            Method method = table.getDeclaredMethod("update", parameterTypes);
            method.invoke(instance, dbOperator, kvs, where, whereArgs, callback);
        } catch (NoSuchMethodException e) {
            notifyError(callback, e);
        } catch (IllegalAccessException e) {
            notifyError(callback, e);
        } catch (InstantiationException e) {
            notifyError(callback, e);
        } catch (InvocationTargetException e) {
            notifyError(callback, e);
        }
    }

    /**
     * 查询相应数据对象的相关参数结果
     */
    public void find(Class<?> table, String[] field, String selection, String[] selectionArgs, String orderBy, DbCallback callback, boolean sync) {
        // The sync flag is forwarded unchanged. Whether the callback runs before find returns
        // depends on the table class's find.
        try {
            Constructor<?> constructor = table.getConstructor();
            Object instance = constructor.newInstance();
            Class[] parameterTypes = new Class[] { DbOperator.class, String[].class, String.class, String[].class, String.class, DbCallback.class, boolean.class };
            Method method = table.getDeclaredMethod("find", parameterTypes);
            method.invoke(instance, dbOperator, field, selection, selectionArgs, orderBy, callback, sync);
        } catch (NoSuchMethodException e) {
            notifyError(callback, e);
        } catch (IllegalAccessException e) {
            notifyError(callback, e);
        } catch (InstantiationException e) {
            notifyError(callback, e);
        } catch (InvocationTargetException e) {
            notifyError(callback, e);
        }
    }

    /**
     * 查询表中所有数据
     */
    public void findAll(Class<?> table, DbCallback callback, boolean sync) {
        try {
            Constructor<?> constructor = table.getConstructor();
            Object instance = constructor.newInstance();
            Class[] parameterTypes = new Class[] { DbOperator.class, String[].class, String.class, String[].class, String.class, DbCallback.class, boolean.class };
            // Uses the same find method as find, passing null for field, selection, selectionArgs
            // and orderBy.
            Method method = table.getDeclaredMethod("find", parameterTypes);
            method.invoke(instance, dbOperator, null, null, null, null, callback, sync);
        } catch (NoSuchMethodException e) {
            notifyError(callback, e);
        } catch (IllegalAccessException e) {
            notifyError(callback, e);
        } catch (InstantiationException e) {
            notifyError(callback, e);
        } catch (InvocationTargetException e) {
            notifyError(callback, e);
        }
    }

    /**
     * 查询相应数据对象的特定字段内容
     */
    public void findByField(Class<?> table, String field, String value, DbCallback callback, boolean sync) {
        try {
            Constructor<?> constructor = table.getConstructor();
            Object instance = constructor.newInstance();
            Class[] parameterTypes = new Class[] { DbOperator.class, String[].class, String.class, String[].class, String.class, DbCallback.class, boolean.class };
            Method method = table.getDeclaredMethod("find", parameterTypes);
            // For field "campaignID" and value "42", the call gets selection "campaignID=?" with
            // selectionArgs {"42"}. A null value passes null selectionArgs while the placeholder
            // stays in the selection.
            method.invoke(instance, dbOperator, null, field + "=?", value == null ? null : new String[]{value}, null, callback, sync);
        } catch (NoSuchMethodException e) {
            notifyError(callback, e);
        } catch (IllegalAccessException e) {
            notifyError(callback, e);
        } catch (InstantiationException e) {
            notifyError(callback, e);
        } catch (InvocationTargetException e) {
            notifyError(callback, e);
        }
    }

    /**
     * 获取相应数据对象的内容总数
     */
    public void getCount(Class<?> table, DbCallback callback) {
        try {
            Constructor<?> constructor = table.getConstructor();
            Object instance = constructor.newInstance();
            Class[] parameterTypes = new Class[] { DbOperator.class, DbCallback.class };
            Method method = table.getDeclaredMethod("getCount", parameterTypes);
            // The count arrives only through the callback, since invoke's return value is
            // discarded here, as it is in every reflective operation.
            method.invoke(instance, dbOperator, callback);
        } catch (NoSuchMethodException e) {
            notifyError(callback, e);
        } catch (IllegalAccessException e) {
            notifyError(callback, e);
        } catch (InstantiationException e) {
            notifyError(callback, e);
        } catch (InvocationTargetException e) {
            notifyError(callback, e);
        }
    }

    /**
     * 当内容超过相应数据对象的最大数目时，删除超过的内容
     */
    public void deleteBeyondMaxCount(Class<?> table, String orderColumnName, String[] orderColumnId, String[] sort, String limit, String offset, DbCallback callback) {
        try {
            Constructor<?> constructor = table.getConstructor();
            Object instance = constructor.newInstance();
            Class[] parameterTypes = new Class[] { DbOperator.class, String.class, String[].class, String[].class, String.class, String.class, DbCallback.class };
            Method method = table.getDeclaredMethod("deleteBeyondMaxCount", parameterTypes);
            // The table class's method must take exactly (DbOperator, String, String[], String[],
            // String, String, DbCallback). The arguments are passed in that order.
            method.invoke(instance, dbOperator, orderColumnName, orderColumnId, sort, limit, offset, callback);
        } catch (NoSuchMethodException e) {
            notifyError(callback, e);
        } catch (IllegalAccessException e) {
            notifyError(callback, e);
        } catch (InstantiationException e) {
            notifyError(callback, e);
        } catch (InvocationTargetException e) {
            notifyError(callback, e);
        }
    }

    /**
     * 构建排序语句
     */
    public static String buildOrderClause(String[] columns, String[] flags) {

        String orderClause = null;
        StringBuilder sb = new StringBuilder("");
        // Example with flags: columns {"a","b","c"} and flags {"desc","asc"} give "a desc, b, c
        // asc". Columns {"a","b"} with the same flags give "a desc, b asc".
        if (flags != null && flags.length > 0){
            // Flags with no columns return an empty string, whereas the no-flag branch returns
            // null for the same case.
            if (columns == null || columns.length <= 0){
                return "";
            }
            int titleColumnLength = columns.length;
            int flagsLength = flags.length;
            for (int i = 0; i < titleColumnLength; i ++ ){
                // The last column always takes the last flag, so a single flag with several
                // columns applies only to the last column.
                if (i == titleColumnLength - 1){
                    sb.append(columns[i].toString());
                    sb.append(" ").append(flags[flagsLength - 1]);
                }else{
                    sb.append(columns[i].toString());
                    // A column before the last takes flags[i] only while i <= flags.length - 2.
                    // With two flags, only index 0 qualifies.
                    if (i <= flagsLength - 2){
                        sb.append(" ").append(flags[i]);
                    }
                    sb.append(", ");
                }
            }
            return sb.toString();
        }else{
            if (columns == null || columns.length <= 0){
                return orderClause;
            }
            int titleColumnLength = columns.length;
            for (int i = 0; i < titleColumnLength; i ++ ){
                if (i == titleColumnLength - 1){
                    sb.append(columns[i].toString());
                }else{
                    sb.append(columns[i].toString());
                    sb.append(", ");
                }
            }
            // Without flags, one "asc" follows the whole list, so {"a","b"} gives "a, b asc".
            sb.append(" ").append("asc");
            return sb.toString();
        }
    }
}
