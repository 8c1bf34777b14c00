/*
 * Builds the GET connection that the base task's run loop executes. It encodes and normalizes the
 * request URL, opens an HTTP or HTTPS connection, and sets fixed x-clad headers, values from the
 * request JSON, entries from the shared header store, a User-Agent and the configured timeouts.
 * The connection is returned without being connected; run sends it and reads the reply. A setup
 * failure yields null, which run reports as a network error without retrying.
 */
package com.dorrarex.SDK;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class GetRequestTask extends HttpRequestTask {

  GetRequestTask(ApiRequest request, SSLContext sslContext, int retries, String failover) {
    super(request, sslContext, retries, failover);
  }

  @Override
  protected HttpURLConnection openConnection(final ApiRequest request) {
    HttpURLConnection conn = null;

    try {
      String url = request.getUrl();
      // A null or empty URL gives null, and run then reports NETWORK_ERROR_CODE_API.
      if(TextUtils.isEmpty(url)){
        return null;
      }
      url = DisplayUtils.normalizeUrl(DisplayUtils.encode(url));
      URL requestURL = new URL(url);


      try {

        // Any protocol other than http is cast to HttpsURLConnection. A URL of another scheme
        // fails that cast, lands in the generic catch below, and gives null.
        if (requestURL.getProtocol().equalsIgnoreCase("http")) {

          conn = (HttpURLConnection) requestURL.openConnection();
        } else {

          conn = (HttpsURLConnection) requestURL.openConnection();
          ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
              return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
          });
        }
        conn.setRequestProperty("Content-Type", "application/json");

        conn.setRequestProperty("Connection", "Keep-Alive");

        String udid = "";
        try {
          if(request.getRequestJson() !=null && request.getRequestJson().optJSONObject("request").has("UDID") && !TextUtils.isEmpty(request.getRequestJson().optJSONObject("request").optString("UDID")) && !request.getRequestJson().optJSONObject("request").optString("UDID").equals("null")) {
            udid = request.getRequestJson().optJSONObject("request").optString("UDID");
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        conn.setRequestProperty("x-clad-failover", failover);
        // Here the uuid comes from the shared provider. The POST task uses the request JSON's UDID
        // instead.
        conn.setRequestProperty("x-clad-uuid", Dorrarex.sharedInstance().getUuidProvider().getUuid());
        conn.setRequestProperty("x-clad-market", String.valueOf(0));
        conn.setRequestProperty("x-clad-version", "2.5.4");
        // When request JSON is present it must hold "app" and "request" objects. Otherwise
        // optJSONObject returns null, the call throws, and the catch below returns null.
        if(request.getRequestJson() !=null && request.getRequestJson().optJSONObject("app").has("appID")) {
          conn.setRequestProperty("x-clad-appid", request.getRequestJson().optJSONObject("app").getString("appID"));
        }
       if(request.getRequestJson() !=null && request.getRequestJson().optJSONObject("request").has("requestID")) {
          conn.setRequestProperty("x-clad-rqid", request.getRequestJson().optJSONObject("request").getString("requestID"));
        }

        conn.setRequestProperty("x-clad-os", "Android");

        Set<Map.Entry<String, List<String>>> entries =  Dorrarex.sharedInstance().getHeaderStore().getHeaders().entrySet();
        for(Map.Entry<String, List<String>> header:entries){

          // Only keys starting with "x-clad-" are copied. They are set after the fixed headers, so
          // a stored entry with the same name replaces the fixed value.
          if(header != null && header.getKey() != null && header.getValue() != null && header.getKey().startsWith("x-clad-")) {
            // The list's toString is stripped of its brackets, so ["a", "b"] is sent as "a, b".
            conn.setRequestProperty(header.getKey(), header.getValue().toString().substring(1, header.getValue().toString().length() - 1));
          }
        }

        // The device "ua" is used only when it is present, non-empty and not the literal text
        // "null"; otherwise the provider's agent is sent.
        if(request.getRequestJson() !=null && request.getRequestJson().optJSONObject("device") != null && request.getRequestJson().optJSONObject("device").has("ua") && !TextUtils.isEmpty(request.getRequestJson().optJSONObject("device").optString("ua"))&&!request.getRequestJson().optJSONObject("device").optString("ua").equals("null")) {
          conn.setRequestProperty("User-Agent", request.getRequestJson().optJSONObject("device").optString("ua"));
        }else{
          conn.setRequestProperty("User-Agent", UserAgentProvider.getUserAgent());
        }


        conn.setConnectTimeout(NetworkConfig.connectTimeout);
        conn.setReadTimeout(NetworkConfig.readTimeout);
        // Automatic redirects stay within one protocol. An http to https hop is left to the manual
        // loop in run.
        conn.setInstanceFollowRedirects(true);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setRequestMethod("GET");


        return conn;
      }  catch (UnknownHostException e2) {
        e2.printStackTrace();
        return null;

      } catch (Exception e) {

        e.printStackTrace();

        return null;
      }

    } catch (Throwable t) {
      // Failures outside the inner try, such as a MalformedURLException from new URL or an
      // exception from encoding, are rethrown unchanged. Run's catch blocks then handle them as a
      // failed attempt.
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable, checked ones included, without wrapping or declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
