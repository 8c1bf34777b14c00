/*
 * Static entry point that forwards events to whichever Reporter was set last; the instance exists
 * only so setReporter can be chained. Until a reporter is set, report only logs the map and the
 * event is dropped.
 */
package com.dorrarex.SDK.d.cache.local;

import com.dorrarex.SDK.Logger;
import com.dorrarex.SDK.d.LogManager;
import com.dorrarex.SDK.d.cache.Reporter;

import java.util.Map;

public class ReportDispatcher {
    private static ReportDispatcher instance = null;
    private static Reporter reporter = null;

    private ReportDispatcher() {
    }

    /**
     * 单例模式
     *
     * @return ReportDispatcher
     */
    public static ReportDispatcher getInstance() {
        if (instance == null) {
            // The double-checked lock uses LogManager.class as its monitor, not this class.
            synchronized (LogManager.class) {
                if (instance == null) {
                    instance = new ReportDispatcher();
                }
            }
        }
        return instance;
    }

    public ReportDispatcher setReporter(Reporter r) {
        reporter = r;
        return this;
    }

    public static void report(String tag, Map map, int type) {
        if (map != null)
            Logger.debug(tag, map.toString());
        if (reporter != null) {
            reporter.report(tag, map, type);
        }
    }
}
