package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat app SDK class of this name (no registry here serves that SDK); only the
 * members the SDK reaches by reflection.
 */
public abstract class BaseReq {
    public String transaction;
}
