/*
 * Static connectivity helpers: isConnected checks the active network, the WiFi and mobile checks
 * ask about one network type using the API path the device supports, and a single static receiver
 * runs a callback on each connectivity broadcast until it is unregistered.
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

class NetworkUtils {

	private static BroadcastReceiver receiver;

	/**
	 * Returns false both when there is no active network and when the lookup throws, for example
	 * with a null context.
	 */
	public static boolean isConnected(Context context) {
		NetworkInfo info;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			info = cm.getActiveNetworkInfo();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return (info != null && info.isConnected());
	}

	public static boolean isWifiConnected(Context context) {

		return isNetworkTypeConnected(context, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isMobileConnected(Context context) {
		return isNetworkTypeConnected(context, ConnectivityManager.TYPE_MOBILE);
	}

	@SuppressWarnings("deprecation")
	private static boolean isNetworkTypeConnected(Context context, int type) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Below API 21 the per-type lookup is used; from 21 on, every network is scanned for
			// one of the type that is connected.
			if (Build.VERSION.SDK_INT < 21) {
				@SuppressWarnings("deprecation")
				NetworkInfo info = cm.getNetworkInfo(type);
				return (info != null && info.isConnected());
			}
			return isTypeConnectedApi21(cm, type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static boolean isTypeConnectedApi21(ConnectivityManager cm, int type) {
		Network[] networks = cm.getAllNetworks();
		// Returns true on the first connected network of the requested type; an empty array gives
		// false.
		for (Network n : networks) {
			NetworkInfo info = cm.getNetworkInfo(n);
			if (info != null && (info.getType() == type) && info.isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only one receiver is kept: a second call replaces the stored reference, so
	 * unregisterListener can only remove the latest one. Returns false if registration throws.
	 */
	public static boolean registerListener(Context context, final Runnable callback) {
		try {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					callback.run();
				}
			};
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

			context.registerReceiver(receiver, filter);
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void unregisterListener(Context context) {
		// Must follow a successful registerListener on the same context, since it unregisters
		// whatever receiver is stored.
		context.unregisterReceiver(receiver);
	}
}
