package by.pellevan.med.network;

/**
 * A request failed in transport: no connection, timeout, reset.
 */
public class NetworkException extends Exception {
    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
