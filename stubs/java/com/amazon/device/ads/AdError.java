// Stand-in for the APS SDK's AdError: why a bid request failed.
package com.amazon.device.ads;

public final class AdError {
    public enum ErrorCode {
        NO_FILL,
        NETWORK_ERROR,
        NETWORK_TIMEOUT,
        REQUEST_ERROR,
        INTERNAL_ERROR
    }

    private final ErrorCode _code;
    private final String _message;

    public AdError(ErrorCode code, String message) {
        _code = code;
        _message = message;
    }

    public ErrorCode getCode() {
        return _code;
    }

    public String getMessage() {
        return _message;
    }
}
