package com.galmetra.gradeasy;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs grading calls one at a time, in order, on a single worker thread.
 */
public class GraderThreadPool {
    /**
     * One thread on an unbounded queue. Calls never run side by side, are never turned away for
     * lack of room, and start in the order they were posted.
     */
    private static final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    public static void post(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Drops the calls still waiting; the one running finishes.
     */
    public static void clearQueue() {
        executor.getQueue().clear();
    }
}
