/*
 * One-shot completion holder: setResult or setError completes it once, and continueWith queues
 * work until then. On completion, the queued continuations are started outside the lock in the
 * order they were added. Each continuation goes to the bounded executor, which logs and swallows
 * its exceptions.
 */
package ybad;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 后台任务的结果：完成时带结果，或者出错时带说明错误的值。完成后按顺序运行
 * continueWith 添加的后续任务（默认在 ThreadPools.getBoundedExecutor() 上）。
 */
public class Task<TResult> {
    private boolean complete;
    private TResult result;
    private TResult error;
    private List<Runnable> continuations = new ArrayList<>();

    /** 这里没有任务会被取消 */
    public boolean isCancelled() {
        return false;
    }

    /**
     * Faulted means the error value is non-null, so setError(null) completes without counting as
     * faulted.
     */
    public synchronized boolean isFaulted() {
        return error != null;
    }

    public synchronized TResult getResult() {
        return result;
    }

    public synchronized TResult getError() {
        return error;
    }

    void setResult(TResult value) {
        complete(value, null);
    }

    void setError(TResult value) {
        complete(null, value);
    }

    public <TContinuationResult> void continueWith(Continuation<TResult, TContinuationResult> continuation) {
        // The wrapper only schedules the continuation, so running it inline on the caller's thread
        // does not run then() there.
        Runnable run = () -> ThreadPools.getBoundedExecutor().execute(() -> {
            try {
                continuation.then(this);
            } catch (Exception e) {
                Log.e("Task", "continuation failed", e);
            }
        });
        synchronized (this) {
            // After completion the list is null and is never touched; the wrapper then runs at
            // once, below.
            if (!complete) {
                continuations.add(run);
                return;
            }
        }
        run.run();
    }

    private void complete(TResult value, TResult err) {
        List<Runnable> toRun;
        synchronized (this) {
            if (complete) {
                // A second setResult or setError throws instead of overwriting the first outcome.
                throw new IllegalStateException("task already completed");
            }
            complete = true;
            result = value;
            error = err;
            toRun = continuations;
            continuations = null;
        }
        // Runs outside the lock, so a continuation that is scheduled and reads the getters cannot
        // block on this call.
        for (Runnable run : toRun) {
            run.run();
        }
    }
}
