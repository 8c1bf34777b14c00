/*
 * Looks up the Google Play Services advertising ID only through reflection, so this code compiles
 * and runs whether or not that library is present. isAdvertisingIdAvailable just probes for the
 * client class. fetchAdvertisingId starts a background thread that calls getAdvertisingId and
 * passes the result to the AdvertisingIdProvider, logging any failure instead of throwing it.
 */
package com.dorrarex.SDK;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class AdvertisingIdAdapter {

    /**
     * 广告Id处理类，如果添加了GoogleService，就在这里处理广告Id
     */

    public static boolean isAdvertisingIdAvailable() {
        boolean advertisingIdAvailable = false;
        try {
            // Class.forName succeeds only when the client class is on the classpath; a
            // ClassNotFoundException leaves the result false and is otherwise ignored.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            advertisingIdAvailable = true;
        } catch (ClassNotFoundException e) {
        }
        return advertisingIdAvailable;


    }


    public static void fetchAdvertisingId(final Context context,
                                          final EventStore eventStore,
                                          final AdvertisingIdProvider adIdProvider) {
        // Each call starts a new thread, so the caller is not blocked and the ID reaches the
        // provider at some later time; nothing here waits for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Google Play Servicesの広告IDを取得
                    adIdProvider.setAdvertisingId(AdvertisingIdProvider.IdType.ADVERTISING_ID, getAdvertisingId(context));
                    Logger.info("AdvertisingIdAdapter", "Advertising ID set");
                } catch (Throwable t) {
                    // Exceptions thrown inside getAdvertisingIdInfo arrive wrapped in an
                    // InvocationTargetException, so the cause is inspected, and its class is
                    // matched by name because the Play Services exception types are not referenced
                    // directly here.
                    if (t.getCause() != null && t.getCause().getClass().toString().contains("GooglePlayServicesAvailabilityException")) {
                        Logger.warn("AdvertisingIdAdapter", "Advertising ID cannot be determined yet");
                    } else if (t.getCause() != null && t.getCause().getClass().toString().contains("GooglePlayServicesNotAvailableException")) {
                        Logger.warn("AdvertisingIdAdapter", "Advertising ID cannot be determined " +
                                "because Play Services are not available");
                    } else {
                        Logger.errorWithThrowable("AdvertisingIdAdapter", "Couldn't get advertising ID", t);
                    }
                }
            }
        }).start();
    }

    private static String getAdvertisingId(Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
        Object advertisingIdInfo = getAdvertisingIdInfoMethod.invoke(null, context);
        String advertisingId = null;
        // A null info object gives a null ID, which is still passed to setAdvertisingId.
        if (advertisingIdInfo != null) {
            Class<?> advertisingIdInfoClass = advertisingIdInfo.getClass();
            Method getIdMethod = advertisingIdInfoClass.getMethod("getId");
            advertisingId = (String) getIdMethod.invoke(advertisingIdInfo);
        }
        return advertisingId;
    }
}
