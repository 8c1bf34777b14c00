package com.tencent.mm.sdk.openapi;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WeChat API object a host app hands to the SDK. WeChat is another app, so this
 * only records each request it is sent.
 */
public class WXApiImplV10 {
    public final List<BaseReq> sent = new ArrayList<>();

    /**
     * Always returns true; the real SDK checks the request and WeChat first.
     */
    public boolean sendReq(BaseReq req) {
        sent.add(req);
        return true;
    }
}
