/*
 * Runs CommandUrlTask jobs on a shared thread pool that is created on demand and torn down when
 * idle. enqueue creates the pool and a 128-slot queue on first use, then submits the task.
 * onTaskFinished shuts the pool down once no task is waiting, so the next enqueue builds a fresh
 * one. Both methods synchronize on the single instance, so creation and teardown cannot
 * interleave.
 */
package com.elmelia.ads.lightweight;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class EventQueueManager {

	private final static int cpuCount = Runtime.getRuntime().availableProcessors();
	/**
	 * For example, 8 CPUs give min(7, 4) = 4 core threads, and 2 CPUs give max(2, 1) = 2.
	 */
	private final static int corePoolSize =
			Math.max(2, Math.min(cpuCount - 1, 4));
	/**
	 * Threads beyond the core count start only once the 128-slot queue is full.
	 */
	private final static int maxPoolSize = cpuCount * 2 + 1;
	private ExecutorService executor = null;
	private BlockingQueue<Runnable> eventQueue = null;

	private static EventQueueManager instance = new EventQueueManager();

	private EventQueueManager() {
	}

	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger counter = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable runnable) {
			return new Thread(runnable, "AsyncTask #" + counter.getAndIncrement());
		}
	};

	public static EventQueueManager getInstance() {
		return instance;
	}

	synchronized void enqueue(CommandUrlTask task) {
		try {

			ElmeliaLogger.d("EventQueueManager", "Added Event in QueueManager...");
			if (executor == null) {
				ElmeliaLogger.d("EventQueueManager", "Executor Created...");
				eventQueue = new LinkedBlockingQueue<Runnable>(128);
				executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 30,
						TimeUnit.SECONDS, eventQueue, threadFactory);
			}

			executor.submit(task);
			ElmeliaLogger.d("EventQueueManager", "Add Event Ended...");

		} catch (RejectedExecutionException ex) {
			// A task is rejected when all maxPoolSize threads are busy and the queue is full. The
			// rejected task is dropped, and so is every task still waiting.
			ElmeliaLogger.info("EventQueueManager", ex);
			eventQueue.clear();
		}
	}


	synchronized void onTaskFinished() {

		// eventQueue is non-null only between an enqueue and the teardown, so this call must
		// follow an enqueue.
		ElmeliaLogger.d("EventQueueManager", "Removed Event Size : " + eventQueue.size());
		if (eventQueue.isEmpty()) {
			if (executor != null) {
				// shutdown lets running tasks finish. Nulling the fields makes the next enqueue
				// start over.
				executor.shutdown();
			}
			executor = null;
			eventQueue = null;
			ElmeliaLogger.d("EventQueueManager", "No Event in Queue so Stopped...");
		} else {
			ElmeliaLogger.d("EventQueueManager", "Process Next Event from Queue...");
		}
	}
}
