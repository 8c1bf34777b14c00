/*
 * Builds a single JSON body of the form {"events": [...]} from the shared log list and passes it
 * to the subclass's send. The snapshot the body was built from is passed along too. Because the
 * snapshot is taken first, events added during an upload are left out of this batch, and the
 * callback only ever receives the entries that were actually sent.
 */
package com.dorrarex.SDK.d.upload;

import android.content.Context;

import com.dorrarex.SDK.Dorrarex;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseUploader implements com.dorrarex.SDK.d.upload.Uploader {
    public Context context;
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS", Locale.getDefault());

    public BaseUploader(Context context) {
        this.context = context;
    }

    protected abstract void send(JSONObject bodys, List list, Uploader.Callback callback);

    @Override
    public void upload(final Uploader.Callback callback) {
        // The copy freezes the batch; later additions to the shared list do not change it.
        CopyOnWriteArrayList list = new CopyOnWriteArrayList(Dorrarex.sharedInstance().getLogList());
        if (list == null || list.size() == 0) return;
        JSONObject bodys = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (Object map : list) {
                // Every entry must be a Map; any other type throws ClassCastException, which the
                // catch below handles.
                array.put(new JSONObject((Map) map));
            }
            bodys.put("events", array);
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing is sent, so no log is reported as uploaded; they stay for the next try.
            return;
        }
        if (bodys == null) return;
        send(bodys, list, callback);
    }


}
