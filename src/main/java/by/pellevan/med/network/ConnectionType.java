/*
 * Maps the device's active network, as the Android connectivity service reports it, to one of five
 * constants, each carrying a fixed int that getValue returns.
 */
package by.pellevan.med.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's current connection, sent as player "connection".
 */
public enum ConnectionType {
    Unknown(0),
    None(1),
    Wifi(2),
    Cellular(3),
    Other(4);

    private final int _value;

    ConnectionType(int value) { _value = value; }

    public int getValue() { return _value; }

    @SuppressWarnings("deprecation")
    public static ConnectionType getCurrentConnection(Context context) {
        // A null context or a missing service gives Unknown, which differs from None; None means
        // the service answered but reports no connected network.
        ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return Unknown;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return None;
        }
        // Only Wi-Fi and mobile are told apart; every other network type becomes Other.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return Wifi;
            case ConnectivityManager.TYPE_MOBILE:
                return Cellular;
            default:
                return Other;
        }
    }
}
