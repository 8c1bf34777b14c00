package com.dorrarex.SDK.event;

/**
 * Hands the result of a reported ad event back to whoever reported it.
 */
public abstract class AdEventInfo {

    /**
     * The server's answer to an action: the page to show and its action type. The url is null
     * when the action request failed.
     */
    public void onEventEnd(String actionUrl, int actionType) {
    }
}
