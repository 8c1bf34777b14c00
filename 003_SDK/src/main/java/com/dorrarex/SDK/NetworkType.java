/*
 * Network kinds carrying integer codes 0 to 2, with fromCode mapping a code back to its constant.
 */
package com.dorrarex.SDK;

public enum NetworkType {
    DEFAULT(0), MOBILE(1), WIFI(2);

    private final int code;

    private NetworkType(int code) {
        this.code = code;
    }

    public static NetworkType fromCode(int code) {
        switch (code) {
            case 0:
                return DEFAULT;

            case 1:
                return MOBILE;

            case 2:
                return WIFI;

            // Any unknown code, such as -1 or 3, gives DEFAULT rather than failing.
            default:
                return DEFAULT;
        }
    }
}
