/*
 * Runs the tasks of one schema. A daemon poller thread claims due rows in batches no larger than
 * the free capacity and hands each one to the executor. Each run calls the task over HTTP and
 * writes the outcome back. A semaphore with maxTasksInFlight permits is the shared capacity
 * counter: the poller takes all free permits before polling and returns those it cannot use, and
 * each submitted task returns its single permit when it ends. A successful run either deletes the
 * row or stores the next due time and arguments; a failed run is rescheduled after retryDelay or
 * marked failed.
 */
package dev.nextat;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

class SchemaWorker {

    private static final Logger log = Logger.getLogger(SchemaWorker.class.getName());

    private final String schema;
    private final TaskRepository taskRepository;
    private final HttpCaller httpCaller;
    private final long pollIntervalMs;
    private final Duration retryDelay;
    private final ExecutorService executorService;
    /**
     * Free permits equal free slots; the permits held equal the tasks claimed but not yet
     * finished.
     */
    private final Semaphore semaphore;

    /**
     * Volatile so that stop(), running on another thread, sees the thread set by start().
     */
    private volatile Thread pollingThread;

    SchemaWorker(String schema, TaskRepository taskRepository, HttpCaller httpCaller,
                 long pollIntervalMs, int maxTasksInFlight, Duration retryDelay,
                 ExecutorService executorService) {
        this.schema = schema;
        this.taskRepository = taskRepository;
        this.httpCaller = httpCaller;
        this.pollIntervalMs = pollIntervalMs;
        this.retryDelay = retryDelay;
        this.executorService = executorService;
        this.semaphore = new Semaphore(maxTasksInFlight);
    }

    void start() {
        // As a daemon, the poller does not keep the JVM alive.
        pollingThread = new Thread(this::pollLoop, "nextat-poller-" + schema);
        pollingThread.setDaemon(true);
        pollingThread.start();
        log.info("Started polling schema: " + schema);
    }

    /**
     * Interrupts the poller and waits for a poll already under way, so its claimed tasks still
     * reach the executor and no new tasks are claimed, then gives running tasks 30 seconds before
     * forcing shutdownNow.
     */
    void stop() {
        try {
            if (pollingThread != null) {
                pollingThread.interrupt();
                pollingThread.join();
            }
            executorService.shutdown();
            if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
                log.warning("Schema " + schema + ": executor did not terminate in 30s, forcing shutdown");
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            executorService.shutdownNow();
        }
        log.info("Stopped polling schema: " + schema);
    }

    private void pollLoop() {
        // A shut executor runs nothing more, e.g. a shared one after another schema's stop().
        while (!Thread.currentThread().isInterrupted() && !executorService.isShutdown()) {
            try {
                // Claim every free slot; slots not filled by polled tasks are given back below
                int permits = semaphore.drainPermits();

                // Every slot is busy, so the worker waits an interval instead of querying the
                // database.
                if (permits == 0) {
                    Thread.sleep(pollIntervalMs);
                    continue;
                }

                List<Task> tasks;
                try {
                    tasks = taskRepository.pollAndLock(permits);
                } catch (RuntimeException e) {
                    // The slots go back before rethrowing, so a failed query does not shrink
                    // capacity for good; the outer catch then logs the error and pauses.
                    semaphore.release(permits);
                    throw e;
                }
                // For example, with 7 permits but 2 due rows, 5 permits go back, and execute()
                // releases the 2 it keeps as each run ends.
                int unused = permits - tasks.size();
                if (unused > 0) {
                    semaphore.release(unused);
                }

                if (tasks.isEmpty()) {
                    Thread.sleep(pollIntervalMs);
                    continue;
                }

                tasks.forEach(task -> {
                    try {
                        // Each submitted task owns one permit until the finally block in
                        // execute().
                        executorService.submit(() -> execute(task));
                    } catch (RejectedExecutionException e) {
                        // The executor was shut after the claim: hand the row back as it was
                        // polled and free its slot.
                        taskRepository.complete(task.getId(), task.getNextAt(), task.getArgs());
                        semaphore.release();
                    }
                });

            } catch (InterruptedException e) {
                // Restoring the flag ends the loop at its next check.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Any other failure, including a NextAtException from the poll, is logged, and the
                // loop retries after one interval.
                log.warning("Error while polling schema " + schema + ": " + e.getMessage());
                sleepQuietly(pollIntervalMs);
            }
        }
    }

    private void execute(Task task) {
        try {
            TaskResponse response = httpCaller.call(task);
            // Only rows flagged deletable are removed. Otherwise the row is unlocked with the
            // returned time and arguments, even if the response asks for deletion.
            if (task.isDeletable() && response.delete()) {
                taskRepository.delete(task.getId());
            } else {
                taskRepository.complete(task.getId(), response.nextAt(), response.args());
            }
        } catch (NextAtException e) {
            // Also reached when complete or delete throws, because the repository wraps SQL errors
            // in this same exception.
            try {
                if (retryDelay != null) {
                    // Epoch seconds plus the delay in whole seconds: a one-minute delay at time
                    // 1000 gives 1060. getSeconds drops any fraction of a second.
                    long nextAt = Instant.now().getEpochSecond() + retryDelay.getSeconds();
                    taskRepository.reschedule(task.getId(), nextAt, e.getMessage());
                } else {
                    taskRepository.fail(task.getId(), e.getMessage());
                }
            } catch (Exception ex) {
                // Any error while recording the failure is logged and swallowed, so the finally
                // block still returns the permit.
                log.severe("Failed to handle failure for task " + task.getId() + ": " + ex.getMessage());
            }
        } finally {
            // Runs on every outcome, including unchecked exceptions other than NextAtException, so
            // each run returns exactly the one permit it held.
            semaphore.release();
        }
    }

    /**
     * Used after poll errors, so an interrupt during the pause still ends the loop.
     */
    private void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
