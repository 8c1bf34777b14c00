/*
 * Bound Android service that exposes the SDK's event reporting to other processes through the
 * IEventReport binder stub. Each binder method turns its arguments into a call on
 * Dorrarex.sharedInstance(). Ad event codes are mapped with AdEventType.fromCode, query strings
 * are parsed before going to notifyShareSuccess, and typed maps go to cLLogEventReport. Binder
 * calls arrive on binder pool threads, not on the main thread. The service stops itself when the
 * task that started it is removed.
 */
package com.dorrarex.SDK.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.dorrarex.SDK.AdEventType;
import com.dorrarex.SDK.Dorrarex;
import com.dorrarex.SDK.IEventReport;
import com.dorrarex.SDK.IEventReportCallback;
import com.dorrarex.SDK.Logger;
import com.dorrarex.SDK.SdkUtils;
import com.dorrarex.SDK.event.AdEventInfo;

import java.util.Map;

public class DorrarexService extends Service {
    private IEventReportCallback callback;

    private IEventReport.Stub binder = new IEventReport.Stub() {
        @Override
        public void reportValue(int code, float value) {
            Dorrarex.sharedInstance().adEventReport(AdEventType.fromCode(code), value, null);
        }

        @Override
        public void reportValueWithCallback(int code, float value, final IEventReportCallback cb) {
            // Only actionUrl is forwarded to the remote callback; actionType is dropped. A
            // RemoteException, for example when the calling process has died, is logged and not
            // rethrown.
            Dorrarex.sharedInstance().adEventReport(AdEventType.fromCode(code), value, new AdEventInfo() {
                @Override
                public void onEventEnd(String actionUrl, int actionType) {
                    try {
                        cb.onEventEnd(actionUrl);
                    } catch (RemoteException e) {
                        Logger.errorWithThrowable("Dorrarex", "action callback failed", e);
                    }
                }
            });
        }

        @Override
        public void reportEvent(String s) {
            Dorrarex.sharedInstance().notifyShareSuccess(SdkUtils.parseQuery(s));
        }

        @Override
        public void reportMap(int type, Map map) {
            Dorrarex.sharedInstance().cLLogEventReport(type, map, null);

        }

        @Override
        public void registerCallback(IEventReportCallback cb) {
            // A later registration replaces the earlier callback.
            callback = cb;
        }

        // A RuntimeException thrown by a handler is logged to the SDK's log first and then
        // rethrown to the binder.
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            try {
                super.onTransact(code, data, reply, flags);
                return true;
            } catch (RuntimeException e) {
                Logger.errorWithThrowable("Dorrarex", "Unexpected remote exception", e);
                throw e;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info("Dorrarex", "binder start.");
        return binder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.info("Dorrarex", "stop service.");
        stopSelf();
    }
}
