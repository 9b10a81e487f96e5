/*
 * Runs blocking AI HTTP work on four fixed-size thread pools, one per Lane, each with a bounded
 * queue and AbortPolicy so that a full lane rejects work instead of growing. submit wraps the
 * supplier in a FutureTask that completes a separate CompletableFuture, and that future is the
 * caller's only handle. Cancelling the future pulls the FutureTask back out of its lane queue.
 * TaskScope gathers such futures so that one cancel() stops them together, and isQueueFull lets
 * callers tell a rejected submission apart from a failure of the work itself.
 */
package com.fenravan.iv.citizen;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Executor boundary for AI HTTP work.
 *
 * <p>Every submitted task enters one of the four bounded lanes below;
 * overflow is rejected immediately instead of creating an unbounded backlog.</p>
 */
public final class AIHttpExecutors {

    public enum Lane {
        /** Fast local control requests. */
        LOCAL_CONTROL,
        /** Local inference work. */
        LOCAL_INFERENCE,
        /** Model downloads; single worker, single queue slot. */
        LOCAL_DOWNLOAD,
        /** Cloud AI requests. */
        CLOUD_HTTP
    }

    /**
     * A lane holds its workers plus its queue slots: control and inference accept 1 running and 8
     * waiting tasks, so a tenth concurrent submission is rejected, while cloud accepts 2 running
     * plus 12 waiting.
     */
    private static final ThreadPoolExecutor LOCAL_CONTROL =
        executor("iv-ai-control", 1, 8);
    private static final ThreadPoolExecutor LOCAL_INFERENCE =
        executor("iv-ollama-inference", 1, 8);
    /**
     * One worker and one queue slot mean two downloads are accepted at once and a third is
     * rejected.
     */
    private static final ThreadPoolExecutor LOCAL_DOWNLOAD =
        executor("iv-ollama-download", 1, 1);
    private static final ThreadPoolExecutor CLOUD_HTTP =
        executor("iv-cloud-ai", 2, 12);

    private AIHttpExecutors() {
    }

    public static <T> CompletableFuture<T> submit(
        Lane lane, String operation, Supplier<? extends T> task) {
        return submit(lane, operation, task, null);
    }

    /**
     * Submits AI HTTP work to the given lane. The returned future is the caller's handle:
     * cancelling it (directly or through the TaskScope) removes the queued task from its lane.
     * If the lane is full, the future completes exceptionally with a QueueFullException.
     */
    public static <T> CompletableFuture<T> submit(
        Lane lane, String operation, Supplier<? extends T> task, TaskScope scope) {
        Objects.requireNonNull(lane, "lane");
        Objects.requireNonNull(task, "task");
        ThreadPoolExecutor target = executor(lane);
        CompletableFuture<T> future = new CompletableFuture<>();
        // The wrapper never throws: any Throwable from the supplier, Errors included, is routed
        // into future, so the FutureTask itself completes normally.
        FutureTask<Void> queuedTask = new FutureTask<>(() -> {
            // The future can already be done here if the caller cancelled or completed it while
            // the entry waited, and in that case the supplier is skipped.
            if (future.isDone()) {
                return null; // Cancelled before a worker reached this entry.
            }
            try {
                future.complete(task.get());
            } catch (Throwable failure) {
                future.completeExceptionally(failure);
            }
            return null;
        });
        // remove() frees the queue slot at once instead of waiting for a worker to dequeue and
        // skip the entry, and cancel(true) interrupts the worker if the supplier is already
        // running.
        future.whenComplete((ignored, failure) -> {
            if (future.isCancelled()) {
                queuedTask.cancel(true);
                target.remove(queuedTask); // Release its lane slot now.
            }
        });
        try {
            target.execute(queuedTask);
            // The future is tracked only after execute succeeds, so a rejected submission never
            // enters the scope; if the scope is already cancelled, track cancels the future, which
            // triggers the removal above.
            if (scope != null) scope.track(future);
        } catch (RejectedExecutionException full) {
            // On rejection the caller receives an exceptionally completed future rather than a
            // thrown exception, and the cause keeps the executor's RejectedExecutionException.
            future.completeExceptionally(
                new QueueFullException(operation, full));
        }
        return future;
    }

    /** Groups futures so they can be cancelled together. */
    public static final class TaskScope {
        private final Set<CompletableFuture<?>> tasks = ConcurrentHashMap.newKeySet();
        private final AtomicBoolean cancelled = new AtomicBoolean();

        public boolean isCancelled() { return cancelled.get(); }

        public <T> CompletableFuture<T> track(CompletableFuture<T> future) {
            Objects.requireNonNull(future, "future");
            if (cancelled.get()) {
                future.cancel(true);
                return future;
            }
            tasks.add(future);
            // The second check catches a cancel() that ran between the first check and add(), so a
            // late-added future is still cancelled.
            if (cancelled.get() && tasks.remove(future)) future.cancel(true);
            // Finished futures drop out of the set, so a long-lived scope does not keep completed
            // tasks reachable.
            future.whenComplete((ignored, failure) -> tasks.remove(future));
            return future;
        }

        public void cancel() {
            // compareAndSet makes the sweep run only once; later calls return at once, and track()
            // cancels any future added after this point.
            if (!cancelled.compareAndSet(false, true)) return;
            for (CompletableFuture<?> task : tasks) task.cancel(true);
            tasks.clear();
        }
    }

    public static boolean isQueueFull(Throwable failure) {
        // Walks the whole cause chain so that a rejection wrapped by a later stage, such as a
        // CompletionException, is still detected.
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (current instanceof QueueFullException
                || current instanceof RejectedExecutionException) return true;
        }
        return false;
    }

    public static final class QueueFullException
        extends RejectedExecutionException {
        private QueueFullException(String operation, Throwable cause) {
            // For example, operation "chat" gives "AI HTTP queue is full for chat", while a null
            // or blank operation leaves off the suffix.
            super("AI HTTP queue is full"
                + (operation == null || operation.isBlank() ? ""
                : " for " + operation), cause);
        }
    }

    static int queuedTasks(Lane lane) {
        // Counts only waiting entries, not the tasks that workers are currently running.
        return executor(lane).getQueue().size();
    }

    private static ThreadPoolExecutor executor(Lane lane) {
        return switch (lane) {
            case LOCAL_CONTROL -> LOCAL_CONTROL;
            case LOCAL_INFERENCE -> LOCAL_INFERENCE;
            case LOCAL_DOWNLOAD -> LOCAL_DOWNLOAD;
            case CLOUD_HTTP -> CLOUD_HTTP;
        };
    }

    private static ThreadPoolExecutor executor(String name, int workers, int queueCapacity) {
        // Core and maximum sizes are equal, so a pool never grows past its worker count;
        // allowCoreThreadTimeOut lets even core threads exit after 30 idle seconds, and they are
        // recreated on the next execute.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
            workers, workers, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(queueCapacity),
            new NamedDaemonThreadFactory(name),
            new ThreadPoolExecutor.AbortPolicy());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static final class NamedDaemonThreadFactory implements ThreadFactory {
        private final String name;
        private final AtomicInteger sequence = new AtomicInteger();

        private NamedDaemonThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // Threads are named like iv-cloud-ai-1 and iv-cloud-ai-2. Daemon status keeps busy or
            // idle workers from holding the JVM open, and they run one step below normal priority.
            Thread thread = new Thread(runnable, name + "-"
                + sequence.incrementAndGet());
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    }
}
