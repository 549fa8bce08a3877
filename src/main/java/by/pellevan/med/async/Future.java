package by.pellevan.med.async;

/**
 * The read side of a promise. Continuations always run later on the handler, never inside the
 * caller's stack.
 */
public interface Future<E> {
  <Out> Future<Out> then(Mapping<E, Out> mapping);

  <Problem extends Exception> Future<E> recover(Recovering<Problem, E> recovering);

  /**
   * Asks this future to pass its result straight into future. Returns false when it can't.
   */
  boolean tail(Future<E> future);
}
