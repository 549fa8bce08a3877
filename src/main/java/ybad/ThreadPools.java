/*
 * Holds process-wide executors in a singleton created when the class loads. The worker pool comes
 * from AndroidExecutors when the runtime name contains android, and from the standard cached pool
 * otherwise. The bounded executor runs tasks on the calling thread until nesting gets deep, then
 * sends them to the worker pool.
 */
package ybad;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 线程池配置，Android下使用 AndroidExecutors 的线程池
 */
final class ThreadPools {
    private static final ThreadPools instance = new ThreadPools();

    private final ExecutorService workerPool;
    private final ScheduledExecutorService scheduler;
    private final Executor boundedExecutor;

    private ThreadPools() {
        if (isAndroidRuntime()) {
            workerPool = AndroidExecutors.newCachedThreadPool();
        } else {
            workerPool = Executors.newCachedThreadPool();
        }
        scheduler = Executors.newSingleThreadScheduledExecutor();
        boundedExecutor = new DepthLimitedExecutor();
    }

    private static boolean isAndroidRuntime() {
        // Reads the JVM runtime name, compared in lower case with Locale.US; a missing property
        // counts as not Android.
        String javaRuntimeName = System.getProperty("java.runtime.name");
        if (javaRuntimeName == null) {
            return false;
        }
        return javaRuntimeName.toLowerCase(Locale.US).contains("android");
    }

    public static ExecutorService getWorkerPool() {
        return instance.workerPool;
    }

    static Executor getBoundedExecutor() {
        return instance.boundedExecutor;
    }

    /**
     * An executor that strongly prefers executing tasks on the current thread. This is designed to
     * prevent stack depth from growing unboundedly when tasks are scheduled in a recursive pattern.
     */
    private static class DepthLimitedExecutor implements Executor {
        private ThreadLocal<Integer> depth = new ThreadLocal<>();
        /**
         * Nesting depth is counted per thread. Depths 1 to 15 run inline, and deeper calls go to
         * the worker pool. Example: a task that schedules another from inside run runs inline 15
         * times, and the 16th is queued.
         */
        @Override
        public void execute(Runnable command) {
            int currentDepth = incrementDepth();
            try {
                if (currentDepth <= 15) {
                    command.run();
                } else {
                    getWorkerPool().execute(command);
                }
            } finally {
                // Runs in finally so the depth drops even when the command throws.
                decrementDepth();
            }
        }

        private int incrementDepth() {
            Integer value = depth.get();
            if (value == null) {
                value = 0;
            }
            int newValue = value + 1;
            depth.set(newValue);
            return newValue;
        }

        private int decrementDepth() {
            Integer value = depth.get();
            if (value == null) {
                value = 0;
            }
            int newValue = value - 1;
            // The thread-local is removed at zero so idle pool threads keep no entry.
            if (newValue == 0) {
                depth.remove();
            } else {
                depth.set(newValue);
            }
            return newValue;
        }
    }
}
