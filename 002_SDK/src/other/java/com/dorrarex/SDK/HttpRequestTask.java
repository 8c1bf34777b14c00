/*
 * A base Runnable handles one API request: subclasses supply openConnection, and run drives up to
 * retryCount attempts. Each attempt follows redirects, reads the body, parses it as JSON and
 * reports the outcome through the request's ApiRequestCallback. Most failures are reported only
 * when retry is 1, so the callback hears of them only on the last attempt, while a usable JSON
 * reply reports success at once and stops the loop. A successful JSON object reply also sends a
 * network event with timing and network type to EventReporter. The counter goes down in finally,
 * so every path through an attempt, exceptions included, uses up one try.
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
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Http request task to be implemented by subclasses
 */
abstract class HttpRequestTask implements Runnable {
    protected ApiRequest request;
    /**
     * Shared TLS context from ApiClient, which is null when no pin certificates are configured.
     */
    protected final SSLContext sslContext;
    /**
     * Number of attempts run makes, where 1 means a single try whose failures are reported at
     * once.
     */
    protected int retryCount;
    protected String failover;

    HttpRequestTask(ApiRequest request, SSLContext sslContext, int retryCount, String failover) {
        this.sslContext = sslContext;
        this.retryCount = retryCount;
        this.request = request;
        this.failover = failover;
        // The system property is process-wide, so it affects every HttpURLConnection, not only
        // this task's.
        if (Build.VERSION.SDK_INT < 8) {
            // disable http keepalive, this option only use before android version 2.2
            System.setProperty("http.keepAlive", "false");
        }
    }

    protected abstract HttpURLConnection openConnection(ApiRequest request);

    @Override
    public void run() {
        // Start time for the network event's duration. It is taken before the first attempt, so on
        // a later attempt the duration includes the earlier tries.
        long submitTime = System.currentTimeMillis();
        if (request == null) {
            return;
        }
        // retry counts down from retryCount, and the value 1 marks the last attempt, the one
        // allowed to report a failure. With retryCount 3, the attempts run with retry at 3, 2 and
        // 1.
        int retry = retryCount;
        do {
            HttpURLConnection urlConnection = null;
            BufferedInputStream in = null;
            try {
                urlConnection = openConnection(request);

                if (urlConnection != null) {
                    Logger.info("Dorrarex", "URL request " + urlConnection.getURL().toString() + "method " + urlConnection.getRequestMethod());
                }

                // getResponseCode sends the request and waits for the reply, and the 200 to 399
                // test below uses this first code.
                int statusCode = urlConnection != null ? urlConnection.getResponseCode() : 0;
                long sendTime = System.currentTimeMillis();
                // A missing connection ends the whole task at once with a network error, even when
                // attempts remain.
                if (urlConnection == null) {
                    Error error = new Error(ErrorCode.NETWORK_ERROR_CODE_API.toString());
                    request.getCallback().onComplete(null, null, error);
                    break;
                }
                boolean isRedirect = true;
                // Follows 301, 302 and 303 by hand. Set-Cookie is carried over as Cookie, and
                // User-Agent and version are set again because the new connection starts with no
                // headers. Any other code, or a 21st hop, ends the loop.
                int redirects = 0;
                while (isRedirect) {
                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        isRedirect = false;
                    } else if ( responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                            responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                            responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                        isRedirect = ++redirects <= 20;
                        if (!isRedirect) {
                            break;
                        }
                        // Location and Set-Cookie must be read before disconnect releases the old
                        // connection.
                        String newUrl = urlConnection.getHeaderField("location");
                        String cookies = urlConnection.getHeaderField("Set-Cookie");
                        urlConnection.disconnect();
                        // The new connection gets no timeouts or content type, only the headers
                        // set below.
                        urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();
                        urlConnection.setRequestProperty("User-Agent", UserAgentUtil.getDefaultUserAgent());
                        urlConnection.setRequestProperty("x-clad-version", "2.5.0");
                        if (cookies != null) {
                            urlConnection.setRequestProperty("Cookie", cookies);
                        }
                        urlConnection.connect();
                    } else {
                        isRedirect = false;
                    }
                }

                //parse response header
                ResponseData responseData = new ResponseData();
                InputStream inputStream;
                boolean success;
                // Codes 200 to 399 count as success: the headers are kept and the normal input
                // stream is read. Any other code reads the error stream and leaves the headers in
                // ResponseData unset.
                if (statusCode >= 200 && statusCode < 400) {
                    success = true;
                    Map<String, List<String>> headers = urlConnection.getHeaderFields();
                    responseData.setHeaders(headers);
                    inputStream = urlConnection.getInputStream();
                } else {
                    success = false;
                    inputStream = urlConnection.getErrorStream();
                }
                in = new BufferedInputStream(inputStream);
                //parse response content
                ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream(urlConnection.getContentLength() + 1);
                // The body is read byte by byte only for non-GET requests. For GET the buffer
                // stays empty, so any error text built from it is empty.
                if (!urlConnection.getRequestMethod().toUpperCase().equals("GET")) {
                    int current;
                    while ((current = in.read()) != -1) {
                        byteArrayOut.write(current);
                    }
                }

                Logger.info("DorrarexAPI", "HTTP response code was " + statusCode + " from submitting event data: " + request.getUrl());
                if (!success) {
                    // An HTTP failure code reaches the callback only on the last attempt, and
                    // earlier attempts fall through to finally and try again.
                    if (1 == retry) {
                        request.getCallback().onComplete(responseData, null,
                                new Error(byteArrayOut.toString("UTF-8")));
                    }
                } else {
                    // a response arrived, so this attempt is the last one
                    retry = 1;
                    // GET responses are not read; report completion without a body
                    if (urlConnection.getRequestMethod().toUpperCase().equals("GET")) {
                        request.getCallback().onComplete(responseData, null, null);
                        break;
                    }
                    // nextValue decides the shape: a body starting with { gives a JSONObject and
                    // one starting with [ gives a JSONArray. Any other value, such as a bare
                    // string or number, falls to the final else.
                    Object json = null;
                    try {
                        JSONTokener jsonTokener = new JSONTokener(byteArrayOut.toString());
                        if (jsonTokener != null) {
                            json = jsonTokener.nextValue();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // retry is already 1 on this path, so JSON that cannot be parsed always
                        // reports completion with neither body nor error, and the task stops.
                        if (1 == retry) {
                            request.getCallback().onComplete(responseData, null, null);
                            break;
                        }
                    }
                    // parse response content to JsonObject or JsonArray
                    if (json instanceof JSONObject) {
                        // Parsed again from the UTF-8 decoding of the bytes, while the tokener
                        // above read toString with the platform's default charset.
                        JSONObject jsonResult = new JSONObject(byteArrayOut.toString("UTF-8"));
                        try {
                            Map<String, Object> report = new HashMap<String, Object>();
                            report.put("url", urlConnection.getURL());
                            report.put("statusCode", urlConnection.getResponseCode());
                            // getString throws when the params lack request.requestID. That skips
                            // the event, and the catch below reports an error.
                            report.put("requestid", request.getParams().optJSONObject("request").getString("requestID"));
                            if (ConnectivityUtils.isConnected(Dorrarex.sharedInstance().getContext())) {
                                // The two checks are independent, so when Wi-Fi and mobile both
                                // report connected, the MOBILE value is the one kept.
                                if (ConnectivityUtils.isWifiConnected(Dorrarex.sharedInstance().getContext())) {
                                    report.put("networkType", NetworkType.WIFI);
                                } if (ConnectivityUtils.isMobileConnected(Dorrarex.sharedInstance().getContext())) {
                                    report.put("networkType", NetworkType.MOBILE);
                                }
                            }
                            // The duration passed is sendTime minus submitTime, the time from task
                            // start until the first response code arrived.
                            EventReporter.report("network",
                                    report,
                                    2, sendTime - submitTime);
                            // The API status must be a number divisible by 1000. For example,
                            // status 2000 counts as success and 2001 as failure. A missing status
                            // takes the failure branch, and a non-numeric one throws in parseLong
                            // and is reported by the catch below.
                            if (jsonResult == null || !jsonResult.has("status") ||
                                    Long.parseLong(jsonResult.getString("status")) % 1000 != 0) {
                                if (1 == retry) {
                                    request.getCallback().onComplete(responseData, null, new Error(byteArrayOut.toString("UTF-8")));
                                }
                                Logger.error("Dorrarex", ErrorCode.API_ERROR_ALTHOUGH_SUCCESS.toString(), jsonResult.optString("message"));
                            } else {
                                request.getCallback().onComplete(responseData, jsonResult, null);
                                Logger.info("DorrarexAPI", "request " + request.getUrl() + " success");
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (1 == retry) {
                                request.getCallback().onComplete(responseData, null,
                                        new Error(byteArrayOut.toString("UTF-8")));
                            }
                        }
                    } else if (json instanceof JSONArray) {
                        // An array body is wrapped under the key array, so callers always receive
                        // a JSONObject.
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("array", new JSONArray(byteArrayOut.toString("UTF-8")));
                        try {
                            if (jsonResult == null) {
                                if (1 == retry) {
                                    request.getCallback().onComplete(responseData, null,
                                            new Error(byteArrayOut.toString("UTF-8")));
                                }
                                Logger.error("Dorrarex", ErrorCode.API_ERROR_ALTHOUGH_SUCCESS.toString(), jsonResult.getString("message"));
                            } else {
                                request.getCallback().onComplete(responseData, jsonResult, null);
                                Logger.info("DorrarexAPI", "request " + request.getUrl() + " success");
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (1 == retry) {
                                request.getCallback().onComplete(responseData, null,
                                        new Error(byteArrayOut.toString("UTF-8")));
                            }
                        }
                    } else {
                        // A body that is valid JSON but neither an object nor an array, such as a
                        // bare string or number, is reported as an error.
                        if (1 == retry) {
                            request.getCallback().onComplete(responseData, null,
                                    new Error(byteArrayOut.toString("UTF-8")));
                        }
                    }
                }

            } catch (RuntimeException e) {
                // All three handlers build an Error from the exception message and report it only
                // when retry is 1. The generic handler also logs API_ERROR_WHILE_SUBMIT_EXCEPTION.
                Error error = new Error(e.getMessage());
                if (1 == retry) {
                    request.getCallback().onComplete(null, null, error);
                }
            } catch (UnknownHostException e) {
                //For UnknownHost exception capture
                Error error = new Error(e.getMessage());
                if (1 == retry) {
                    request.getCallback().onComplete(null, null, error);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("DorrarexAPI", ErrorCode.API_ERROR_WHILE_SUBMIT_EXCEPTION.toString(), e.getMessage());
                Error error = new Error(e.getMessage());
                if (1 == retry) {
                    request.getCallback().onComplete(null, null, error);
                }
            } finally {
                // The stream and the connection are closed after every attempt, whether it
                // reported, broke out or threw.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                // This also runs on break, but the loop has already been left, so the changed
                // count no longer matters.
                --retry;
            }
        } while (retry > 0);
    }

}
