package by.pellevan.med.privacy;

import android.content.Context;
import android.os.Build;

import by.pellevan.med.R;

/**
 * The device facts sent with every request.
 */
public final class Device {
    /**
     * Sent as player "deviceType".
     */
    public enum Type {
        Phone(1),
        Tablet(2);

        private final int _value;

        Type(int value) { _value = value; }

        public int getValue() { return _value; }
    }

    private Device() {
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * R.bool.isTablet is true in the smallest-width 600 dp resources.
     */
    public static Type getType(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet) ? Type.Tablet : Type.Phone;
    }
}
