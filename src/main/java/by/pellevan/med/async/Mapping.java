/*
 * Base for one step in a future chain: map turns a value into a Result, and recover handles a
 * failure, by default returning no result so the original failure passes on; the protected helpers
 * build each kind of Result.
 */
package by.pellevan.med.async;

public abstract class Mapping<In, Out> {
  protected Result<Out> fallThrough() { return Result.noResult(); }

  public Result<Out> recover(Exception e) throws Exception { return fallThrough(); }
  public abstract Result<Out> map(In result) throws Exception;

  protected Result<Out> reject(Exception e) {
    return Result.failure(e);
  }

  protected Result<Out> result(Future<Out> future) {
    return Result.future(future);
  }

  protected Result<Out> result(Out result) {
    return Result.value(result);
  }

  protected Result<Void> result() {
    return Result.value(null);
  }

  protected Result<Out> tailRec(Future<Out> future) {
    return Result.tailRec(future);
  }
}
