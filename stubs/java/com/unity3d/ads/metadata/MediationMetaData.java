// Stand-in for the Unity Ads SDK's MediationMetaData: the mediation's name, version and show ordinals.
package com.unity3d.ads.metadata;

import android.content.Context;

public final class MediationMetaData extends MetaData {
    public MediationMetaData(Context context) {
        super(context);
    }

    public void setName(String name) {
        set("mediation.name", name);
    }

    public void setVersion(String version) {
        set("mediation.version", version);
    }

    public void setOrdinal(int ordinal) {
        set("mediation.ordinal", ordinal);
    }

    public void setMissedImpressionOrdinal(int ordinal) {
        set("mediation.missedImpressionOrdinal", ordinal);
    }
}
