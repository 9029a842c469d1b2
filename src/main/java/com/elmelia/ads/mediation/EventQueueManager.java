/*
 * Process-wide singleton that runs submitted Runnables on a thread pool it creates on first use,
 * and tears the pool down in stopIfIdle when no tasks are waiting. Both methods are synchronized
 * on the instance, so creation, submission and teardown do not interleave.
 */
package com.elmelia.ads.mediation;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class EventQueueManager {
    private EventQueueManager() {}

    public static EventQueueManager getInstance() {
        return INSTANCE;
    }

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Core threads are the CPU count minus one, clamped to the range 2 to 4: 8 CPUs give min(7, 4)
     * = 4, and one CPU gives max(2, 0) = 2. The maximum is 2 * CPU + 1, so 17 for 8 CPUs.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

    private static EventQueueManager INSTANCE = new EventQueueManager();

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "AsyncTask #" + this.threadCounter.getAndIncrement());
        }
    };

    private ExecutorService executor = null;
    private BlockingQueue<Runnable> eventQueue = null;

    synchronized void enqueue(Runnable runnable) {
        try {
            ElmeliaLogger.d("EventQueueManager", "Added Event in QueueManager...");
            if (executor == null){
                ElmeliaLogger.d("EventQueueManager", "Executor Created...");
                // ThreadPoolExecutor adds threads beyond the core size only when this 128-slot
                // queue is full, and rejects work once both the queue and the maximum pool are
                // full.
                eventQueue = new LinkedBlockingQueue<Runnable>(128);

                executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
                        30, TimeUnit.SECONDS, eventQueue, THREAD_FACTORY);
            }
            executor.submit(runnable);
            ElmeliaLogger.d("EventQueueManager", "Add Event Ended...");
        } catch (RejectedExecutionException ex) {
            ElmeliaLogger.info("EventQueueManager", ex);
            // On rejection every queued task is discarded, not just the new one.
            eventQueue.clear();
        }
    }

    synchronized void stopIfIdle() {
        ElmeliaLogger.d("EventQueueManager", "Removed Event Size : "+eventQueue.size());
        // Only an empty queue shuts the pool down. Running tasks still finish after shutdown, and
        // the next enqueue builds a new executor.
        if (eventQueue.isEmpty()) {
            if (executor != null)
                executor.shutdown();
            executor = null;
            eventQueue = null;
            ElmeliaLogger.d("EventQueueManager", "No Event in Queue so Stopped...");
        }else{
            ElmeliaLogger.d("EventQueueManager", "Process Next Event from Queue...");
        }
    }
}
