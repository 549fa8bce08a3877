package cn.jpush.android.common;

import java.io.Closeable;

public class IoUtils {

    /**
     * Closes quietly: a null argument or a failing close() is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }
}
