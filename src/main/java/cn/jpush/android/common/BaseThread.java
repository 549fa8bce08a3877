package cn.jpush.android.common;

import cn.jpush.android.helper.Logger;

/**
 * Work for a thread of its own: run() names the running thread from threadName and runs doRun().
 * It is a Runnable, not a Thread, so subclasses may declare pause()/resume(); start it with
 * new Thread(task).start().
 */
public abstract class BaseThread implements Runnable {
    protected String threadName;
    private volatile Thread runner;

    @Override
    public void run() {
        runner = Thread.currentThread();
        if (threadName != null) {
            Thread.currentThread().setName(threadName);
        }
        try {
            doRun();
        } catch (Throwable t) {
            Logger.w("BaseThread", "thread " + threadName + " failed: " + t.getMessage());
        }
    }

    public abstract void doRun();

    /**
     * Interrupts the thread running this task (not the caller), to cut its waits short.
     */
    protected void interrupt() {
        Thread thread = runner;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
