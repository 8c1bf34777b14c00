/*
 * Defines a Binder interface for reporting numeric values, maps and named events across processes,
 * and for registering a report callback. Stub is the service side: onTransact checks the interface
 * token, reads arguments in the order the matching Proxy method wrote them, calls the abstract
 * method and writes an empty exception header. Proxy is the client side: each method writes the
 * token and arguments, makes a blocking transact with flags 0, and rethrows any exception the
 * other side reported. asInterface picks between the local object and a Proxy.
 */
package com.dorrarex.SDK;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IEventReport extends IInterface
{
    /**
     * 上报数值
     * @param eventCode 上报消息CODE
     * @param fValue 数值
     */
    void reportValue(int eventCode,float fValue)throws RemoteException;
    /**
     * 上报map数据
     * @param eventCode 上报消息CODE
     * @param muckData 对象
     */
    void reportMap(int eventCode,Map muckData)throws RemoteException;
    /**
     * 上报数值，带回调
     * @param eventCode 上报消息CODE
     * @param fValue 数值
     * @param callback 上报回调
     */
    void reportValueWithCallback(int eventCode,float fValue,IEventReportCallback callback) throws RemoteException;

    /**
     * 自定义事件上报
     * @param eventName 上报事件
     */
    void reportEvent(String eventName) throws RemoteException;

    void registerCallback(IEventReportCallback callback) throws RemoteException;


    abstract class Stub extends Binder implements IEventReport {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface, so
         * both processes must use the same string.
         */
        private static final String DESCRIPTOR = "com.dorrarex.SDK.IEventReport";
        /**
         * Each code must be the same in onTransact and Proxy. Changing or reordering them breaks
         * calls between builds that disagree.
         */
        static final int CODE_REPORT_VALUE = IBinder.FIRST_CALL_TRANSACTION;
        static final int CODE_REPORT_MAP = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int CODE_REPORT_VALUE_CALLBACK = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int CODE_REPORT_EVENT = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int CODE_REGISTER_CALLBACK = IBinder.FIRST_CALL_TRANSACTION + 4;
        public Stub(){
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it to
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Returns null for a null binder. It returns the local object when the binder lives in
         * this process, so calls skip parceling. Otherwise it wraps the binder in a Proxy.
         */
        public static IEventReport asInterface(IBinder obj){
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IEventReport))) {
                return ((IEventReport) iin);
            }
            return new IEventReport.Stub.Proxy(obj);
        }
        public IBinder asBinder() {
            return this;
        }
        @Override
        public boolean onTransact(int code,Parcel data,Parcel reply,int flags) throws RemoteException {
            switch (code)
            {
                // Answers a descriptor query without checking the token.
                case IBinder.INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case CODE_REPORT_VALUE:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _eventcode = data.readInt();
                    float _value = data.readFloat();
                    this.reportValue(_eventcode,_value);
                    reply.writeNoException();
                    return true;
                }
                case CODE_REPORT_MAP:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _eventcode = data.readInt();
                    // Reads the map written by Proxy.writeMap with this class's loader, so its
                    // values must be types that loader can unparcel.
                    Map _reserved = data.readHashMap(this.getClass().getClassLoader());
                    this.reportMap(_eventcode,_reserved);
                    reply.writeNoException();
                    return true;
                }
                case CODE_REPORT_VALUE_CALLBACK:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _eventcode = data.readInt();
                    float _value = data.readFloat();
                    // The callback arrives as a raw binder and is wrapped through
                    // IEventReportCallback.Stub.asInterface before use.
                    IEventReportCallback _callback = IEventReportCallback.Stub.asInterface(data.readStrongBinder());
                    this.reportValueWithCallback(_eventcode,_value,_callback);
                    reply.writeNoException();
                    return true;
                }
                case CODE_REPORT_EVENT:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _eventId = data.readString();
                    this.reportEvent(_eventId);
                    reply.writeNoException();
                    return true;
                }
                case CODE_REGISTER_CALLBACK:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IEventReportCallback _callback = IEventReportCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_callback);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed above fall back to Binder's default handling.
            return super.onTransact(code,data,reply,flags);
        }
        private static class Proxy implements IEventReport {
            private IBinder remote;
            Proxy(IBinder remote){
                this.remote = remote;
            }
            public IBinder asBinder() {
                return this.remote;
            }
            @Override
            public void reportValue(int eventCode, float fValue) throws RemoteException {
                // Parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(eventCode);
                    data.writeFloat(fValue);
                    this.remote.transact(CODE_REPORT_VALUE,data,reply,0);
                    // Rethrows an exception the Stub side reported in place of writeNoException.
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public void reportMap(int eventCode, Map muckData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(eventCode);
                    // writeMap accepts only keys and values that Parcel can write; any other type
                    // fails here, on the calling side.
                    data.writeMap(muckData);
                    this.remote.transact(CODE_REPORT_MAP,data,reply,0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public void reportValueWithCallback(int eventCode, float fValue, IEventReportCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(eventCode);
                    data.writeFloat(fValue);
                    // A null callback is sent as a null binder.
                    data.writeStrongBinder((callback!=null)?callback.asBinder():null);
                    this.remote.transact(CODE_REPORT_VALUE_CALLBACK,data,reply,0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public void reportEvent(String eventName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(eventName);
                    this.remote.transact(CODE_REPORT_EVENT,data,reply,0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public void registerCallback(IEventReportCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, as in reportValueWithCallback.
                    data.writeStrongBinder((callback!=null)?callback.asBinder():null);
                    this.remote.transact(CODE_REGISTER_CALLBACK,data,reply,0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
