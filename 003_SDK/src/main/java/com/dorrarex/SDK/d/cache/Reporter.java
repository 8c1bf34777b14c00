/*
 * report records an event map under a type, and reportException records a crash.
 */
package com.dorrarex.SDK.d.cache;

import java.util.Map;

public interface Reporter {

    void report(String pageId, Map mapData, int type);

    void reportException(Throwable throwable, String pageId, String crashInfo);
}
