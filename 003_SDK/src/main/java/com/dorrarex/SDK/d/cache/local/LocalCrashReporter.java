/*
 * Records a crash in the same log list as ordinary events, then asks LogManager to upload right
 * away. addLog runs here on the caller's thread, not through the executor.
 */
package com.dorrarex.SDK.d.cache.local;

import android.content.Context;

import com.dorrarex.SDK.Logger;
import com.dorrarex.SDK.SdkConfig;
import com.dorrarex.SDK.d.LogManager;
import com.dorrarex.SDK.d.cache.BaseReporter;

import java.util.HashMap;
import java.util.Map;

public class LocalCrashReporter extends BaseReporter {
    public static final String CRASH_LOG_FILE_NAME = "CrashLog" + today + ".txt";


    public LocalCrashReporter(Context context) {
        super(context);
    }

    @Override
    public synchronized void reportException(final Throwable throwable, final String pageId, final String crashInfo) {
        if (!SdkConfig.getInstance().getEnableTracking()) {
            Logger.debug("upload", SdkConfig.getInstance().getEnableTracking() + "");
            return;
        }
        // The stack text is stored under "callbackStack" with type 0; the throwable and pageId are
        // not stored.
        Map map = new HashMap();
        map.put("callbackStack", crashInfo);
        addLog(map, 0);
        LogManager.getInstance().upload();
    }
}
