/*
 * Lists the API modules; each constant stores its code explicitly, 0 through 8 in declaration
 * order, and getCode returns it, so reordering the constants does not change any code.
 */
package com.dorrarex.SDK;

 enum ApiModel {

    /**
     * 接口模块
     */
    DORRAREX_API_MODEL_ACTIVE(0),
    DORRAREX_API_MODEL_UPDATECONFIG(1),
    DORRAREX_API_MODEL_PRELOADADLIST(2),
    DORRAREX_API_MODEL_PLAYAD(3),
    DORRAREX_API_MODEL_ACTION(4),
    DORRAREX_API_MODEL_REPORT(5),
    DORRAREX_API_MODEL_PRELOADCHECK(6),
    DORRAREX_API_MODEL_SHARE(7),
    DORRAREX_API_MODEL_LOG(8);

    private final int code;

    ApiModel(int code) {
        this.code = code;
    }


    public int getCode() {
        return code;
    }
}
