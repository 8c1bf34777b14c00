/*
 * Logs SDK messages at Android priorities. Each public method formats its message and hands it to
 * println, which decides from two logcat tag settings and the SDK's logging switch whether to emit
 * it. Messages that pass are written to logcat and also forwarded to the SDK with their priority.
 */
package com.dorrarex.SDK;

import android.text.TextUtils;
import android.util.Log;

/**
 * The SDK Logger class.
 */
public class Logger {

    public static void verbose(final String tag, final String message, final Object... args) {
        println(Log.VERBOSE, tag, format(message, args), null);
    }

    public static void debug(final String tag, final String message, final Object... args) {
        println(Log.DEBUG, tag, format(message, args), null);
    }

    public static void info(final String tag, final String message, final Object... args) {
        println(Log.INFO, tag, format(message, args), null);
    }

    public static void warn(final String tag, final String message, final Object... args) {
        println(Log.WARN, tag, format(message, args), null);
    }

    public static void error(final String tag, final String message, final Object... args) {
        println(Log.ERROR, tag, format(message, args), null);
    }

    public static void errorWithThrowable(
            final String tag, final String message, final Throwable throwable) {
        // The message is not run through format, so any '%' in it stays literal.
        println(Log.ERROR, tag, message, throwable);
    }

    private static void println(
            final int priority, final String tag, final String message, final Throwable throwable) {
        // With the "DorrarexDebug" tag loggable at DEBUG, each level follows the "Dorrarex"
        // tag's own setting; otherwise only INFO and above pass. In both cases SDK logging must
        // also be enabled.
        boolean loggable = Log.isLoggable("DorrarexDebug", Log.DEBUG);
        // For example, with "DorrarexDebug" not loggable, a debug call (DEBUG 3 < INFO 4) is
        // dropped while warn (WARN 5) passes if logging is enabled.
        if (((!loggable && priority >= Log.INFO) || (loggable && isLevelLoggable(priority)))&&Dorrarex.sharedInstance().isLoggingEnabled()) {

            final boolean hasMessage = !TextUtils.isEmpty(message);
            final boolean hasThrowable = throwable != null;

            // Builds the text as the message, then a newline only when both parts exist, then the
            // stack trace.
            final StringBuilder builder = new StringBuilder();
            if (hasMessage){
                builder.append(message);
            }
            if (hasMessage && hasThrowable) {
                builder.append("\n");
            }
            if (hasThrowable) {
                builder.append(Log.getStackTraceString(throwable));
            }
            Log.println(priority, tag, builder.toString());
            // The same assembled text goes to the SDK after logcat, so both receive identical
            // output.
            Dorrarex.sharedInstance().sendLogMessage(builder.toString(),priority);
        }
    }

    private static String format(final String message, final Object... args) {
        // With no arguments the message is returned unchanged, so debug("100%") does not reach
        // String.format and its stray '%' cannot throw.
        return args.length == 0 ? message : String.format(message, args);
    }

    private static boolean isLevelLoggable(final int level) {
        return Log.isLoggable("Dorrarex", level);
    }

}
