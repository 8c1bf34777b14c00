/*
 * Enumerates ad playback events, each tied to a fixed integer code that getCode exposes and
 * fromCode maps back to a constant, for turning stored or received numbers into event types.
 */
package com.dorrarex.SDK;

public enum  AdEventType
{
    AD_EVENT_TYPE_DEFAULT(999),
    AD_EVENT_TYPE_Play(0) ,
    AD_EVENT_TYPE_Mute(1),
    AD_EVENT_TYPE_UnMute(2),
    AD_EVENT_TYPE_Skip(3),
    AD_EVENT_TYPE_Finished(4),
    AD_EVENT_TYPE_Share(5),
    AD_EVENT_TYPE_Action(6),
    AD_EVENT_TYPE_Close(7),
    ;
    private final int code;

    AdEventType(int code)
    {
        this.code = code;
    }
    public int getCode()
    {
        return this.code;
    }
    /**
     * Codes 0 through 7 map to their constants, and every other value, 999 included, yields
     * AD_EVENT_TYPE_DEFAULT, so fromCode(x.getCode()) returns x for each constant.
     */
    public static AdEventType fromCode(int code) {
        switch (code) {
            case 0:
                return AdEventType.AD_EVENT_TYPE_Play;
            case 1:
                return AdEventType.AD_EVENT_TYPE_Mute;
            case 2:
                return AdEventType.AD_EVENT_TYPE_UnMute;
            case 3:
                return AdEventType.AD_EVENT_TYPE_Skip;
            case 4:
                return AdEventType.AD_EVENT_TYPE_Finished;
            case 5:
                return AdEventType.AD_EVENT_TYPE_Share;
            case 6:
                return AdEventType.AD_EVENT_TYPE_Action;
            case 7:
                return AdEventType.AD_EVENT_TYPE_Close;
            default:
                return AD_EVENT_TYPE_DEFAULT;
        }
    }
}
