/*
 * Names the server API operations, each paired with a fixed integer code from 0 to 11 that getCode
 * returns; the codes follow declaration order, so ordinal() equals getCode() for every constant.
 */
package com.dorrarex.SDK;

enum ApiModel {

    DORRAREX_API_MODEL_ACTIVE(0),
    DORRAREX_API_MODEL_UPDATECONFIG(1),
    DORRAREX_API_MODEL_PRELOADADLIST(2),
    DORRAREX_API_MODEL_PLAYAD(3),
    DORRAREX_API_MODEL_ACTION(4),
    DORRAREX_API_MODEL_REPORT(5),
    DORRAREX_API_MODEL_PRELOADCHECK(6),
    DORRAREX_API_MODEL_SHARE(7),
    DORRAREX_API_MODEL_LOG(8),
    DORRAREX_API_MODEL_SPASHADPRELOAD(9),
    DORRAREX_API_MODEL_SPASHADPLAY(10),
    DORRAREX_API_MODEL_SPASHADREPORT(11);

    private final int code;

    public int getCode() {
        return code;
    }



    ApiModel(int i) {
        code = i;
    }
}
