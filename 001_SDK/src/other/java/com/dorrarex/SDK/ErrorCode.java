/*
 * Defines error codes grouped by hundreds, each with an optional text. Only the head of each group
 * states its number, and the constants after it number themselves from a running counter. toString
 * renders a constant as "[code]description".
 */
package com.dorrarex.SDK;

/**
 * 错误
 */
enum ErrorCode {
    //100
    SDK_ERROR_CODE(100),
    SDK_ERROR_CODE_INVAILD_APPID("current no have Preload Item,if you request only, please wait download finished."),
    SDK_ERROR_CODE_NO_PRELOAD_ITEM("current no have Preload Item,if you request only, please wait download finished."),

    //200
    API_ERROR_CODE(200),
    API_ERROR_CODE_ACTIVE("active request fail"),
    API_ERROR_CODE_UPDATECONFIG("updateconfig request fail"),
    API_ERROR_CODE_PRELOAD("preload request fail"),
    API_ERROR_CODE_PLAYAD("playad request fail"),
    API_ERROR_CODE_ACTION("action request fail"),
    API_ERROR_CODE_REPORT("report request fail"),

    //300
    NETWORK_ERROR_CODE(300),
    NETWORK_ERROR_CODE_DNS(),
    NETWORK_ERROR_CODE_STATIC("the static server domain dns failed"),
    NETWORK_ERROR_CODE_API("the api server domain dns failed"),

    //400
    DOWNLOAD_ERROR_CODE(400),
    DOWNLOAD_ERROR_CODE_INVAILDURL("donwload url is invaild ,please check url"),
    DOWNLOAD_ERROR_CODE_CANCEL(),

    //500
    FILE_ERROR_CODE(500),
    FILE_ERROR_CODE_INVAILD_ZIP("zip file can't unzip ,please check zipfile"),
    FILE_ERROR_CODE_NOT_EXIST("file not  exist ,please check is downloaded"),
    //600
    LOCATION_ERROR_CODE(600),
    LOCATION_ERROR_CODE_INVAILD_CCI("Invaild cell info ,please check sim card"),

    //700
    ADITEM_ERROR_CODE(700),
    ACTION_ERROR_CODE_INVAILD_ACTIONURL("Invaild action URL ,please check dashboard setting"),

    //800
    SERVER_ERROR_CODE(800),

    //900
    IEC_ERROR_CODE(900),
    IEC_ERROR_CODE_INVAILD_IEC_ZIP("Invaild iec file,please check zip file"),
    IEC_ERROR_CODE_UNKNOWFUNCTION("please Check IEC is Right .UnKnow IEC JS Function: ");


    private final int code;
    private String description;

    /**
     * Constants are built in declaration order, so each constant without a number takes the
     * counter left by the one above. SDK_ERROR_CODE(100) sets the counter to 101, so
     * SDK_ERROR_CODE_INVAILD_APPID gets 101 and SDK_ERROR_CODE_NO_PRELOAD_ITEM gets 102, and
     * API_ERROR_CODE(200) restarts the count at 201. Inserting or moving a constant shifts every
     * code after it in its group.
     */
    ErrorCode() {
        this(CodeCounter.count);
        this.description = "";
    }

    /**
     * Goes through the int constructor first, which sets an empty description and advances the
     * counter, then replaces the description with msg.
     */
    ErrorCode(String msg) {
        this(CodeCounter.count);
        this.description = msg;
    }

    ErrorCode(int code) {
        this.code = code;
        this.description = "";
        //更新序号计数器
        CodeCounter.count = code + 1;
    }

    @Override
    public String toString() {
        return "[" + code + "]" + description;
    }

    /**
     * The counter lives in a nested class because an enum constructor may not read the enum's own
     * non-constant static fields.
     */
    private static class CodeCounter {
        private static int count = 0;
    }


}
