// Stand-in for the Unity Ads SDK's MetaData: key-value settings handed to the SDK on commit.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    /** Every committed value, as the SDK holds it. */
    static final Map<String, Object> committed = new HashMap<>();

    private final Map<String, Object> _values = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        _values.put(key, value);
        return true;
    }

    public void commit() {
        synchronized (committed) {
            committed.putAll(_values);
        }
    }
}
