/*
 * Defines a Binder callback that lets one process tell another about video ad playback: progress
 * ticks, event start and end, completion and close. Stub.asInterface wraps a binder, giving back
 * the local object when it lives in the same process and otherwise a Proxy. The Proxy writes the
 * interface token and the arguments into a Parcel and sends them under a transaction code. On the
 * receiving side, Stub.onTransact checks the token, reads the arguments back in the same order,
 * calls the implementation and writes an empty exception reply. Both sides must agree on codes 1
 * to 5 and on the order of the arguments.
 */
package com.dorrarex.SDK;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEventReportCallback extends IInterface {
    /**
     * 视频播放进度回调
     */
    public void onVideoProgress(int countdown, float second) throws RemoteException;

    /**
     * 事件开始回调
     */
    public void onEventStart(String eventId) throws RemoteException;
    /**
     * 事件结束回调
     */
    public void onEventEnd(String eventId) throws RemoteException;
    /**
     * 视频播放完成回调
     */
    public void onVideoCompleted() throws RemoteException;

    /**
     * 视频关闭回调
     */
    public void onVideoClosed() throws RemoteException;
    /**
     * Implementations extend this class and supply the five callbacks. The class itself unpacks
     * incoming transactions and routes each one to the matching method.
     */
    public static abstract class Stub extends Binder implements IEventReportCallback {
        private static final String DESCRIPTOR = "com.dorrarex.SDK.IEventReportCallback";
        /**
         * Each code picks one method in onTransact and in Proxy. Changing a code on only one side
         * sends calls to the wrong method or to Binder's default handling.
         */
        static final int TRANSACTION_onVideoProgress = 1;
        static final int TRANSACTION_onEventStart = 2;
        static final int TRANSACTION_onEventEnd = 3;
        static final int TRANSACTION_onVideoCompleted = 4;
        static final int TRANSACTION_onVideoClosed = 5;
        public Stub() {
            // Registering the descriptor here is what lets queryLocalInterface in asInterface find
            // this object when caller and callee share a process. The literal must stay equal to
            // DESCRIPTOR.
            this.attachInterface(this, "com.dorrarex.SDK.IEventReportCallback");
        }

        /**
         * Returns null for a null binder. It returns the local implementation when the binder
         * belongs to this process, so no marshalling happens. For a remote binder it returns a new
         * Proxy.
         */
        public static IEventReportCallback asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface("com.dorrarex.SDK.IEventReportCallback");
            if (null != iin && iin instanceof IEventReportCallback)
                return (IEventReportCallback) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // This answers the framework's interface query with the descriptor. It skips
                    // enforceInterface because such queries carry no token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onVideoProgress: {
                    // enforceInterface throws SecurityException when the token written by the
                    // caller is not this descriptor, so a parcel meant for another interface is
                    // rejected before anything is read.
                    data.enforceInterface(DESCRIPTOR);
                    // The int is read before the float because Proxy.onVideoProgress writes
                    // countdown first and second after it. Swapping either side corrupts both
                    // values.
                    int tempCountdown = data.readInt();
                    float tempSecond = data.readFloat();
                    this.onVideoProgress(tempCountdown, tempSecond);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onEventStart: {
                    data.enforceInterface(DESCRIPTOR);
                    // The event id may come back null if the caller wrote a null string.
                    String tempEventId = data.readString();
                    this.onEventStart(tempEventId);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onEventEnd: {
                    data.enforceInterface(DESCRIPTOR);
                    String tempEventId = data.readString();
                    this.onEventEnd(tempEventId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onVideoCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onVideoCompleted();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onVideoClosed: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onVideoClosed();
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Turns each call into a synchronous transaction on the remote binder. asBinder returns
         * that remote binder rather than this object.
         */
        private static class Proxy implements IEventReportCallback {
            private IBinder remote;
            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onVideoProgress(int countdown, float second) throws RemoteException {
                // Both parcels come from the framework pool and are returned in the finally block
                // even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(countdown);
                    _data.writeFloat(second);
                    // Flag 0 makes the call blocking: the caller waits until the remote onTransact
                    // has returned and written its reply.
                    remote.transact(TRANSACTION_onVideoProgress, _data, _reply, 0);
                    // Rethrows any exception that the remote side recorded in the reply. When
                    // writeNoException was used, this returns normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onEventStart(String eventId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(eventId);
                    remote.transact(TRANSACTION_onEventStart, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onEventEnd(String eventId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(eventId);
                    remote.transact(TRANSACTION_onEventEnd, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onVideoCompleted() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onVideoCompleted, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onVideoClosed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onVideoClosed, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
    }
}
