/*
 * Implements a single-assignment promise whose future completes and runs chained mappings through
 * a MedHandler. HandlerPromise keeps one value or failure, refuses a second, and posts it to its
 * HandlerFuture. The future stores it once, then runs each continuation queued by then; each
 * applies a Mapping and completes a new downstream HandlerFuture. Mappings attached after
 * completion are posted to the handler. A failure with no continuation is rethrown on the handler
 * after 5000 ms unless a mapping is attached first, and tail links let one future forward its
 * completion to another.
 */
package by.pellevan.med.async;

import java.util.ArrayList;

public final class HandlerPromise<E> implements Promise<E> {

  /**
   * Posted with a delay when a failure lands on a future that has no continuations; it throws on
   * the handler unless onFailureHandled removes it first.
   */
  private static final class UnhandledFailureCall implements Runnable {

    private final Exception _e;

    UnhandledFailureCall(Exception e) {
      _e = e;
    }

    public void run() {
      throw new UnhandledFutureFailureException(_e);
    }
  }

  private static class HandlerFuture<E> implements Future<E> {
    private Result<E> _result = null;
    /**
     * Continuations queued before the result arrives; set to null once they have run, which is why
     * then checks _result before choosing waitResult.
     */
    private ArrayList<Runnable> _delays = new ArrayList<>();
    private HandlerFuture<E> _tail;
    private UnhandledFailureCall _unhandledFailureCall;
    private final MedHandler _handler;

    private HandlerFuture(MedHandler handler) {
      _handler = handler;
    }

    private <Out> HandlerFuture<Out> delayMapping(final Mapping<E, Out> mapping) {
      final HandlerFuture<Out> future = new HandlerFuture<Out>(_handler);
      _handler.post(new Runnable() {
        @Override
        public void run() {
          resolve(future, mapping);
        }
      });
      return future;
    }

    private HandlerFuture<E> getTail() {
      return _tail != null ? _tail : this;
    }

    private void onFailureHandled() {
      if (_unhandledFailureCall != null) {
        _handler.removeCallbacks(_unhandledFailureCall);
        _unhandledFailureCall = null;
      }
    }

    /**
     * Completes the downstream future from this one's result: recover on failure, map on value. A
     * no-result from recover passes the original exception on, a no-result from map becomes
     * NoResultException, and any thrown exception becomes the failure.
     */
    private <Out> void resolve(final HandlerFuture<Out> future, final Mapping<E, Out> mapping) {
      Result<Out> result;
      try {
        if (_result.isFailure()) {
          result = mapping.recover(_result.getException());
          if (Result.hasNoResult(result)) {
            future.setResult(Result.<Out> failure(_result.getException()));
            return;
          }
        } else {
          result = mapping.map(_result.getResult());
          if (Result.hasNoResult(result)) {
            future.setResult(Result.<Out> failure(new NoResultException()));
            return;
          }
        }
      } catch (Exception e) {
        future.setResult(Result.<Out> failure(e));
        return;
      }

      // isFuture is also true for tail results, so if tail refuses a non-HandlerFuture, control
      // falls through and subscribes to the returned future instead.
      if (result.isTailRec() && result.getFutureResult().tail(future)) {
        return;
      }

      if (result.isFuture()) {
        result.getFutureResult().then(new Mapping<Out, Void>() {
          @Override
          public Result<Void> map(final Out value) {
            _handler.tryDeliverImmediate(new Runnable() {
              @Override
              public void run() {
                future.setResult(Result.value(value));
              }
            });
            return result();
          }

          @Override
          public Result<Void> recover(final Exception e) {
            _handler.tryDeliverImmediate(new Runnable() {
              @Override
              public void run() {
                future.setResult(Result.<Out> failure(e));
              }
            });
            return result();
          }
        });
      } else {
        future.setResult(result);
      }
    }

    private void setResult(Result<E> result) {
      if (_tail != null) {
        _tail.setResult(result);
        return;
      }
      // Only settled values or failures may be stored here; resolve unwraps futures before calling
      // this.
      if (result.isFuture() || Result.hasNoResult(result)) {
        throw new IllegalArgumentException();
      }
      if (_result != null) {
        throw new IllegalStateException("Future is already set");
      }

      _result = result;
      ArrayList<Runnable> delays = _delays;
      _delays = null;
      // Example: reject(e) with no then attached leaves delays empty, so the unhandled-failure
      // call is posted; a then within 5000 ms cancels it.
      if (delays.isEmpty() && _result.isFailure()) {
        _unhandledFailureCall = new UnhandledFailureCall(_result.getException());
        _handler.postDelayed(_unhandledFailureCall, 5000);
      } else {
        for (Runnable delay : delays) {
          delay.run();
        }
      }
    }

    private <Out> HandlerFuture<Out> waitResult(final Mapping<E, Out> mapping) {
      final HandlerFuture<Out> future = new HandlerFuture<Out>(_handler);
      Runnable continuation = new Runnable() {
        @Override
        public void run() {
          resolve(future, mapping);
        }
      };
      _delays.add(continuation);
      return future;
    }

    @Override public <Problem extends Exception> Future<E> recover(Recovering<Problem, E> recovering) {
      return then(Recovering.toMapping(recovering));
    }

    /**
     * Settled futures pass their result to the tail at once; unsettled ones with no continuations
     * forward later results; queued continuations would never run after forwarding, so that case
     * throws.
     */
    @Override public boolean tail(Future<E> future) {
      if (_tail != null) {
        throw new IllegalStateException("This future already has a tail");
      }
      if (!(future instanceof HandlerFuture)) {
        return false;
      }

      HandlerFuture<E> tail = ((HandlerFuture<E>)future).getTail();
      if (_result != null) {
        // The tail now handles a failure, so the pending unhandled-failure call is dropped.
        onFailureHandled();
        tail.setResult(_result);
      } else if (_delays.isEmpty()) {
        _tail = tail;
      } else {
        throw new IllegalStateException("This future has mapping that will never be completed due to tail recursion");
      }
      return true;
    }

    @Override
    public <Out> Future<Out> then(Mapping<E, Out> method) {
      if (_tail != null) {
        throw new IllegalStateException("This future has mapping that will never be completed due to tail recursion");
      }

      // Any mapping counts as handling a failure; the failure then moves to the new future, which
      // gets its own 5000 ms check if nothing follows it.
      onFailureHandled();
      if (_result == null) {
        return waitResult(method);
      } else {
        return delayMapping(method);
      }
    }
  }

  private Result<E> _result = null;
  private final MedHandler _handler;
  private final HandlerFuture<E> _future;

  public HandlerPromise(MedHandler handler) {
    _handler = handler;
    _future = new HandlerFuture<E>(handler);
  }

  private void postResult() {
    _handler.post(new Runnable() {
      @Override
      public void run() {
        _future.setResult(_result);
      }
    });
  }

  /**
   * A second resolve or reject throws, with the exception type chosen by whether the stored result
   * is a failure.
   */
  private void throwIfFinished(Result<E> result) throws AlreadyFinishedException {
    if (_result != null) {
      if (_result.isFailure()) {
        throw new AlreadyRejectedException(_result, result);
      } else {
        throw new AlreadyResolvedExeption(_result, result);
      }
    }
  }

  @Override
  public Future<E> getFuture() {
    return _future;
  }

  @Override
  public void reject(Exception e) throws AlreadyFinishedException {
    Result<E> result = Result.failure(e);
    throwIfFinished(result);
    _result = result;
    postResult();
  }

  @Override
  public void resolve(E result) throws AlreadyFinishedException {
    Result<E> r = Result.value(result);
    throwIfFinished(r);
    _result = r;
    postResult();
  }
}
