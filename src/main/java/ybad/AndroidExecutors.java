/*
 * Factory for a shared worker pool sized from the CPU count. For example, 4 CPUs give 5 core
 * threads and at most 9.
 */
package ybad;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Android下的线程池：核心线程 CPU+1 个，最多 2*CPU+1 个，空闲 1 秒后回收（核心线程也回收）
 */
final class AndroidExecutors {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    static ExecutorService newCachedThreadPool() {
        // The queue is unbounded, so work beyond the busy core threads waits in it rather than
        // starting new threads.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(CPU_COUNT + 1, CPU_COUNT * 2 + 1,
                1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Core threads also end after 1 s idle, so an unused pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
