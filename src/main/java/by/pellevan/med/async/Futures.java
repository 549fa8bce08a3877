/*
 * Builds futures on a given MedHandler that are either already settled or resolve after a delay.
 * Each backing HandlerPromise is created and settled once here, so a checked
 * AlreadyFinishedException is rethrown unchecked as IllegalStateException.
 */
package by.pellevan.med.async;

/**
 * Ready-made futures delivered through a MedHandler.
 */
public final class Futures {
  /**
   * Holds only static factories, so it is never instantiated.
   */
  private Futures() {
  }

  /**
   * Resolves with null after millis.
   */
  public static Future<Void> delay(long millis, MedHandler handler) {
    final HandlerPromise<Void> promise = new HandlerPromise<>(handler);
    // The promise is resolved on the handler once millis have passed; the future is returned
    // before that.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        try {
          promise.resolve(null);
        } catch (AlreadyFinishedException e) {
          throw new IllegalStateException(e);
        }
      }
    }, millis);
    return promise.getFuture();
  }

  public static <E> Future<E> result(E value, MedHandler handler) {
    HandlerPromise<E> promise = new HandlerPromise<>(handler);
    try {
      promise.resolve(value);
    } catch (AlreadyFinishedException e) {
      throw new IllegalStateException(e);
    }
    return promise.getFuture();
  }

  public static <E> Future<E> reject(Exception e, MedHandler handler) {
    HandlerPromise<E> promise = new HandlerPromise<>(handler);
    try {
      promise.reject(e);
    } catch (AlreadyFinishedException ee) {
      throw new IllegalStateException(ee);
    }
    return promise.getFuture();
  }
}
