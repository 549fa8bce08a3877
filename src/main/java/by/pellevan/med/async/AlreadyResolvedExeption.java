/*
 * The error raised when a promise that was already resolved is settled again.
 */
package by.pellevan.med.async;

public class AlreadyResolvedExeption extends AlreadyFinishedException {
  public AlreadyResolvedExeption(Result<?> existing, Result<?> attempted) {
    super("resolved", existing, attempted);
  }
}
