/*
 * When a reporter is set, installs itself as the default uncaught-exception handler for every
 * thread. On a crash it turns the exception and its whole cause chain into text and passes that to
 * the reporter. It then waits a second and hands the exception to the handler that was in place
 * before, so normal crash handling still follows.
 */
package com.dorrarex.SDK.d.crash;

import com.dorrarex.SDK.Logger;
import com.dorrarex.SDK.d.cache.Reporter;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常捕获类
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance = new CrashHandler();
    /**
     * Read when the class loads, before setReporter installs this handler; reading it after
     * installation would return this handler itself.
     */
    private final static Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    private Reporter reporter;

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
    public void uncaughtException(Thread thread, Throwable ex) {
        if (ex == null && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else if (ex != null) {

            StringWriter errors = new StringWriter();
            final PrintWriter pw = new PrintWriter(errors);
            ex.printStackTrace(pw);
            Throwable cause = ex.getCause();
            // Each cause is printed after the top trace, so a wrapper with one cause yields two
            // full traces in the text.
            while (cause != null) {
                cause.printStackTrace(pw);
                cause = cause.getCause();
            }
            pw.close();
            String errorContent = "↓↓↓↓exception↓↓↓↓\n" + errors.toString();

            reporter.reportException(ex, "CrashHandler", errorContent);

            try {
                // The pause gives the reporter's upload time to run before the earlier handler
                // takes over.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Then the previous handler ends the process as it would have.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            }

        } else {
            Logger.error("CrashHandler", "uncaughtException ex is null or sDefaultHandler is null");
        }
    }


}
