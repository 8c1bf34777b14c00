/*
 * Runs one API request with a countdown of attempts. Subclasses supply a configured connection
 * through openConnection, and run sends it, follows redirects by hand, reads the body and hands
 * the outcome to the request's listener. Failures reach the listener only on the attempt where the
 * counter equals 1. Any 2xx or 3xx response forces that state, so the loop ends after it. For
 * non-GET requests the body is parsed as JSON: an object succeeds when its status is a multiple of
 * 1000, an array is wrapped and reported as success, and any other value is an error.
 */
package com.dorrarex.SDK;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

abstract class HttpRequestTask implements Runnable {
  protected ApiRequest request;
  /**
   * Attempt budget. The loop always runs at least once but reports failures only at 1, so a value
   * below 1 never delivers a failure to the listener.
   */
  protected int retries = 0;
  protected final SSLContext sslContext;
  /**
   * Passed to subclasses, which send it as the x-clad-failover header.
   */
  protected String failover;

  HttpRequestTask(final ApiRequest request, final SSLContext sslContext,
      final int retries, String failover) {
    super();

    this.sslContext = sslContext;
    this.retries = retries;
    this.request = request;
    this.failover = failover;

    // This sets the *default* system level behavior
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
      System.setProperty("http.keepAlive", "false");
    }
  }


  /**
   * Must return a configured connection, or null when none could be built. On null, run reports a
   * network error once and stops without retrying.
   */
  protected abstract HttpURLConnection openConnection(ApiRequest request);

  @Override
  public void run() {

    // The measured span ends at the first response code, before redirects and body reading, and is
    // the duration sent to EventTracker.
    long requestStartTime =System.currentTimeMillis();
    long requestEndTime=0;
    // A missing request ends silently, because there is no listener to tell.
    if(this.request==null) {
      return;
    }

    // Counts down: with retries 3 the attempts run at 3, 2 and 1, and only the third reports
    // failures.
    int requestAttempt = this.retries;
    do {
      InputStream in = null;
      HttpURLConnection urlConnection = null;
      BufferedInputStream bin = null;
      try {
        int responseCode = 0;
        urlConnection = this.openConnection(this.request);
        if (urlConnection != null)
          LogUtil.info("Dorrarex","URL request "+urlConnection.getURL().toString()+"method "+urlConnection.getRequestMethod());
        if (urlConnection != null)
          responseCode = urlConnection.getResponseCode();
        requestEndTime=System.currentTimeMillis();

        // A null connection is reported once and ends the task, whatever attempts remain; finally
        // still runs.
        if (urlConnection == null) {
          this.request.getListener().onResponse(null,null,new Error(ErrorCode.NETWORK_ERROR_CODE_API.toString()));
          return;
        }


        boolean followRedirect = true;
        // Follows 301, 302 and 303 by hand, typically those the connection did not follow itself,
        // such as a switch between http and https. Each hop is a fresh connection carrying only
        // User-Agent, x-clad-version and possibly the cookie. Any other status, or a 21st hop,
        // ends the loop.
        int redirects = 0;
        while (followRedirect) {
              // On the first pass this is the cached code of the original connection, so no second
              // request is made.
              int state = urlConnection.getResponseCode();
              switch (state) {
                case 200:
                  followRedirect = false;
                  break;

                case 302:
                case 301:
                case 303:
                  if (++redirects > 20) {
                    followRedirect = false;
                    break;
                  }
                  followRedirect = true;
                  String redirectURL = urlConnection.getHeaderField("location");
                  String cookie = urlConnection.getHeaderField("Set-Cookie");
                  URL previousURL = urlConnection.getURL();
                  URL nextURL = new URL(previousURL, redirectURL);
                  urlConnection.disconnect();
                  urlConnection = (HttpURLConnection) nextURL.openConnection();

                  urlConnection.setRequestProperty("User-Agent", UserAgentProvider.getUserAgent());
                  urlConnection.setRequestProperty("x-clad-version", "2.5.4");
                  if (cookie != null && mayForwardCookie(previousURL, nextURL)) {
                    urlConnection.setRequestProperty("Cookie", cookie);
                  }
                  // Connecting here lets the next pass read the new hop's status.
                  urlConnection.connect();
                  break;
                default:
                  followRedirect = false;
                  break;

              }
        }
        boolean success = true;
        HttpResponse response = new HttpResponse();
        // Success is judged on the first response code. An initial 302 counts as success and its
        // body is read from the last hop, while 4xx and 5xx read the error stream. Headers are
        // attached only on success.
        if (responseCode >= 200 && responseCode < 400) {
          response.setHeaders(urlConnection.getHeaderFields());
          in = urlConnection.getInputStream();
          success = true;
        } else {
          success = false;
          in = urlConnection.getErrorStream();
        }

        bin = new BufferedInputStream(in);

        ByteArrayOutputStream buffer = null;
        // GET bodies are never read, so the buffer stays empty. A GET failure then carries an
        // empty message, and a GET success yields headers only.
        if(!urlConnection.getRequestMethod().toUpperCase().equals("GET")) {
          buffer = new ByteArrayOutputStream();
          int read = -1;
          while ((read = bin.read()) != -1)
            buffer.write(read);
        }else {
          buffer =new ByteArrayOutputStream();
        }

        LogUtil.info("DorrarexAPI", "HTTP response code was " + responseCode + " from submitting event data: "
                + this.request.getUrl());
        if (!success){

          // A failure is reported with the body text only on the last attempt. The continue passes
          // through finally, which decrements the counter, and then the loop test retries.
          if(requestAttempt==1){

            this.request.getListener().onResponse(response,null,new Error(buffer.toString("UTF-8")));
          }
          continue;
        } else {

          // Once a response has arrived, errors are reported and the request is not retried
          requestAttempt = 1;
          if (!urlConnection.getRequestMethod().toUpperCase().equals("GET")) {


            Object responseValue = null;
            JSONTokener tokener = null;
            try {
              // nextValue picks the type from the first token: '{' gives an object, '[' gives an
              // array, and anything else gives a string, number, boolean or null.
              tokener = new JSONTokener(buffer.toString());

              if (tokener != null) {
                responseValue = tokener.nextValue();
              }
            } catch (JSONException e) {
              e.printStackTrace();

              // The counter is already 1 here, so malformed JSON is always reported with no body
              // and no error, and the task ends.
              if(requestAttempt==1) {

                this.request.getListener().onResponse(response,null,null);
                return;
              }
            }
            if (responseValue instanceof JSONObject) {
              JSONObject responseJSON = new JSONObject(buffer.toString("UTF-8"));

              try {

                Map<String,Object> eventObject=new HashMap<String, Object>();

                eventObject.put("url",urlConnection.getURL());
                eventObject.put("statusCode",urlConnection.getResponseCode());
                // A missing requestID makes getString throw. The catch below turns that into an
                // error report.
                eventObject.put("requestid",this.request.getRequestJson().optJSONObject("request").getString("requestID"));


                if (ConnectivityUtils.isConnected(Dorrarex.sharedInstance().getContext())) {
                  // If both Wi-Fi and mobile report connected, MOBILE is written last and wins.
                  if (ConnectivityUtils.isWifiConnected(Dorrarex.sharedInstance().getContext())) {
                    eventObject.put("networkType", NetworkType.WIFI);
                  }
                  if (ConnectivityUtils.isMobileConnected(Dorrarex.sharedInstance().getContext())) {
                    eventObject.put("networkType", NetworkType.MOBILE);
                  }
                }
                EventTracker.track("network",eventObject,2,requestEndTime - requestStartTime);

                // The status text is parsed as a long: "2000" leaves remainder 0 and succeeds,
                // while "2001" leaves 1 and is an error. Non-numeric text throws and is reported
                // by the catch.
                if (responseJSON != null && responseJSON.has("status") && Long.parseLong(responseJSON.getString("status")) % 1000L == 0L){
                  this.request.getListener().onResponse(response, responseJSON, null);
                  LogUtil.info("DorrarexAPI","request "+this.request.getUrl()+" success");
                  return;
                }
                else {
                  if(requestAttempt==1) {

                    this.request.getListener().onResponse(response, null, new Error(buffer.toString("UTF-8")));
                  }
                  LogUtil.errorDetail("Dorrarex", ErrorCode.API_ERROR_ALTHOUGH_SUCCESS.toString(), responseJSON.optString("message"));
                }
              } catch (Exception e) {
                e.printStackTrace();
                if(requestAttempt==1) {

                  this.request.getListener().onResponse(response,null,new Error(buffer.toString("UTF-8")));
                }
              }
              // With the counter at 1, finally brings it to 0, so this continue ends the loop.
              continue;
            } else if (responseValue instanceof JSONArray) {
              JSONObject res=new JSONObject();
              // The array is wrapped as {"array": [...]} so the listener always receives a
              // JSONObject.
              res.put("array", new JSONArray(buffer.toString("UTF-8")));
              try {



                if (res != null) {
                  this.request.getListener().onResponse(response, res, null);
                  LogUtil.info("DorrarexAPI","request "+this.request.getUrl()+" success");
                }
                else {
                  if(requestAttempt==1) {

                    this.request.getListener().onResponse(response,null, new Error(buffer.toString("UTF-8")));
                  }
                  LogUtil.errorDetail("Dorrarex", ErrorCode.API_ERROR_ALTHOUGH_SUCCESS.toString(), res.getString("message"));
                  continue;
                }
              } catch (Exception e) {
                e.printStackTrace();
                if(requestAttempt==1) {

                  this.request.getListener().onResponse(response,null,new Error(buffer.toString("UTF-8")));
                }
                continue;
              }

            }else {
              // Any other top-level value, such as a bare number or string, is reported as an
              // error carrying the raw body.
              if(requestAttempt==1) {

                this.request.getListener().onResponse(response,null,new Error(buffer.toString("UTF-8")));
              }
              continue;
            }
          } else {

            // For GET, success hands the listener headers only and no JSON.
            this.request.getListener().onResponse(response,null,null);
            return;
          }

        }

        // Reached after an array response is reported. Finally still runs before the task ends.
        return;

      }catch (RuntimeException e) {
        // Each catch builds the error from the exception's message and reports it only on the last
        // attempt. Earlier attempts just loop again.
        Error error=new Error(e.getMessage());
        if(requestAttempt==1){

          this.request.getListener().onResponse(null,null,error);
        }
      }catch (UnknownHostException e) {
        Error error=new Error(e.getMessage());
        if(requestAttempt==1){

          this.request.getListener().onResponse(null,null,error);
        }
      }catch (Exception e) {
        e.printStackTrace();
        // Only this generic branch prints the trace and logs the exception detail.
        LogUtil.debugDetail("DorrarexAPI",
                ErrorCode.API_ERROR_WHILE_SUBMIT_EXCEPTION.toString(), e.getMessage());
        Error error=new Error(e.getMessage());
        if(requestAttempt==1){

          this.request.getListener().onResponse(null,null,error);
        }
      }catch (Error e){
        Error error=new Error(e.getMessage());
        if(requestAttempt==1){

          this.request.getListener().onResponse(null,null,error);
        }
      }finally {
        // Closes the buffered stream, then the raw stream, then the connection, ignoring close
        // failures.
        if (bin != null) {
          try {
            bin.close();
          } catch (IOException e) {
          }

        }
        if (in != null) {
          try {
            in.close();
          } catch (IOException ex) { }
        }
        if (urlConnection != null)
          urlConnection.disconnect();
        // Runs on every path, including return and continue. After a return the loop condition is
        // not tested again.
        requestAttempt--;
      }
    } while (requestAttempt > 0);
  }

  private static boolean mayForwardCookie(URL from, URL to) {
    if (from.getHost() == null || !from.getHost().equalsIgnoreCase(to.getHost())) {
      return false;
    }
    return !("https".equalsIgnoreCase(from.getProtocol()) && !"https".equalsIgnoreCase(to.getProtocol()));
  }

}
