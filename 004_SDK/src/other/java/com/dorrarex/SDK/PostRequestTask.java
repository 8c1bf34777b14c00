/*
 * Builds the POST connection for the base task's run loop and sends the body before returning it.
 * It opens HTTP or HTTPS by scheme, and sets x-clad headers from the request JSON, saved settings
 * and the shared header store. It then picks a User-Agent and timeouts and writes the encoded post
 * data as UTF-8. Because the body is written here, the request is already sent by the time run
 * asks for the response code. Setup failures disconnect the connection and return null, which run
 * reports as a network error.
 */
package com.dorrarex.SDK;

import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class PostRequestTask extends HttpRequestTask {

  PostRequestTask(ApiRequest request, SSLContext sslContext,
      int retries, String failover) {
    super(request, sslContext, retries, failover);
  }

  @Override
  protected HttpURLConnection openConnection(final ApiRequest request) {
    HttpURLConnection conn = null;

    try {
      String data = request.getPostData();
      String urls = request.getUrl();
      // The body is encoded before the URL is checked, and the encoded text is what gets logged
      // and written.
      String body = DisplayUtils.encode(data);
      // An empty URL is reported to the listener here, and null is returned.
      if(TextUtils.isEmpty(urls)){
        request.getListener().onResponse(null,null,new Error("URL is empty"));
        return null;
      }

      URL url = new URL(urls);
      LogUtil.debug("DorrarexAPI", "post data:" + body);

      URI uri = null;
      try {
        // Text that URL accepts but URI rejects, such as an unescaped space, gives a
        // URISyntaxException, so null is returned.
        uri = url.toURI();

      } catch (URISyntaxException e) {
        e.printStackTrace();
      }
      if(uri == null) {
        return null;
      }

      try {

        // Any scheme other than http is cast to HttpsURLConnection. Another scheme fails the cast,
        // is caught below, and gives null.
        if (uri.getScheme().equalsIgnoreCase("http")) {

          conn = (HttpURLConnection) url.openConnection();
        } else {

          conn = (HttpsURLConnection) url.openConnection();
          ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
              return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
          });
        }

        if(conn == null) {
          return null;
        }

        conn.setRequestProperty("Content-Type", "application/json");

        conn.setRequestProperty("Connection", "Keep-Alive");
        String udid = "";
        try {
          // The UDID is taken only when it is present, non-empty and not the literal "null";
          // otherwise x-clad-uuid is sent empty.
          if(request.getRequestJson() !=null && request.getRequestJson().optJSONObject("request").has("UDID") && !TextUtils.isEmpty(request.getRequestJson().optJSONObject("request").optString("UDID")) && !request.getRequestJson().optJSONObject("request").optString("UDID").equals("null")) {
            udid = request.getRequestJson().optJSONObject("request").optString("UDID");
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        conn.setRequestProperty("x-clad-failover", failover);
        conn.setRequestProperty("x-clad-uuid", udid);
        conn.setRequestProperty("x-clad-version", "2.5.4");
        // Unlike GET, this header is set without a check. A request JSON lacking "app" or "appID"
        // throws, the catch disconnects the connection, and null is returned.
        conn.setRequestProperty("x-clad-appid", request.getRequestJson().optJSONObject("app").getString("appID"));
        conn.setRequestProperty("x-clad-market", String.valueOf(0));
        // The tag from saved settings is sent only when it is non-empty.
        if(!TextUtils.isEmpty(Dorrarex.sharedInstance().getSettings().getString("x-clad-tag"))) {
          conn.setRequestProperty("x-clad-tag", Dorrarex.sharedInstance().getSettings().getString("x-clad-tag"));
        }
        if(request.getRequestJson() !=null && request.getRequestJson().optJSONObject("request").has("requestID")) {
        conn.setRequestProperty("x-clad-rqid", request.getRequestJson().optJSONObject("request").getString("requestID"));
      }

        conn.setRequestProperty("x-clad-os", "Android");

        Set<Map.Entry<String, List<String>>> entries =  Dorrarex.sharedInstance().getHeaderStore().getHeaders().entrySet();
        for(Map.Entry<String, List<String>> header:entries){

          if(header != null && header.getKey() != null && header.getValue() != null && header.getKey().startsWith("x-clad-")) {
            // The brackets of the list's toString are removed, so ["1.0"] is sent as 1.0.
            conn.setRequestProperty(header.getKey(), header.getValue().toString().substring(1, header.getValue().toString().length() - 1));
          }
        }

        if(request.getRequestJson() !=null && request.getRequestJson().optJSONObject("device") != null && request.getRequestJson().optJSONObject("device").has("ua") && !TextUtils.isEmpty(request.getRequestJson().optJSONObject("device").optString("ua"))&&!request.getRequestJson().optJSONObject("device").optString("ua").equals("null")) {
          conn.setRequestProperty("User-Agent", request.getRequestJson().optJSONObject("device").optString("ua"));
        }else{
          conn.setRequestProperty("User-Agent", UserAgentProvider.getUserAgent());
        }

        // Timeouts and headers must be set before the body block, because getOutputStream connects
        // and a connected HttpURLConnection rejects further setup.
        conn.setConnectTimeout(NetworkConfig.connectTimeout);
        conn.setReadTimeout(NetworkConfig.readTimeout);
        conn.setUseCaches(false);
        conn.setDoInput(true);

        // add the body data
        if (data.length() >= 0) {
          // setDoOutput and the POST method must be set before getOutputStream, which opens the
          // connection and sends the headers.
          conn.setDoOutput(true);
          conn.setRequestMethod("POST");
          OutputStream writer = conn.getOutputStream();
          BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(writer, "UTF-8"));
          wr.write(body);
          wr.flush();
          // Closing the writer pushes out any buffered bytes, so the full body is sent before the
          // connection is returned.
          wr.close();
          writer.close();
        } else {
          conn.setDoOutput(false);
        }

        return conn;
      }  catch (UnknownHostException e2) {
        // An unknown host usually shows up at getOutputStream, because that is where the
        // connection opens.
        e2.printStackTrace();
        // The caller never gets this connection, so it is released here, streams included.
        if (conn != null) {
          conn.disconnect();
        }
        return null;

      } catch (Exception e) {

        e.printStackTrace();
        if (conn != null) {
          conn.disconnect();
        }

        return null;
      }

    } catch (Throwable t) {
      // Failures before the inner try, such as a MalformedURLException from new URL or an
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
