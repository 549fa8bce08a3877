/*
 * Callback that turns a finished Task into a new result and may throw.
 */
package ybad;

public interface Continuation<TTaskResult, TContinuationResult> {

    TContinuationResult then(Task<TTaskResult> task) throws Exception;
}
