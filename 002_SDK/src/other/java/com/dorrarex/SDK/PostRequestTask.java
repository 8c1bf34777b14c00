/*
 * Builds and sends the connection for a POST ApiRequest, and HttpRequestTask.run then reads and
 * parses the reply. The request body is encoded with Codec.encode and written as UTF-8 before the
 * connection is returned, so opening the connection also transmits the request. The headers match
 * the GET task except that x-clad-uuid comes from the request's UDID, x-clad-appid is required,
 * and an optional x-clad-tag comes from the client config. An empty URL is reported through the
 * callback here before null is returned.
 */
package com.dorrarex.SDK;

import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * POST tasks get ApiClient.maxRetries attempts. The body is written on every attempt because
 * openConnection runs once per attempt.
 */
public class PostRequestTask extends HttpRequestTask {
    PostRequestTask(ApiRequest request, SSLContext sslContext, int retryCount, String failover) {
        super(request, sslContext, retryCount, failover);
    }

    @Override
    protected HttpURLConnection openConnection(ApiRequest request) {
        HttpURLConnection urlConnection = null;
        String post = request.getBody();
        String rawUrl = request.getUrl();
        // Encoded before the URL check, so the encoded text is ready for both the debug log and
        // the write below.
        String encPost = Codec.encode(post);
        if (TextUtils.isEmpty(rawUrl)) {
            request.getCallback().onComplete(null, null, new Error("URL is empty"));
            return null;
        }
        URL postUrl;
        try {
            // A malformed URL is rethrown unchanged and ends in run's generic Exception handler.
            postUrl = new URL(rawUrl);
        } catch (MalformedURLException e) {
            throw rethrowUnchecked(e);
        }
        Logger.debug("DorrarexAPI", "post data:" + encPost);
        URI uri = null;
        try {
            // toURI is used only to read the scheme. A URL that is not a valid URI leads to null,
            // which run reports as a network error.
            uri = postUrl.toURI();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (uri == null) {
            return null;
        }
        try {
            String scheme = uri.getScheme();
            // Any scheme other than http is cast to HttpsURLConnection and given a verifier that
            // defers to the default one.
            if (scheme.equalsIgnoreCase("http")) {
                urlConnection = (HttpURLConnection) postUrl.openConnection();
            } else {
                urlConnection = (HttpsURLConnection) postUrl.openConnection();
                ((HttpsURLConnection) urlConnection).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
            }
            if (urlConnection == null) {
                return null;
            }
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            String udid = "";
            //get udid from request
            try {
                if (request.getParams() != null && request.getParams().optJSONObject("request").has("UDID")) {
                    if (!TextUtils.isEmpty(request.getParams().optJSONObject("request").optString("UDID")) && !request.getParams().optJSONObject("request").optString("UDID").equals("null")) {
                        udid = request.getParams().optJSONObject("request").optString("UDID");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            urlConnection.setRequestProperty("x-clad-failover", failover);
            // The value is empty unless the request params carry a UDID that is neither empty nor
            // the text null.
            urlConnection.setRequestProperty("x-clad-uuid", udid);
            urlConnection.setRequestProperty("x-clad-version", "2.5.0");
            // There is no params check here, so missing params or app.appID makes this throw. The
            // catch then disconnects the connection and returns null.
            urlConnection.setRequestProperty("x-clad-appid", request.getParams().optJSONObject("app").getString("appID"));
            urlConnection.setRequestProperty("x-clad-market", String.valueOf(1));
            // The header is sent only when the configured tag is not empty.
            if (!TextUtils.isEmpty(Dorrarex.sharedInstance().getClientConfig().getValue("x-clad-tag"))) {
                urlConnection.setRequestProperty("x-clad-tag", Dorrarex.sharedInstance().getClientConfig().getValue("x-clad-tag"));
            }
            if (request.getParams() != null && request.getParams().optJSONObject("request").has("requestID")) {
                urlConnection.setRequestProperty("x-clad-rqid", request.getParams().optJSONObject("request").getString("requestID"));
            }
            urlConnection.setRequestProperty("x-clad-os", "Android");
            //set request context
            for (Map.Entry<String, List<String>> entry:Dorrarex.sharedInstance().getRequestContext().getHeaders().entrySet()
            ) {
                if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                    if (!TextUtils.isEmpty(entry.getKey()) && entry.getKey().startsWith("x-clad-")) {
                        // Uses the same bracket trimming as the GET task, so a list printed as [v]
                        // is sent as v.
                        urlConnection.setRequestProperty(entry.getKey(), entry.getValue().toString().substring(1, entry.getValue().toString().length() - 1));
                    }
                }
            }

            if (request.getParams() != null && request.getParams().optJSONObject("device") != null && request.getParams().optJSONObject("device") .has("ua")) {
                if (!TextUtils.isEmpty(request.getParams().optJSONObject("device").optString("ua")) && !request.getParams().optJSONObject("device").optString("ua").equals("null")) {
                    urlConnection.setRequestProperty("User-Agent",  request.getParams().optJSONObject("device").optString("ua"));
                } else {
                    urlConnection.setRequestProperty("User-Agent", UserAgentUtil.getDefaultUserAgent());
                }
            }else {
                urlConnection.setRequestProperty("User-Agent", UserAgentUtil.getDefaultUserAgent());
            }

            //set connectTimeout and readTimeout
            urlConnection.setConnectTimeout(ApiClient.connectTimeout);
            urlConnection.setReadTimeout(ApiClient.readTimeout);
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            //for post data
            if (post.length() >= 0) {
                // This branch runs for any non-null body, an empty one included, because length()
                // is never negative.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");

                // getOutputStream opens the connection, so every header must be set above this
                // point. Closing the writer finishes the body before run reads the response code.
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter bwPost = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bwPost.write(encPost);
                bwPost.flush();
                bwPost.close();
                outputStream.close();
            } else {
                urlConnection.setDoOutput(false);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            // The caller never gets this connection, so it is released here, streams included.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            // This catch does the same release for any other failure, including a write error
            // after the connection opened.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            return null;
        }
        return urlConnection;
    }

    // passes a checked exception on unchanged, so run() handles the original failure
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        // The throwable keeps its original type, and the return type only lets call sites write
        // throw so the compiler sees the path end.
        throw (T) throwable;
    }
}
