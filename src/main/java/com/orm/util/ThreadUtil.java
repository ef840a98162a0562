/*
 * Runs one Callable on a fresh background thread and returns its Future, so the caller can wait
 * for the result or check on it.
 */
package com.orm.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ThreadUtil {

    private ThreadUtil() {
    }

    public static Future doInBackground(Callable callable) {
        // A new executor is made for each call, so separate calls run at the same time on their
        // own threads and are not queued behind one another.
        final ExecutorService service = Executors.newSingleThreadExecutor();
        Future future = service.submit(callable);
        // the submitted task still runs; the worker thread ends afterwards
        service.shutdown();
        return future;
    }
}
