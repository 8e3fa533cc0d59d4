package com.quanovex.uni_gprinter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One pool for the module: addTask runs tasks in parallel, addSerialTask runs them one after
 * another in the order given. stopThreadPool shuts both down; the next getInstantiation makes a
 * fresh pool.
 */
public class ThreadPool {
    /**
     * Guarded by the class lock: getInstantiation and stopThreadPool both take it.
     */
    private static ThreadPool threadPool;

    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ExecutorService serial = Executors.newSingleThreadExecutor();

    private ThreadPool() {
    }

    public static synchronized ThreadPool getInstantiation() {
        if (threadPool == null) {
            threadPool = new ThreadPool();
        }
        return threadPool;
    }

    public void addTask(Runnable runnable) {
        pool.execute(runnable);
    }

    public void addSerialTask(Runnable runnable) {
        serial.execute(runnable);
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones; a later addTask on this stopped
     * instance is rejected by the executor.
     */
    public void stopThreadPool() {
        pool.shutdownNow();
        serial.shutdownNow();
        synchronized (ThreadPool.class) {
            // Clears the field only if no newer pool has replaced this one in the meantime.
            if (threadPool == this) {
                threadPool = null;
            }
        }
    }
}
