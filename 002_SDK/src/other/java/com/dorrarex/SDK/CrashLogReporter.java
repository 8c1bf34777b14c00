/*
 * A LogReporter subclass handles crash reports: when uploads are enabled in SdkState, it puts the
 * crash callback stack into a log entry, submits it through submitLog and starts an upload through
 * the LogUploader singleton. When uploads are disabled it only logs the flag.
 */
package com.dorrarex.SDK;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CrashLogReporter extends LogReporter {

    /**
     * fileNameSuffix comes from LogReporter, so the crash log name uses the same suffix as the
     * parent.
     */
    public static final String logFileName = "CrashLog" + fileNameSuffix + ".txt";

    public CrashLogReporter(Context context) {
        super(context);
    }

    /**
     * Synchronized, so concurrent crashes submit their entries one at a time. Only the stack text
     * goes into the entry, not the throwable or the tag.
     */
    @Override
    public synchronized void report(Throwable throwable, String tag, String callbackStack) {
        if (SdkState.getInstance().isUploadEnabled()) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("callbackStack", callbackStack);

            // logreport
            submitLog(data, 0);
            LogUploader.getInstance().upload();
        } else {
            Logger.debug("upload", "" + SdkState.getInstance().isUploadEnabled());
        }
    }

}
