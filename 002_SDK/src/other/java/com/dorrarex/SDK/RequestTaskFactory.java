/*
 * Two static factories pick the concrete task for an HTTP method and pass the request, TLS
 * context, attempt count and failover value straight to the task constructors. ApiClient's
 * dispatch chooses between them.
 */
package com.dorrarex.SDK;

import javax.net.ssl.SSLContext;

public class RequestTaskFactory {
    public static HttpRequestTask createGetTask(ApiRequest request, SSLContext sslContext, int retryCount, String failover) {
        return new GetRequestTask(request, sslContext, retryCount, failover);
    }

    public static HttpRequestTask createPostTask(ApiRequest request, SSLContext sslContext, int retryCount,String failover) {
        return new PostRequestTask(request, sslContext, retryCount, failover);
    }
}
