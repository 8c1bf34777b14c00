/*
 * A singleton that saves, restores and uploads the SDK's diagnostic log list. The builder-style
 * setters come first; start then creates the log directory and gives one Reporter to both the
 * crash handler and the report dispatcher. pause writes the list to a file named logs, loadLogs
 * reads it back, and upload posts it on one background thread. Every access to the shared list
 * locks BaseReporter.class, so these paths never interleave.
 */
package com.dorrarex.SDK.d;

import android.content.Context;

import com.dorrarex.SDK.Dorrarex;
import com.dorrarex.SDK.Logger;
import com.dorrarex.SDK.SdkUtils;
import com.dorrarex.SDK.d.cache.BaseReporter;
import com.dorrarex.SDK.d.cache.Reporter;
import com.dorrarex.SDK.d.cache.local.ReportDispatcher;
import com.dorrarex.SDK.d.crash.CrashHandler;
import com.dorrarex.SDK.d.upload.Uploader;
import com.dorrarex.SDK.d.upload.http.HttpUploader;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the diagnostic log list: hands the reporter to the crash handler and the report points,
 * saves the list under the log dir, loads it back and uploads it to the log hub.
 */
public class LogManager {
    private static final String LOG_FILE_NAME = "logs";
    private static final LogManager instance = new LogManager();

    /**
     * A single thread, so uploads run in the order they were submitted and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Byte limit for the saved file; while it is left at 0, any non-empty save is deleted right
     * after writing.
     */
    private long maxSize;
    private String logDir;
    private boolean enabled;
    private Reporter reporter;
    private Context context;

    private LogManager() {
    }

    public static LogManager getInstance() {
        return instance;
    }

    public LogManager setMaxSize(long maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public LogManager setLogDir(Context context, String logDir) {
        // The application context is kept so the singleton never holds on to an activity.
        this.context = context.getApplicationContext();
        this.logDir = logDir;
        return this;
    }

    public LogManager setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public LogManager setCrashHandler(Reporter reporter) {
        this.reporter = reporter;
        return this;
    }

    public void start(Context context) {
        this.context = context.getApplicationContext();
        // logDir must be set before start, because new File with a null path throws here.
        new File(logDir).mkdirs();
        // Both receive the same reporter, the one set earlier through setCrashHandler.
        CrashHandler.getInstance().setReporter(reporter);
        ReportDispatcher.getInstance().setReporter(reporter);
    }

    private File getLogFile() {
        return new File(logDir, LOG_FILE_NAME);
    }

    /**
     * Saves the log list; a file past the max size is dropped.
     */
    public void pause() {
        // pause does nothing when logging is off or no directory is set.
        if (!enabled || logDir == null) {
            return;
        }
        // Locks the same monitor as loadLogs and the upload callback, so the list cannot change
        // during the write.
        synchronized (BaseReporter.class) {
            BaseReporter.saveLogs(getLogFile());
        }
        // The size is checked after writing, so an oversized list is written and then deleted
        // whole rather than trimmed.
        if (getLogFile().length() > maxSize) {
            Logger.warn("LogManager", "log file is larger than " + maxSize + " bytes, dropped");
            getLogFile().delete();
        }
    }

    public void loadLogs() {
        if (!enabled || logDir == null) {
            return;
        }
        // Anything read back that is not a List leaves the in-memory list as it is.
        Object saved = SdkUtils.readObject(getLogFile().getAbsolutePath());
        if (saved instanceof List) {
            synchronized (BaseReporter.class) {
                Dorrarex.sharedInstance().setLogList((List) saved);
            }
        }
    }

    public void upload() {
        // Uses the context stored by setLogDir or start; before either runs, the context is null
        // and nothing is sent.
        upload(context);
    }

    /**
     * Sends the log list off the main thread; what the hub took is removed from the list and the
     * saved file.
     */
    public void upload(final Context context) {
        if (!enabled || context == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                new HttpUploader(context).upload(new Uploader.Callback() {
                    @Override
                    public void onSuccess(List list) {
                        // Holding the shared lock keeps the removal and the rewrite of the file
                        // together, with no save or load in between.
                        synchronized (BaseReporter.class) {
                            Dorrarex.sharedInstance().removePartLogList(list);
                            // When no directory is set, only the in-memory list is changed.
                            if (logDir != null) {
                                BaseReporter.saveLogs(getLogFile());
                            }
                        }
                    }

                    @Override
                    public void onFailure(String failureReason) {
                        // A failed upload leaves the list and the file untouched for a later
                        // attempt.
                        Logger.warn("LogManager", "upload failed: " + failureReason);
                    }
                });
            }
        });
    }
}
