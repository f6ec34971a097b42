/*
 * Runs submitted tasks on a shared cached thread pool, which creates threads on demand and reuses
 * idle ones.
 */
package cyrimex.core.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {

    private static ExecutorService executor = Executors.newCachedThreadPool();

    public static void submit(Runnable worker) {
        executor.submit(worker);
    }
}
