/*
 * Reports whether the device has a connected network, optionally of the Wi-Fi or mobile type, by
 * querying ConnectivityManager, and runs a caller's callback on each connectivity-change
 * broadcast. The typed checks choose a lookup by API level: below 21 they ask for the network info
 * of that type directly, and from 21 they scan every network. One static field holds the receiver
 * for both register and unregister, so unregister removes whatever register stored last.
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
    private static BroadcastReceiver connectivityReceiver;

    public static boolean isConnected(Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A null active network counts as not connected. Any exception is printed and also
            // yields false.
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isWifiConnected(Context context) {
        return isConnectedOfType(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        return isConnectedOfType(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnectedOfType(Context context, int type) {

            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Below API 21 one info object per type is enough; from 21 several networks can
                // share a type, so all of them are checked.
                if (Build.VERSION.SDK_INT < 21) {
                    NetworkInfo networkInfo = cm.getNetworkInfo(type);
                    return networkInfo != null && networkInfo.isConnected();
                } else return hasConnectedNetworkOfType(cm, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        return false;
    }

    @TargetApi(21)
    private static boolean hasConnectedNetworkOfType(ConnectivityManager cm, int type) {
        // Returns true at the first connected network of the requested type. Networks whose info
        // is null are skipped, and an empty array gives false.
        Network[] networks = cm.getAllNetworks();
        for (Network net : networks) {
            NetworkInfo info = cm.getNetworkInfo(net);
            if (info == null)
                continue;
            if (info.getType() == type) {
                if (info.isConnected()) return true;

            }
        }

        return false;
    }

    public static boolean registerConnectivityReceiver(Context context, final Runnable onChange) {
        try {
            // Each call replaces the stored receiver. The callback runs on the thread that
            // delivers broadcasts, which is the main thread when no handler is given.
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onChange.run();
                }
            };

            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityReceiver, filter);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    public static void unregisterConnectivityReceiver(Context context) {

            // Nothing is caught here, unlike register, so any exception from unregisterReceiver
            // reaches the caller.
            context.unregisterReceiver(connectivityReceiver);

    }
}
