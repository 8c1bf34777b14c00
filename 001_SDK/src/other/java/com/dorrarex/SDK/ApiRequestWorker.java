/*
 * Sends queued requests over HTTP or HTTPS and reports each result through the callback stored
 * with the request. run drains the PreferenceStore with pollItem until it returns null or the
 * thread is interrupted. For each item, openConnection builds the URL, signing it when the item
 * holds a route rather than a full address, and posts the JSON body. run then reads the whole
 * response and judges success by status code and, for addresses under baseUrl, by the message
 * field. It passes either the parsed JSON or an Error to the item's callback.
 */
package com.dorrarex.SDK;

import android.os.Build;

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

/**
 * 处理接口请求
 */
class ApiRequestWorker implements Runnable {

    /**
     * Supplies both the items to send and the session ID and app ID used to build and sign route
     * URLs.
     */
    private final PreferenceStore queue;
    private final AdIdProvider store;
    private final String baseUrl;
    private final SSLContext    sslContext;

    ApiRequestWorker(String baseUrl, PreferenceStore queue , AdIdProvider store , SSLContext sslContext) {
        this.baseUrl = baseUrl;
        this.queue = queue;
        this.store = store;
        this.sslContext = sslContext;

        // Below API level 8 this turns HTTP keep-alive off through a system property, which
        // affects every connection in the process, not only this worker's.
        if (Build.VERSION.SDK_INT < 8) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * 创建一个连接
     * @param data
     * @param requestAddress
     * @return
     * @throws IOException
     */
    private HttpURLConnection openConnection(String data, String requestAddress) throws IOException {
        //转换请求数据
        String input = FileUtils.toUtf8(data);
        URL url;
        // A route is anything not starting with "http" and is appended to baseUrl as is. With
        // route "/active" and session ID "s1", path is baseUrl + "/active/s1". The sign is the MD5
        // hex of the UTF-8 bytes of "POST" + path + body + appId, and the final URL is path +
        // "?sign=" + sign, so the signed string covers the path but not the query.
        if(!requestAddress.startsWith("http")) {//如果是路由则进行拼接
            //拼接url
            StringBuilder builder;
            builder = new StringBuilder();
            builder.append(baseUrl);
            builder.append(requestAddress);
            builder.append("/");
            builder.append(queue.getSessionId());
            String path = builder.toString();

            //重新设置SIGN
            builder = new StringBuilder();
            builder.append("POST");
            builder.append(path);
            builder.append(input);
            builder.append(queue.getAppId());
            String dataStr = builder.toString();
            String sign = FileUtils.md5Hex(FileUtils.toUtf8(dataStr));

            url = new URL( path + "?sign=" + sign);
        }else{
            url = new URL(requestAddress);
        }

        LogUtil.d("DorrarexAPI", "post data:"+input);
        // Try to get a SSL or non-SSL connection
        HttpURLConnection connection = null;

        URI url_uri = null;
        try {
            url_uri = url.toURI();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // A URL that cannot be converted to a URI makes this method return null instead of
        // throwing.
        if (url_uri == null) {
            return null;
        }
        // Any scheme other than http, compared case-insensitively, is opened as HTTPS; the custom
        // socket factory is installed only when an SSLContext was given, and otherwise the
        // platform default applies.
        if (url_uri.getScheme().equalsIgnoreCase("http")) {
            connection = (HttpURLConnection)url.openConnection();
        } else {
            HttpsURLConnection httpsConn = (HttpsURLConnection)url.openConnection();
            if (sslContext != null) {
                httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
            }
            connection = httpsConn;
        }

        // Set content type for request
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Connection","Keep-Alive");// 维持长连接
        connection.setConnectTimeout(30 * 1000);//30秒
        connection.setReadTimeout(30 * 1000);//30秒
        connection.setUseCaches(false);
        connection.setDoInput(true);

        int    requestLength;

            requestLength = data.length();
        if (requestLength >= 0) {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            try {
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(input);
                writer.flush();
                writer.close();
                os.close();
            } catch (IOException e) {
                // Disconnecting also closes the streams of a connection that never reaches the caller.
                connection.disconnect();
                throw e;
            }

        } else {
            connection.setDoOutput(false);
        }

        return connection;
    }


    @Override
    public void run() {
        // 从队列里获取请求数据
        EventItem item = queue.pollItem();

        // The interrupt flag is checked only between items, so an interrupt never cuts off a
        // request that is already in flight.
        while (item != null &&
                !Thread.currentThread().isInterrupted()) {
            HttpURLConnection connection = null;

            InputStream       is = null;
            BufferedInputStream bis = null;
            try {
                connection = openConnection(item.getData(),item.getUrl());
                int responseCode = 0;
                if(connection !=null){
                    // 执行请求
                    responseCode = connection.getResponseCode();
                }

                String message = null;

                LogUtil.d("DorrarexAPI", "URL request " + connection.getURL().toString()
                        + "method " + connection.getRequestMethod());

                // Codes 200 to 399 are read from the normal input stream and all others from the
                // error stream; 3xx bodies are read too but count as failures below, since only
                // 2xx is success.
                if (responseCode >= 200 && responseCode < 400) {
                    is = connection.getInputStream();
                } else {
                    is = connection.getErrorStream();
                }
                bis = new BufferedInputStream(is);
                // The +1 turns the -1 that getContentLength gives for an unknown length into a
                // capacity of 0, because a negative size would throw; the buffer grows as bytes
                // are copied one at a time.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(connection.getContentLength() + 1);
                int c = -1;
                while ((c = bis.read()) != -1) {
                    baos.write(c);
                }

                boolean failed = true;
                if (responseCode >= 200 && responseCode < 300) {
                    failed = false;
                }

                LogUtil.d("DorrarexAPI", "HTTP error response code was " + responseCode
                        + " from submitting event data: " + item.getUrl());

                if(failed==false){//成功
                    //将返回的值转成json
                    JSONObject resp = new JSONObject(baos.toString("UTF-8"));
                    //判断url中是否路由地址（头部），如果是，则提示消息是否有错，如果有错，就返回错误消息
                    boolean handled = false;
                    try{
                        // Only responses from addresses under baseUrl must carry message "OK" in
                        // any case. For example, {"message":"ok"} succeeds and {"message":"fail"}
                        // yields an Error holding the raw body. A missing message throws
                        // JSONException, which the catch below turns into that same Error.
                        if(connection.getURL().toString().startsWith(baseUrl)){
                            if(resp!=null&&resp.getString("message").equalsIgnoreCase("OK")){
                                handled = true;
                                item.getCallback().handle(resp, null);
                                LogUtil.i("DorrarexAPI", "request " + item.getUrl() + " success");
                            }else{
                                item.getCallback().handle( null,new Error(baos.toString("UTF-8")));
                            }
                        }else{//其他的地址不处理其消息
                            handled = true;
                            item.getCallback().handle(resp, null);
                        }
                    }catch(Exception e1){
                        e1.printStackTrace();
                        // A throw from the success callback itself is not reported as a failure.
                        if (!handled) {
                            item.getCallback().handle( null,new Error(baos.toString("UTF-8")));
                        }
                    }
                }
                else {
                    item.getCallback().handle( null,new Error(baos.toString("UTF-8")));
                }

            }catch(RuntimeException e){
                Error err = new Error(e.getMessage());
                item.getCallback().handle( null,err);

            }
            catch (Exception e) {
                LogUtil.e("DorrarexAPI", "Got exception while trying to submit event data: " + e.getMessage());
                Error err = new Error(e.getMessage());
                item.getCallback().handle( null,err);
            } finally {
                // Cleanup and the next poll run whatever the outcome, so this loop never retries a
                // failed item and simply moves on to the next one.
                if (bis != null) {
                    try { bis.close(); } catch (IOException e){}
                }
                if (connection != null) {
                    connection.disconnect();
                }
                // 从队列里获取下一个数据
                item = queue.pollItem();
            }

        }
    }


}
