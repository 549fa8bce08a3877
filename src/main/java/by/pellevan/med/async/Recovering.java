/*
 * Builds a chain step that handles only failures of one exception class. toMapping wraps it in a
 * Mapping whose map passes values through unchanged and whose recover calls the subclass only when
 * the exception is an instance of the given class. Any other exception falls through as no result,
 * so the original failure continues down the chain.
 */
package by.pellevan.med.async;

public abstract class Recovering<Problem extends Exception, Out> {
  private final Class<Problem> _clazz;

  private static class Recovered<Problem extends Exception, Out> extends Mapping<Out, Out> {
    private final Recovering<Problem, Out> _recovery;

    private Recovered(Recovering<Problem, Out> recovery) {
      _recovery = recovery;
    }

    @Override public Result<Out> map(Out value) {
      return result(value);
    }

    @Override
    public Result<Out> recover(Exception e) {
      if (_recovery._clazz.isInstance(e)) {
        return _recovery.recover((Problem)e);
      }
      return fallThrough();
    }
  }

  public Recovering(Class<Problem> clazz) {
    _clazz = clazz;
  }

  static <Out> Mapping<Out, Out> toMapping(Recovering<?, Out> recovery) {
    return new Recovered<>(recovery);
  }

  protected Result<Out> fallThrough() { return Result.noResult(); }

  public abstract Result<Out> recover(Problem e);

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
