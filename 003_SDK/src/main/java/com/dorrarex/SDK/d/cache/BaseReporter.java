/*
 * Queues tracking events as plain maps in the shared log list held by Dorrarex.sharedInstance(),
 * and writes that list to a file. report checks the tracking switch and then hands the work to a
 * two-thread pool. There, addLog runs under a lock on the BaseReporter class, so reports from both
 * threads append one at a time. addLog fills a LogEntry only to copy its values into a HashMap
 * under the keys timestamp, type, info, duration and subType, which uploaders later read back from
 * the same list. Subclasses supply reportException.
 */
package com.dorrarex.SDK.d.cache;

import android.content.Context;

import com.dorrarex.SDK.Dorrarex;
import com.dorrarex.SDK.Logger;
import com.dorrarex.SDK.SdkConfig;
import com.dorrarex.SDK.SdkUtils;
import com.dorrarex.SDK.d.log.LogEntry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseReporter implements Reporter {
    public ExecutorService executor = Executors.newFixedThreadPool(2);
    public Context context;

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS", Locale.getDefault());
    /**
     * Computed once when the class loads, so a process that keeps running past midnight still uses
     * the day it started.
     */
    public static final String today = dateFormat.format(new Date(System.currentTimeMillis()));
    public static String currentDate = null;

    public BaseReporter(Context context) {
        this.context = context;
    }

    /**
     * With tracking off, the event is dropped and never queued; tag is not stored anywhere.
     */
    @Override
    public void report(String tag, final Map map, final int type) {
        if (!SdkConfig.getInstance().getEnableTracking()) {
            Logger.debug("upload", SdkConfig.getInstance().getEnableTracking() + "");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (BaseReporter.class) {
                    addLog(map, type);
                }
            }
        });
    }

    public void addLog(Map map, int type) {
        LogEntry entry = new LogEntry();
        entry.setInfo(map);
        entry.setType(type);
        // Entries made here always carry duration 0 and subType 0.
        entry.setDuration(0);
        entry.setSubType(0);
        entry.setTimestamp(System.currentTimeMillis());
        Map logRecord = new HashMap();
        logRecord.put("timestamp", entry.getTimestamp());
        logRecord.put("type", entry.getType());
        // When map is null, the "info" key is left out of the record entirely rather than stored
        // as null.
        if (map != null) {
            logRecord.put("info", entry.getInfo());
        }
        logRecord.put("duration", entry.getDuration());
        logRecord.put("subType", entry.getSubType());
        Dorrarex.sharedInstance().getLogList().add(logRecord);
        Logger.debug("LogRepot", "存信息 loglist= \n" + Dorrarex.sharedInstance().getLogList().toString());
    }

    /**
     * An empty list still writes to the file, passing null as the content, instead of skipping the
     * write.
     */
    public static void saveLogs(File file) {
        if (Dorrarex.sharedInstance().getLogList().size() == 0) {
            SdkUtils.writeObject(file.getAbsolutePath(), null);
            return;
        }
        Logger.debug("LogRepot", "存到文件里 = \n" + Dorrarex.sharedInstance().getLogList().toString());
        SdkUtils.writeObject(file.getAbsolutePath(), Dorrarex.sharedInstance().getLogList());
    }

}
