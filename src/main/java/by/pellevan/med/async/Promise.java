/*
 * The write side of a Future; its methods declare AlreadyFinishedException for a promise settled
 * twice.
 */
package by.pellevan.med.async;

public interface Promise<E> {
  Future<E> getFuture();

  void reject(Exception e) throws AlreadyFinishedException;

  void resolve(E result) throws AlreadyFinishedException;
}
