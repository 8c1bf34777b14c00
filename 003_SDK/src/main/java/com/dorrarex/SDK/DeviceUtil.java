/*
 * Static helpers that read device, network, carrier and app details from Android system services,
 * returning "" or 0 when a service is missing or throws, except where a call's own null comes
 * through. The device id and the Android id are read from the Dorrarex store first; a newly read
 * non-empty value is saved there, so later calls get the saved one. getUdid hashes the device id
 * and Wi-Fi MAC into one MD5 hex string. getNetworkType folds the connection kind and the radio
 * type into a single small integer code.
 */
package com.dorrarex.SDK;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtil {

    public static String getPlatform() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the stored id when it is non-empty; otherwise it asks TelephonyManager. If the store
     * gives null and TelephonyManager throws, null is returned. If Dorrarex itself throws, the
     * outer catch returns the starting "".
     */
    public static String getDeviceId(final Context context) {
        String deviceId = "";
        try {
            deviceId =  Dorrarex.sharedInstance()
                    .getStore().getDeviceId();
            if (deviceId!=null && deviceId.length()>0){
                return deviceId;
            } else {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    deviceId = telephonyManager.getDeviceId();
                    if(deviceId!=null && deviceId.length()>0){
                        Dorrarex.sharedInstance()
                                .getStore().setDeviceId(deviceId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            Logger.warn("Dorrarex", "Device resolution cannot be determined");
        }
        return deviceId;
    }

    /**
     * Returns an empty object when there is no TelephonyManager or no cell location. A location
     * that is neither GSM nor CDMA still gets all four keys, each set to 0.
     */
    public static JSONObject getCellInfo(Context context){
        TelephonyManager telephonyMngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        JSONObject jsonObject = new JSONObject();
        try{
            if(telephonyMngr != null) {
                int mcid = 0, lac = 0, sid = 0, nid = 0, mcc = 0, mnc = 0;
                String radioType = null;
                CellLocation cellLocation = telephonyMngr.getCellLocation();
                if (null != cellLocation) {
                    if (cellLocation instanceof GsmCellLocation) {
                        radioType = "gsm";
                        GsmCellLocation gsmLocation = (GsmCellLocation) cellLocation;
                        lac = gsmLocation.getLac();
                        String networkOperator = telephonyMngr.getNetworkOperator();
                        // The operator string is a 3-digit MCC followed by the MNC. For example,
                        // "46001" gives mcc 460 and mnc 1, and "310410" gives mcc 310 and mnc 410.
                        // Every character after the MCC is read for mnc.
                        if (null != networkOperator && networkOperator.length() >= 5) {
                            mcc = parseIntOrZero(networkOperator.substring(0, 3));
                            mnc = parseIntOrZero(networkOperator.substring(3));
                        }
                        // The GSM cell id goes in as "mcid".
                        mcid = gsmLocation.getCid();
                    } else if (cellLocation instanceof CdmaCellLocation) {
                        radioType = "cdma";
                        CdmaCellLocation cdmaLocation = (CdmaCellLocation) cellLocation;
                        // CDMA fields are mapped onto the GSM-style keys: base station id becomes
                        // mcid, network id becomes lac, and system id becomes mnc.
                        mcid = cdmaLocation.getBaseStationId();
                        lac = cdmaLocation.getNetworkId();
                        sid = cdmaLocation.getSystemId();
                        String networkOperator = telephonyMngr.getNetworkOperator();
                        if (null != networkOperator && networkOperator.length() >= 5) {
                            mcc = parseIntOrZero(networkOperator.substring(0, 3));
                        }
                        mnc = sid;
                    }
                    try {
                        jsonObject.put("mcc", mcc);
                        jsonObject.put("mnc", mnc);
                        jsonObject.put("mcid", mcid);
                        jsonObject.put("lac", lac);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Any parse failure gives 0, e.g. "46A" or "" becomes 0.
     */
    private static int parseIntOrZero(String parse) {
        try {
            return Integer.parseInt(parse);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns null when TelephonyManager reports no serial, and "" only when the lookup throws.
     */
    public static String getSimSerial(final Context context) {
        String simSerial = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            simSerial = telephonyManager.getSimSerialNumber();
        } catch (Exception e) {
            Logger.debug("Dorrarex", "Device resolution cannot be determined");
        }

        return simSerial;
    }

    // whether external storage is mounted
    public static Boolean isExternalStorageMounted() {
        // A read-only mount has a state other than MEDIA_MOUNTED, so it counts as not mounted.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    public static String getMacAddress(final Context context) {
        try {
            final WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            // A null anywhere in the chain (no WifiManager, no connection info or no MAC) throws
            // inside the try, and "" is returned.
            return wifiManager.getConnectionInfo().getMacAddress().trim();
        } catch (final Exception e) {
            return "";
        }
    }

    /**
     * Either part can be empty, so the hashed input can be as little as "_"; the raw string is
     * logged at debug level before hashing.
     */
    public static String getUdid(final Context context) {
        String udid = "";
        final String deviceId = getDeviceId(context);
        final String macAddress = getMacAddress(context);
        udid = deviceId + "_" + macAddress;
        Logger.debug("Dorrarex", "UDIDRaw String " + udid);
        udid = SdkUtils.md5Hex(udid);
        return udid;
    }

    /**
     * Uses the same pattern as getDeviceId: the saved value first, otherwise
     * Settings.Secure.ANDROID_ID, saved only when non-empty.
     */
    public static String getAndroidId(final Context context) {
        String deviceId = "";

        try {
            deviceId = Dorrarex.sharedInstance()
                    .getStore().getAndroidId();
            if (deviceId!=null && deviceId.length()>0){
                return deviceId;
            } else {
                // Any failure here is caught below, and whatever value was read so far is
                // returned.
                deviceId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (deviceId!=null && deviceId.length()>0){
                    Dorrarex.sharedInstance()
                            .getStore().setAndroidId(deviceId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("Dorrarex", "Device resolution cannot be determined");

        }
        return deviceId;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getScreenResolution(final Context context) {
        String resolution = "";

        try {
            WindowManager windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);

            final DisplayMetrics displayMetrics = new DisplayMetrics();
            // From API 17, getRealMetrics reports the full display size, including system bar
            // areas; older levels fall back to getMetrics. The result looks like "1080x1920",
            // width first.
            if (Build.VERSION.SDK_INT >= 17)
                windowManager.getDefaultDisplay()
                        .getRealMetrics(displayMetrics);
            else
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            resolution = displayMetrics.widthPixels + "x"
                    + displayMetrics.heightPixels;
        } catch (final Throwable e) {
            Logger.debug("Dorrarex", "Device resolution cannot be determined");
        }

        return resolution;
    }

    protected static int getDensityDpi(final Context context) {
        final DisplayMetrics metrics = context.getResources()
                .getDisplayMetrics();
        final int densityDpi = metrics.densityDpi;
        // the density label is computed but only the raw dpi is returned
        String density = "";
        switch (densityDpi) {
            case (DisplayMetrics.DENSITY_LOW):
                density = "LDPI";
                break;
            case (DisplayMetrics.DENSITY_MEDIUM):
                density = "MDPI";
                break;
            case (DisplayMetrics.DENSITY_TV):
                density = "TVDPI";
                break;
            case (DisplayMetrics.DENSITY_HIGH):
                density = "HDPI";
                break;
            case (DisplayMetrics.DENSITY_XHIGH):
                density = "XHDPI";
                break;
            case (DisplayMetrics.DENSITY_400):
                density = "XMHDPI";
                break;
            case (DisplayMetrics.DENSITY_XXHIGH):
                density = "XXHDPI";
                break;
            case (DisplayMetrics.DENSITY_XXXHIGH):
                density = "XXXHDPI";
                break;
            default:
                density = densityDpi + "";
                break;
        }
        return densityDpi;
    }

    /**
     * Maps the radio type to a generation code. GPRS, EDGE, CDMA, 1xRTT and iDEN give 2; EVDO 0
     * and EVDO A give 3. EHRPD, EVDO B, UMTS, LTE and the HSPA family give 4. Unknown or unlisted
     * types, or an exception, give 0.
     */
    private static int getNetworkTypeCode(Context context) {
        try {
            TelephonyManager teleMan = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            int networkType = teleMan.getNetworkType();
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return 4;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return 4;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return 4;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return 4;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return 4;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return 4;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return 4;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return 4;
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return 0;
                default:
                    return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The codes are 0 when not connected, 1 for Wi-Fi and 2 to 4 for mobile. A connected type that
     * is neither WIFI nor MOBILE keeps 0. Any exception also gives 0.
     */
    public static Number getNetworkType(final Context context) {
        Integer networkType = 0;
        try {
            final ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo active = cm.getActiveNetworkInfo();
            if (active != null && active.isConnected()) {
                String type = active.getTypeName();
                if (type.equalsIgnoreCase("WIFI"))
                    networkType = 1;
                else if (type.equalsIgnoreCase("MOBILE"))
                    networkType = getNetworkTypeCode(context);
            } else {
                networkType = 0;
            }
            return networkType;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * getNetworkOperator gives the numeric MCC plus MNC string, not a display name; "" is returned
     * when it is null or empty.
     */
    public static String getCarrierName(final Context context) {
        String operator = "";

        try {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (manager != null) {
                operator = manager.getNetworkOperator();
            }

            if (operator == null || operator.length() == 0) {
                operator = "";
                Logger.debug("Dorrarex", "No carrier found");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return operator;
    }

    /**
     * Only NameNotFoundException is caught, so any other failure propagates to the caller.
     */
    public static String getAppName(final Context context) {
        String appName = "";
        try {
            final String packageName = context.getPackageName();
            final PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, 0);
            appName = packageInfo.applicationInfo
                    .loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Dorrarex", "No app packageName found");
        }
        return appName;
    }

    public static String getAppPackageName(final Context context) {
        String pkgName = "";
        try {
            final String packageName = context.getPackageName();
            final PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, 0);
            pkgName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("Dorrarex", "No app packageName found");
        }
        return pkgName;
    }

    public static String getAppVersion(final Context context) {
        String version = "";
        try {
            final String packageName = context.getPackageName();
            final PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, 0);
            // versionName is null when the app declares none, and that null is returned as is.
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithThrowable("Dorrarex", "No app version found", e);
        }
        return version;
    }

}
