package by.pellevan.med.network;

/**
 * The server answered, but not as expected: an error status, a body that is not a JSON object, or
 * a reply the parsers reject.
 */
public class UnexpectedNetworkException extends NetworkException {
    public UnexpectedNetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
