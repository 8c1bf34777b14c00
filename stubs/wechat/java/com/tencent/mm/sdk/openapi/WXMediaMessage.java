package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat app SDK class of this name; only the members the SDK reaches by
 * reflection.
 */
public class WXMediaMessage {
    /**
     * Declared as Object here; the real SDK declares IMediaObject.
     */
    public Object mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;
}
