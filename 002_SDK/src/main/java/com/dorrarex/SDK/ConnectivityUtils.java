/*
 * Static helpers ask the system ConnectivityManager whether any network, Wi-Fi or mobile data is
 * connected, and register one broadcast receiver that runs a caller's Runnable on each
 * connectivity change. Each query catches its own exceptions and answers false, so callers still
 * get a boolean when the service lookup fails. The receiver is held in a single static field, so
 * registerConnectivityListener must run before unregisterConnectivityListener. A second
 * registration replaces the reference that the unregister call will use.
 */
package com.dorrarex.SDK;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

class ConnectivityUtils {

    /**
     * Holds only the most recently registered receiver, and unregisterConnectivityListener removes
     * that one.
     */
    private static BroadcastReceiver connectivityReceiver;

    public static boolean isConnected(Context context){
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, and that counts
            // as not connected.
            return active != null && active.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isWifiConnected(Context context) {
        return isNetworkTypeConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        return isNetworkTypeConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Below API 21 it reads the single NetworkInfo for the type. From API 21 on it scans every
     * network, because getAllNetworks exists only from that level.
     */
    private static boolean isNetworkTypeConnected(Context context, int networkType) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT < 21) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networkType);
                return networkInfo != null && networkInfo.isConnected();
            }
            return hasConnectedNetwork(connectivityManager, networkType);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true as soon as any network of the given type reports connected, and an empty
     * network array gives false. It is annotated for API 21 because its only caller reaches it on
     * that level or above.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean hasConnectedNetwork(ConnectivityManager connectivityManager, int networkType) {
        Network[] networks = connectivityManager.getAllNetworks();

        for (Network network : networks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

            if (networkInfo != null && networkInfo.getType() == networkType && networkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new receiver for CONNECTIVITY_ACTION broadcasts and registers it on the given
     * context. If registration throws, it returns false, and the field still holds the receiver
     * that was never registered.
     */
    public static boolean registerConnectivityListener(final Context context, final Runnable listener) {
        try {
            connectivityReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    listener.run();
                }
            };

            IntentFilter networkIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityReceiver, networkIntentFilter);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void unregisterConnectivityListener(final Context context) {
        // Passes the stored receiver as it is, which is null when nothing was registered first.
        context.unregisterReceiver(connectivityReceiver);
    }
}
