/*
 * Sends one queued ad API request per run. run takes the next AdRequest from the EventStore, and
 * openConnection signs the URL, sets client headers and timeouts, and writes the JSON body. run
 * then reads the reply and passes it to the request's callback. A reply counts as success only
 * with a 2xx status and a JSON body whose message equals OK, ignoring case. Failed attempts repeat
 * up to maxRetries times, and the callback is told of a failure once, on the last attempt.
 */
package com.dorrarex.SDK;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

class EventPostTask implements Runnable {

    private final EventStore store;
    private final AdvertisingIdProvider idProvider;
    private final SSLContext sslContext;
    private final String baseUrl;

    /**
     * Milliseconds, as HttpURLConnection expects; these static values are read on each
     * openConnection, so changing them affects every task.
     */
    public static int connectTimeout = 10000;
    public static int readTimeout = 10000;
    /**
     * Total attempts, not extra retries: 3 gives at most three sends. Zero or less still allows
     * one attempt, because the do-while body runs before its test.
     */
    public static int maxRetries = 3;

    EventPostTask(String baseUrl,  final EventStore store, final AdvertisingIdProvider idProvider, final SSLContext sslContext) {
        this.baseUrl = baseUrl;
        this.store = store;
        this.idProvider = idProvider;
        this.sslContext = sslContext;

        // Below the FROYO API level this turns off the process-wide http.keepAlive system
        // property, which affects every HttpURLConnection in the app.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    private HttpURLConnection openConnection(AdRequest adRequest) throws IOException {
        String jsonString = adRequest.toJsonString();
        String endpoint = adRequest.getEndpoint();
        String normalizedText = SdkUtils.normalizeUtf8(jsonString);
        URL url;

        // An endpoint that starts with "http" is taken as the full URL and sent without a sign
        // parameter.
        if (!endpoint.startsWith("http") )
        {
            // With base "B", endpoint "E" and app key "K" this gives "BE/K", so the base and
            // endpoint must supply their own separators.
            final String apiUrl = this.baseUrl + endpoint + "/" + this.store.getAppKey();

            // The sign is md5Hex over POST, the URL without query, the normalized body and the
            // device token, joined with no separator.
            String sign = SdkUtils.md5Hex(SdkUtils.normalizeUtf8("POST" + apiUrl + normalizedText + this.store.getDeviceToken()));

            url = new URL(apiUrl +"?sign=" + sign);
        }
        else{
            url = new URL(endpoint);
        }
        Logger.debug("AdSdkAPI","post data:" + normalizedText);

        URI uri = null;

        try {
            uri = url.toURI();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // A URL that cannot be converted to a URI makes this method return null instead of
        // throwing.
        if (uri == null) {
            return null;
        }

        HttpURLConnection conn;
        // Only the http scheme, ignoring case, gets a plain connection. Any other scheme is cast
        // to HttpsURLConnection, which uses the given SSLContext's socket factory when there is
        // one.
        if (uri.getScheme().equalsIgnoreCase("http")) {
            conn = (HttpURLConnection) url.openConnection();
        } else {
            HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
            httpsConn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            if (sslContext != null) {
                httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
            }
            conn = httpsConn;
        }

        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Connection", "Keep-Alive");

        // Prefers the UDID and app id held by DeviceInfoManager, falling back to DeviceUtil and
        // the store's app key when they are null.
        String udid = ((DeviceInfoManager.getInstance().getDeviceInfo().getUdid() != null) ? DeviceInfoManager.getInstance().getDeviceInfo().getUdid() :  DeviceUtil.getUdid(this.store.getContext()));

        conn.setRequestProperty("x-clad-uuid",udid);

        conn.setRequestProperty("x-clad-version", Dorrarex.Dorrarex_SDK_VERSION_STRING);
        String appId = (DeviceInfoManager.getInstance().getDeviceInfo().getAppId() != null ? DeviceInfoManager.getInstance().getDeviceInfo().getAppId() : this.store.getAppKey());
        conn.setRequestProperty("x-clad-appid", appId);

        // The request id header is added only when the payload has requestID; a failure while
        // reading it is printed and the request is sent without it.
        try {
            if (adRequest.getPayload().has("requestID")) {
                String rqid = adRequest.getPayload().getString("requestID");
                conn.setRequestProperty("x-clad-rqid", rqid);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        conn.setRequestProperty("x-clad-os","Android");


        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setUseCaches(false);
        conn.setDoInput(true);

        // Switch between GET and POST
        if (jsonString.length() >= 0) {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            try {
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(normalizedText);
                writer.flush();
                writer.close();
                os.close();
            } catch (IOException e) {
                // Disconnecting also closes the streams of a connection that never reaches run.
                conn.disconnect();
                throw e;
            }
        } else {
            conn.setDoOutput(false);
        }

        return conn;
    }

    @Override
    public void run() {
        // A null poll means there is nothing to send, and this run ends without a network call.
        AdRequest adRequest = this.store.pollRequest();

        if (adRequest == null)
        {
            return;
        }

        int attemptsLeft = maxRetries;
        do {
            HttpURLConnection conn = null;
            BufferedInputStream bis = null;

            try {
                conn = openConnection(adRequest);
                Logger.info("AdSdk","URL request " + conn.getURL().toString()+ "method "+ conn.getRequestMethod());
                int responseCode = conn != null ? conn.getResponseCode() : 0;

                InputStream is = null;

                // Codes 300 to 399 are read from the normal stream but still fail the 2xx check
                // below.
                if (responseCode >= 200 && responseCode < 400) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }

                bis = new BufferedInputStream(is);
                int i = -1;
                // getContentLength returns -1 when the length is unknown; the +1 then keeps the
                // initial capacity at zero instead of a negative size, which ByteArrayOutputStream
                // rejects.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(conn.getContentLength() + 1);

                while ((i = bis.read()) != -1) {
                    baos.write(i);
                }

                boolean responseOk = responseCode >= 200 && responseCode < 300;
                Logger.debug("AdSdkAPI","HTTP response code was " + responseCode + " from submitting event data: " + adRequest.getEndpoint());
                if (!responseOk) {
                    // errors are reported to the callback only on the last attempt
                    if (attemptsLeft <= 1) {
                        adRequest.getCallback().onResult(null, new Error(baos.toString("UTF-8")));
                    }
                    continue;
                }

                // A body that is not valid JSON throws here and is handled by the outer catch as a
                // failed attempt.
                JSONObject response = new JSONObject(baos.toString("UTF-8"));
                boolean handled = false;
                try {
                    // A missing message key throws JSONException, which the catch below treats the
                    // same as a non-OK message.
                    if (response == null || !response.getString("message").equalsIgnoreCase("OK") ) {
                        if (attemptsLeft <= 1)
                        {
                            adRequest.getCallback().onResult(null, new Error(baos.toString("UTF-8")));
                        }
                        continue;
                    }
                    handled = true;
                    adRequest.getCallback().onResult(response, null);
                    Logger.info("AdSdkAPI","request " + adRequest.getEndpoint() + " success");
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // A throw from the success callback itself is neither retried nor reported as
                    // a failure.
                    if (handled) {
                        break;
                    }

                    if (attemptsLeft <= 1)
                    {
                        adRequest.getCallback().onResult(null, new Error(baos.toString("UTF-8")));
                    }
                    continue;
                }
            } catch (RuntimeException localException) {
                Error err = new Error(localException.getMessage());

                if (attemptsLeft <= 1) {
                    adRequest.getCallback().onResult(null, err);
                }
                continue;
            } catch (Exception exception) {
                exception.printStackTrace();
                Logger.error("AdSdkAPI","Got exception while trying to submit event data: " + exception.getMessage());
                Error err = new Error(exception.getMessage());
                if (attemptsLeft <= 1) {
                    adRequest.getCallback().onResult(null, err);
                }
                continue;
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
                // The decrement is in finally, so every continue counts the attempt before the
                // loop test. With maxRetries 3 the attempts see 3, 2 and 1, and only the third
                // reports its error.
                attemptsLeft--;
            }
            // Reached only after the callback has received a successful response, so no further
            // attempt is made.
            return;
        } while (attemptsLeft > 0);
    }
}
