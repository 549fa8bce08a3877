/*
 * Holds one outcome of a chain step: no result, a value, a failure, a future to wait on, or a
 * future to tail into. Each kind has its own private constructor, and the tag enums give those
 * constructors distinct signatures, since the two future kinds share a parameter type and a value
 * whose type is an exception would clash with the failure constructor. The predicates test fields,
 * not _type, so isFuture is also true for tail results.
 */
package by.pellevan.med.async;

public class Result<E> {
  private enum NoResultTag {
    NoResult
  }

  private enum ValueTag {
    Value
  }

  private enum FutureTag {
    Future
  }

  private enum TailRecTag {
    TailRec
  }

  private enum Type {
    NoResult,
    Value,
    Future,
    TailRec,
    Failure
  }

  private enum FailureTag {
    Failure
  }

  private final E _result;
  private final Future<E> _futureResult;
  private final Exception _e;
  private final Type _type;

  private Result(NoResultTag tag) {
    _result = null;
    _futureResult = null;
    _e = null;
    _type = Type.NoResult;
  }

  private Result(Exception e, FailureTag tag) {
    _result = null;
    _futureResult = null;
    _e = e;
    _type = Type.Failure;
  }

  private Result(E result, ValueTag tag) {
    _result = result;
    _futureResult = null;
    _e = null;
    _type = Type.Value;
  }

  private Result(Future<E> result, FutureTag tag) {
    _result = null;
    _futureResult = result;
    _e = null;
    _type = Type.Future;
  }

  private Result(Future<E> result, TailRecTag tag) {
    _result = null;
    _futureResult = result;
    _e = null;
    _type = Type.TailRec;
  }

  static <Any> Result<Any> noResult() {
    return new Result<Any>(NoResultTag.NoResult);
  }

  static <E> Result<E> failure(Exception exception) {
    return new Result<E>(exception, FailureTag.Failure);
  }

  static <E> Result<E> value(E result) {
    return new Result<E>(result, ValueTag.Value);
  }

  static <E> Result<E> future(Future<E> result) {
    return new Result<E>(result, FutureTag.Future);
  }

  static <E> Result<E> tailRec(Future<E> result) {
    return new Result<E>(result, TailRecTag.TailRec);
  }

  /**
   * Example: failure(null) counts as no result rather than as a failure, as does null, NoResult,
   * or a plain future kind holding no future.
   */
  static boolean hasNoResult(Result<?> result) {
    return result == null
        || result._type == Type.NoResult
        || (result._type == Type.Future && result._futureResult == null)
        || (result._type == Type.Failure && result._e == null);
  }

  Exception getException() {
    return _e;
  }

  Future<E> getFutureResult() {
    return _futureResult;
  }

  E getResult() {
    return _result;
  }

  boolean isFailure() {
    return _e != null;
  }

  boolean isFuture() {
    return _futureResult != null;
  }

  boolean isTailRec() {
    return _futureResult != null && _type == Type.TailRec;
  }
}
