/*
 * A process-wide singleton installs itself as the default uncaught-exception handler once it is
 * given a Reporter. For each crash it sends the stack trace and every cause to that Reporter, then
 * hands the exception to the handler that was the default when this class loaded. setReporter must
 * run before any crash, because uncaughtException calls the reporter directly.
 */
package com.dorrarex.SDK;

import com.dorrarex.SDK.d.cache.Reporter;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance = new CrashHandler();
    private Reporter reporter;

    /**
     * Captured when the class loads, before setReporter replaces the default, so the chain leads
     * to the earlier handler and not back to this one.
     */
    private static final Thread.UncaughtExceptionHandler defaultHandler = Thread
            .getDefaultUncaughtExceptionHandler();

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void setReporter(Reporter reporter) {
        this.reporter = reporter;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (e == null && defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else if (e != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Throwable cause = e.getCause();
            // Each cause's trace is appended after the top trace, so nested causes appear in order
            // from outer to inner.
            while (null != cause) {
                cause.printStackTrace(pw);
                cause = cause.getCause();
            }
            pw.close();
            String callbackStack = "↓↓↓↓exception↓↓↓↓\n"+sw.toString();
            reporter.reportException(e, "CrashHandler", callbackStack);
            try {
                // Gives the report one second before the previous handler runs.
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // Then the previous handler ends the process as it would have.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }
        } else {
            Logger.error("CrashHandler", ErrorCode.LOGREPORT_ERROR_CRASH_THREAD_NULL.toString());
        }
    }
}
