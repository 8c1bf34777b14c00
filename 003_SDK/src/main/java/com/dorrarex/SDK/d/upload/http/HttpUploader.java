/*
 * Posts the JSON batch over HTTPS to an endpoint read from the system property dorrarex.logHubUrl,
 * falling back to a built-in default. The request carries an MD5 signature in the query string and
 * device headers taken from DeviceInfoManager, and the body is written as UTF-8 JSON. Only a 200
 * response counts as success and passes the sent list to onSuccess. Any other status or any
 * exception goes to onFailure, leaving the caller to decide what to keep. Connecting, writing and
 * reading the response all block the calling thread.
 */
package com.dorrarex.SDK.d.upload.http;

import android.content.Context;

import com.dorrarex.SDK.Dorrarex;
import com.dorrarex.SDK.DeviceInfoManager;
import com.dorrarex.SDK.DeviceUtil;
import com.dorrarex.SDK.Logger;
import com.dorrarex.SDK.SdkUtils;
import com.dorrarex.SDK.d.upload.BaseUploader;
import com.dorrarex.SDK.d.upload.Uploader;

import java.io.DataOutputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class HttpUploader extends BaseUploader {
    public HttpUploader(Context context) {
        super(context);
    }

    @Override
    protected void send(JSONObject body, final List list, final Uploader.Callback callback) {
        Logger.debug("upload", "sendReport！！" + body.toString());

        try {
            String logHub = System.getProperty("dorrarex.logHubUrl", "https://loghub.sdk.example/report/sdk");
            String path = logHub + "/" + Dorrarex.sharedInstance().getStore().getAppKey();
            // request signature over method, path, body and store secret
            String data = "POST" + path + body.toString() + Dorrarex.sharedInstance().getStore().getDeviceToken();
            String sign = SdkUtils.md5Hex(SdkUtils.normalizeUtf8(data));

            URL url = new URL(logHub + "?sign=" + sign);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setInstanceFollowRedirects(true);

            Date xrqid = new Date();
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("x-clad-rqid", SdkUtils.generateIdFor(xrqid));
            // Uses the IMEI when DeviceInfoManager has one, and otherwise the UDID from
            // DeviceUtil.
            con.setRequestProperty("x-clad-uuid", DeviceInfoManager.getInstance().getDeviceInfo().getImei() != null ? DeviceInfoManager.getInstance().getDeviceInfo().getImei() : DeviceUtil.getUdid(context));
            con.setRequestProperty("x-clad-appid", DeviceInfoManager.getInstance().getDeviceInfo().getAppId());
            con.setRequestProperty("x-clad-model", DeviceInfoManager.getInstance().getDeviceInfo().getModel());
            con.setRequestProperty("x-clad-osver", DeviceInfoManager.getInstance().getDeviceInfo().getOsVersion());
            con.setRequestProperty("x-clad-os", "Android");
            con.setRequestProperty("x-clad-appver", DeviceInfoManager.getInstance().getDeviceInfo().getAppVersion());
            con.setRequestProperty("x-clad-version", Dorrarex.Dorrarex_SDK_VERSION_STRING);
            con.setRequestProperty("x-clad-bundleid", DeviceInfoManager.getInstance().getDeviceInfo().getBundleId());
            Logger.debug("upload_header", con.getRequestProperties().toString());
            con.connect();
            // Writing needs setDoOutput(true) from above; getResponseCode below then completes the
            // request and reads the status.
            DataOutputStream outputStream = new DataOutputStream(con.getOutputStream());

            outputStream.write(body.toString().getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();
            // Any other status, including other 2xx codes such as 204, is reported as a failure.
            if (con.getResponseCode() == 200) {
                callback.onSuccess(list);
            } else {
                callback.onFailure("HTTP " + con.getResponseCode());
            }
            con.disconnect();
        } catch (final Exception e) {
            callback.onFailure(e.toString());
        }
    }
}
