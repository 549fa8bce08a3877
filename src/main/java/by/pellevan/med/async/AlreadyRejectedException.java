/*
 * The error raised when a promise that was already rejected is settled again.
 */
package by.pellevan.med.async;

public class AlreadyRejectedException extends AlreadyFinishedException {
  public AlreadyRejectedException(Result<?> existing, Result<?> attempted) {
    super("rejected", existing, attempted);
  }
}
