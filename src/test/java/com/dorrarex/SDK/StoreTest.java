package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;

import com.dorrarex.SDK.orm.SaveExposeDataItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(1);

    private final DbCallback callback = new DbCallback() {
        @Override
        public void onResult(Object response) {
            results.add(response);
        }

        @Override
        public void onError(Error error) {
            results.add(error);
        }
    };

    private Object next() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void recordIsInsertedFoundCountedUpdatedAndDeleted() throws Exception {
        DbManager db = DbManager.getInstance(RuntimeEnvironment.getApplication());
        SaveExposeDataItem item = new SaveExposeDataItem();
        item.setToken("t1");
        item.setExposeitemJson("{\"a\":1}");

        db.insert(item, callback);
        assertEquals(String.class, next().getClass());
        db.getCount(SaveExposeDataItem.class, callback);
        assertEquals(1L, next());

        db.update(SaveExposeDataItem.class, Collections.singletonMap("exposeitem_json", "{\"a\":2}"), "token", new String[]{"t1"}, callback);
        next();
        db.findByField(SaveExposeDataItem.class, "token", "t1", callback, false);
        List<Map> rows = (List<Map>) next();
        assertEquals(1, rows.size());
        assertEquals("{\"a\":2}", rows.get(0).get("exposeitem_json"));

        db.delete(SaveExposeDataItem.class, "token", new String[]{"t1"}, callback);
        next();
        db.getCount(SaveExposeDataItem.class, callback);
        assertEquals(0L, next());
    }
}
