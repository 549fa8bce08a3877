/*
 * Base class for the errors raised when a promise is settled twice. The message names the state
 * the promise is already in and the call that was attempted, and the cause is the existing
 * result's exception.
 */
package by.pellevan.med.async;

/**
 * A promise was resolved or rejected a second time.
 */
public class AlreadyFinishedException extends Exception {
  AlreadyFinishedException(String kind, Result<?> existing, Result<?> attempted) {
    super(String.format("Promise is already %s; attempted %s", kind, describe(attempted)), existing.getException());
  }

  private static String describe(Result<?> result) {
    // Example: an attempted rejection with exception x reads "reject(x)"; a resolution with value
    // 5 reads "resolve(5)".
    return result.isFailure() ? "reject(" + result.getException() + ")" : "resolve(" + result.getResult() + ")";
  }
}
