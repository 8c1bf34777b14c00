/*
 * Callbacks marking tracking start and end, and each tracked parameter map.
 */
package com.dorrarex.SDK;

import java.util.Map;

interface TrackingListener {
    void onStart();

    void onEnd();

    void onTrack(Map params);
}
