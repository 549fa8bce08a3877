// Stand-in for the Unity Ads SDK's MetaData: key-value settings handed to the SDK on commit; the stand-in keeps none.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MetaData {
    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        return true;
    }

    public void commit() {
    }
}
