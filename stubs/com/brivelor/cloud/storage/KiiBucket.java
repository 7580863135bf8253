/*
 * Stand-in for the cloud SDK's app-scope bucket (not the real SDK, which no registry serves):
 * objects and queries over Cloud's memory.
 */
package com.brivelor.cloud.storage;

import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Queries search memory at once, with no network; only the callback is posted later to the main
 * looper.
 */
public class KiiBucket {
    private final String name;

    KiiBucket(String name) {
        this.name = name;
    }

    public KiiObject object() {
        return new KiiObject(name, null, new JSONObject());
    }

    public void query(final KiiQueryCallBack<KiiObject> callback, KiiQuery query) {
        Map<String, JSONObject> bucket = Cloud.bucket(name);
        final List<KiiObject> result = new ArrayList<>();
        for (JSONObject fields : query.run(bucket.values())) {
            result.add(new KiiObject(name, fields.optString(KiiObject.ID), Cloud.copy(fields)));
        }
        Cloud.deliver(new Runnable() {
            @Override
            public void run() {
                callback.onQueryCompleted(0, new KiiQueryResult<>(result), null);
            }
        });
    }
}
