package com.sap.content2go.app;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.sap.content2go.model.RealNetworkingHelper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central place for running tasks on the main thread, on a single disk thread
 * or on a pool of background threads.
 */
public class AppExecutors {
    private static final Logger sLogger = LoggerFactory.getLogger(AppExecutors.class);

    /**
     * Both services are created on first use and set back to null by stopBackgroundThreads, so the
     * next task submitted after a stop builds a fresh executor.
     */
    private static ExecutorService sThreadPoolExecutor;
    private static ExecutorService sDiskExecutor;
    private static Executor sMainExecutor;

    /**
     * @return true if the currently executing code is on the main thread of the app
     */
    public static boolean currentlyOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Perform a task on the main thread.
     *
     * This is when the end result of other tasks need to change the UI.
     *
     * @param runnable the task to perform
     */
    public static void doOnMainThread(Runnable runnable) {
        if (sMainExecutor == null) {
            sMainExecutor = new MainThreadExecutor();
        }
        sMainExecutor.execute(runnable);
    }

    /**
     * Perform long-lived disk operations.
     *
     * Running on a single thread to prevent reading and writing from different threads.
     * Marked synchronized to ensure thread-safe instantiation.
     *
     * @param runnable the task to perform
     */
    public synchronized static void doOnDiskThread(Runnable runnable) {
        if (sDiskExecutor == null) {
            // A single thread named "disk" runs disk tasks one at a time in submission order, so
            // reads and writes never overlap.
            ThreadFactory namedFactory = new ThreadFactoryBuilder().setNameFormat("disk").build();
            sDiskExecutor = Executors.newSingleThreadExecutor(namedFactory);
        }
        sDiskExecutor.execute(runnable);
    }

    /**
     * Perform long-lived tasks that are not disk access (network, heavy-lifting).
     *
     * Uses a thread pool so that one long-running task does not hold back others.
     *
     * Marked synchronized for same reason as disk.
     *
     * @param runnable the task to perform
     */
    public synchronized static void doOnBackgroundThread(Runnable runnable) {
        if (sThreadPoolExecutor == null) {
            ThreadFactory namedFactory = new ThreadFactoryBuilder().setNameFormat("background-%d").build();
            // The cached pool starts a thread when none is idle and reuses idle ones, named
            // background-0, background-1 and so on.
            sThreadPoolExecutor = Executors.newCachedThreadPool(namedFactory);
        }
        sThreadPoolExecutor.execute(runnable);
    }

    /**
     * Shuts down the networking client and the disk and background executors.
     */
    static synchronized void stopBackgroundThreads() {
        // On the main thread the client shutdown is handed to a separate thread so the main thread
        // does not block on it.
        if (currentlyOnMainThread()) {
            ExecutorService shutdownExecutor = Executors.newSingleThreadExecutor();
            shutdownExecutor.execute(RealNetworkingHelper::shutdownClient);
            shutdownExecutor.shutdown();
        } else {
            RealNetworkingHelper.shutdownClient();
        }

        terminateExecutor(sDiskExecutor);
        // Clearing the field lets doOnDiskThread create a new executor after a reset.
        sDiskExecutor = null;
        sLogger.debug("Disk executor has been shut down successfully");

        terminateExecutor(sThreadPoolExecutor);
        sThreadPoolExecutor = null;
        sLogger.debug("Background executor has been shut down successfully");
    }

    /**
     * Shuts down the given executor if it has not terminated yet.
     *
     * @param executor the executor to shutdown
     */
    private static void terminateExecutor(ExecutorService executor) {
        if (executor != null && !executor.isTerminated()) {
            // shutdown stops new submissions; shutdownNow then interrupts running tasks and drops
            // any still queued.
            executor.shutdown();
            executor.shutdownNow();
        }
    }

    /**
     * Runs commands on the main thread, directly if already there, otherwise through a Handler.
     */
    private static class MainThreadExecutor implements Executor {
        private Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // run directly when on the main thread, otherwise post to a Handler bound to it
            if (currentlyOnMainThread()) {
                // Called from the main thread, the command runs synchronously before execute
                // returns.
                command.run();
            } else {
                mHandler.post(command);
            }
        }
    }
}
