package by.pellevan.med.async;

/**
 * Thrown on the handler when a failed future got no continuation in time.
 */
public class UnhandledFutureFailureException extends RuntimeException {
  public UnhandledFutureFailureException(Exception cause) {
    super("Unhandled future failure: " + cause, cause);
  }
}
