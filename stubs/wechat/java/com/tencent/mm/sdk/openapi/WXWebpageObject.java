package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat app SDK class of this name; only the members the SDK reaches by
 * reflection.
 */
public class WXWebpageObject {
    public String webpageUrl;
}
