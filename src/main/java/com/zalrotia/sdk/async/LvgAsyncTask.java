/*
 * Wraps a Callable so callers can start it without waiting, and drops the value it returns. Every
 * instance queues on the same executor, so a long task delays every task queued after it.
 */
package com.zalrotia.sdk.async;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a task once on a background thread. All tasks share one single-thread executor, so they
 * run one after another in the order execute() was called.
 */
public class LvgAsyncTask<T> {

    private static final String TAG = "LvgAsyncTask";

    /**
     * Shared worker. Its thread is a daemon, so a pending task does not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Each call to execute() queues one more run of this same callable.
     */
    private final Callable<T> task;

    public LvgAsyncTask(Callable<T> task) {
        this.task = task;
    }

    /**
     * Queues the task and returns at once. An exception thrown by the task is logged, not
     * rethrown.
     */
    public void execute() {
        EXECUTOR.execute(() -> {
            try {
                task.call();
            } catch (Exception e) {
                Log.e(TAG, "Background task failed", e);
            }
        });
    }
}
