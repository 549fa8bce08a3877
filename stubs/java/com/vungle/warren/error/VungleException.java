// Stand-in for the Vungle SDK's VungleException: an error with a numeric code.
package com.vungle.warren.error;

public class VungleException extends Exception {
    public static final int NOT_INITIALIZED = 9;
    public static final int AD_UNABLE_TO_PLAY = 10;
    public static final int PLACEMENT_NOT_FOUND = 13;

    private final int _code;

    public VungleException(int code) {
        super("Vungle error " + code);
        _code = code;
    }

    public int getExceptionCode() {
        return _code;
    }
}
