/*
 * Builds the HttpURLConnection for a GET ApiRequest, while the retry loop, redirects and response
 * handling live in HttpRequestTask.run. The URL passes through Codec.encode and then
 * Codec.encodeUrl. The connection carries a JSON content type, keep-alive, a set of x-clad-
 * headers, any x-clad- headers from the shared request context, a User-Agent and the ApiClient
 * timeouts. Failures while configuring the connection return null, which run reports as a network
 * error. A failure outside that inner block, such as a malformed URL, is rethrown.
 */
package com.dorrarex.SDK;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class GetRequestTask extends HttpRequestTask {
    GetRequestTask(ApiRequest request, SSLContext sslContext, int retryCount, String failover) {
        super(request, sslContext, retryCount, failover);
    }

    @Override
    protected HttpURLConnection openConnection(ApiRequest request) {
        HttpURLConnection urlConnection = null;
        String rawUrl = request.getUrl();
        // An empty or null URL gives null, and run turns that into a NETWORK_ERROR_CODE_API
        // callback.
        if (TextUtils.isEmpty(rawUrl)) {
            return null;
        }

        try {
            String url = Codec.encode(rawUrl);
            url = Codec.encodeUrl(url);
            URL getUrl = new URL(url);
            try {
                String scheme = getUrl.getProtocol();
                // Any scheme other than http is cast to HttpsURLConnection, with a verifier that
                // only defers to the default one.
                if (scheme.equalsIgnoreCase("http")) {
                    urlConnection = (HttpURLConnection) getUrl.openConnection();
                } else {
                    urlConnection = (HttpsURLConnection) getUrl.openConnection();
                    ((HttpsURLConnection) urlConnection).setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        }
                    });
                }
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Connection", "Keep-Alive");

                String udid = "";
                //read udid from Request
                try {
                    // optJSONObject returns null when params has no request object, so the has
                    // call would throw. The surrounding catch keeps that from failing the
                    // connection.
                    if (request.getParams() != null && request.getParams().optJSONObject("request").has("UDID")) {
                        if (!TextUtils.isEmpty(request.getParams().optJSONObject("request").optString("UDID")) && !request.getParams().optJSONObject("request").optString("UDID").equals("null")) {
                            udid = request.getParams().optJSONObject("request").optString("UDID");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                urlConnection.setRequestProperty("x-clad-failover", failover);
                // The uuid header comes from the shared device identity, not from the request
                // params.
                urlConnection.setRequestProperty("x-clad-uuid", Dorrarex.sharedInstance().getDeviceIdentity().getUuid());
                urlConnection.setRequestProperty("x-clad-market", String.valueOf(1));
                urlConnection.setRequestProperty("x-clad-version", "2.5.0");
                // Unlike the UDID lookup, these two header reads have no catch of their own.
                // Params without an app or request object end in the outer catch, and the method
                // returns null.
                if (request.getParams() != null && request.getParams().optJSONObject("app").has("appID")) {
                    urlConnection.setRequestProperty("x-clad-appid", request.getParams().optJSONObject("app").getString("appID"));
                }
                if (request.getParams() != null && request.getParams().optJSONObject("request").has("requestID")) {
                    urlConnection.setRequestProperty("x-clad-rqid", request.getParams().optJSONObject("request").getString("requestID"));
                }
                urlConnection.setRequestProperty("x-clad-os", "Android");
                //set header from request context
                for (Map.Entry<String, List<String>> entry:Dorrarex.sharedInstance().getRequestContext().getHeaders().entrySet()
                ) {
                    if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                        if (!TextUtils.isEmpty(entry.getKey()) && entry.getKey().startsWith("x-clad-")) {
                            // The value list is turned into text with toString and its first and
                            // last characters are cut. For example, a list printed as [a, b] is
                            // sent as a, b.
                            urlConnection.setRequestProperty(entry.getKey(), entry.getValue().toString().substring(1, entry.getValue().toString().length() - 1));
                        }
                    }
                }

                // The device ua is used when it is present and is neither empty nor the text null.
                // Otherwise the default user agent from UserAgentUtil is set.
                if (request.getParams() != null && request.getParams().optJSONObject("device") != null && request.getParams().optJSONObject("device") .has("ua")) {
                    if (!TextUtils.isEmpty(request.getParams().optJSONObject("device").optString("ua")) && !request.getParams().optJSONObject("device").optString("ua").equals("null")) {
                        urlConnection.setRequestProperty("User-Agent",  request.getParams().optJSONObject("device").optString("ua"));
                    } else {
                        urlConnection.setRequestProperty("User-Agent", UserAgentUtil.getDefaultUserAgent());
                    }
                }else {
                    urlConnection.setRequestProperty("User-Agent", UserAgentUtil.getDefaultUserAgent());
                }

                urlConnection.setConnectTimeout(ApiClient.connectTimeout);
                urlConnection.setReadTimeout(ApiClient.readTimeout);
                // HttpURLConnection follows redirects itself here, and run's own loop handles any
                // redirect response that still comes back.
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("GET");
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } catch (Exception ex) {
            // For example, a MalformedURLException from new URL reaches run's generic Exception
            // catch, which reports its message on the last attempt.
            throw rethrowUnchecked(ex);
        }
        return urlConnection;
    }

    // passes a checked exception on unchanged, so run() handles the original failure
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown without
        // wrapping. The RuntimeException return type only lets call sites write throw.
        throw (T) throwable;
    }
}
