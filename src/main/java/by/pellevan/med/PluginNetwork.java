/*
 * Registry of ad network identities keyed by integer code: every instance, named or not, puts
 * itself into a static SparseArray when constructed. valueOf returns the registered instance or
 * creates and registers an unnamed one, so after the first lookup each code maps to one instance
 * and instances can be compared by reference.
 */
package by.pellevan.med;

import android.util.SparseArray;

import androidx.annotation.NonNull;

public final class PluginNetwork {
    /**
     * Must stay declared above the constants: static initialisers run in textual order, and each
     * constant's constructor calls add, which would hit a null map if this came later.
     */
    private static final SparseArray<PluginNetwork> _map = new SparseArray<>();

    private final int _value;
    private final String _name;
    private PluginNetwork(int value, String name) {
        _value = value;
        _name = name;
        add(this);
    }
    private PluginNetwork(int value) {
        _value = value;
        _name = null;
        add(this);
    }
    private static void add(PluginNetwork network) {
        _map.put(network._value, network);
    }

    public static final PluginNetwork AdMob = new PluginNetwork(1, "admob");
    public static final PluginNetwork AppLovin = new PluginNetwork(2, "applovin");
    public static final PluginNetwork ChartBoost = new PluginNetwork(3, "chartboost");
    public static final PluginNetwork MoPub = new PluginNetwork(4, "mopub");
    public static final PluginNetwork Facebook = new PluginNetwork(5, "facebook");
    public static final PluginNetwork UnityAds = new PluginNetwork(6, "unityads");
    public static final PluginNetwork Amazon = new PluginNetwork(7, "amazon");
    public static final PluginNetwork IronSource = new PluginNetwork(8, "ironsource");
    public static final PluginNetwork MobFox = new PluginNetwork(9, "mobfox");
    public static final PluginNetwork Tapjoy = new PluginNetwork(10, "tapjoy");
    public static final PluginNetwork Snapchat = new PluginNetwork(11, "snapchat");
    public static final PluginNetwork Vungle = new PluginNetwork(12, "vungle");
    public static final PluginNetwork SayPromo = new PluginNetwork(13, "saypromo");
    public static final PluginNetwork Bytedance = new PluginNetwork(14, "bytedance");
    public static final PluginNetwork Organic = new PluginNetwork(16, "organic");
    public static final PluginNetwork Fyber = new PluginNetwork(17, "fyber");
    public static final PluginNetwork Tiktok = new PluginNetwork(18, "tiktok");
    public static final PluginNetwork Toutiao = new PluginNetwork(19, "toutiao");
    public static final PluginNetwork Tencent = new PluginNetwork(20, "tencent");
    public static final PluginNetwork InMobi = new PluginNetwork(21, "inmobi");
    public static final PluginNetwork Mintegral = new PluginNetwork(22, "mintegral");
    public static final PluginNetwork APS = new PluginNetwork(23, "aps");

    /**
     * Synchronised on the map so two threads asking for the same unknown code, for example 99,
     * cannot create two instances; the new one registers itself through its constructor before it
     * is returned.
     */
    public static PluginNetwork valueOf(int value) {
        synchronized(_map) {
            PluginNetwork network = _map.get(value);
            if (null == network)
                network = new PluginNetwork(value);
            return network;
        }
    }

    public int getValue() { return _value; }

    @NonNull
    @Override
    public String toString() { return _name == null ? Integer.toString(_value) : _name; }
}
