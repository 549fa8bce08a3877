// Stand-in for the Google Mobile Ads SDK's AdError: a code, a message and a domain.
package com.google.android.gms.ads;

public class AdError {
    private final int _code;
    private final String _message;
    private final String _domain;

    public AdError(int code, String message, String domain) {
        _code = code;
        _message = message;
        _domain = domain;
    }

    public int getCode() {
        return _code;
    }

    @Override
    public String toString() {
        return _domain + " " + _code + ": " + _message;
    }
}
