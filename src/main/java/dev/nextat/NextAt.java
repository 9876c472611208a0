/*
 * Configures and runs polling of task tables across one or more database schemas. A Builder
 * collects the data source and settings, and build() fixes them into an instance. start() then
 * creates a TaskRepository, an HttpCaller and a SchemaWorker for each schema, and starts that
 * worker's poller. Each call to start() adds another set of workers to the same list. stop() stops
 * every worker in that list, in the order they were added.
 */
package dev.nextat;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

public class NextAt {

    private final DataSource dataSource;
    private final List<String> schemas;
    private final long pollIntervalMs;
    private final String workerId;
    private final long httpTimeoutMs;
    private final int maxTasksInFlight;
    private final Duration retryDelay;
    private final ExecutorService executor;
    private final Map<String, String> headers;

    /**
     * Filled by start() with one worker per schema, in schema order, and walked by stop().
     */
    private final List<SchemaWorker> workers = new ArrayList<>();

    private NextAt(Builder builder) {
        this.dataSource = builder.dataSource;
        this.schemas = builder.schemas;
        this.pollIntervalMs = builder.pollIntervalMs;
        this.workerId = builder.workerId;
        this.httpTimeoutMs = builder.httpTimeoutMs;
        this.maxTasksInFlight = builder.maxTasksInFlight;
        this.retryDelay = builder.retryDelay;
        this.executor = builder.executor;
        // Copied so that headers added to the builder after build() do not reach this instance.
        // Map.copyOf rejects null names and values, so a header set to null makes build() throw
        // NullPointerException.
        this.headers = Map.copyOf(builder.headers);
    }

    public void start() {
        for (String schema : schemas) {
            TaskRepository repository = new TaskRepository(dataSource, schema, workerId);
            HttpCaller httpCaller = new HttpCaller(httpTimeoutMs, schema, workerId, headers);
            // A supplied executor is shared by every schema's worker, so the first worker to stop
            // shuts it down for all of them. Otherwise each schema gets its own pool; for example,
            // three schemas at the default of 10 create 30 threads. Either way, each worker's own
            // semaphore caps its schema at maxTasksInFlight.
            ExecutorService schemaExecutor = executor != null
                    ? executor
                    : Executors.newFixedThreadPool(maxTasksInFlight);

            SchemaWorker worker = new SchemaWorker(
                    schema, repository, httpCaller,
                    pollIntervalMs, maxTasksInFlight,
                    retryDelay, schemaExecutor
            );

            workers.add(worker);
            worker.start();
        }
    }

    public void stop() {
        workers.forEach(SchemaWorker::stop);
    }

    /**
     * The data source is the only required setting and is checked for null at once.
     */
    public static Builder builder(DataSource dataSource) {
        return new Builder(dataSource);
    }

    public static class Builder {

        private final DataSource dataSource;
        /**
         * Defaults: a single schema named public, a poll every second, a 5-second HTTP timeout,
         * ten tasks in flight per schema, and a retry one minute after a failed run.
         */
        private List<String> schemas = List.of("public");
        private long pollIntervalMs = 1000L;
        private String workerId = resolveHostname();
        private long httpTimeoutMs = 5000L;
        private int maxTasksInFlight = 10;
        private Duration retryDelay = Duration.ofMinutes(1);
        /**
         * Left null, start() builds a separate pool for each schema.
         */
        private ExecutorService executor = null;
        private final Map<String, String> headers = new LinkedHashMap<>();

        private Builder(DataSource dataSource) {
            if (dataSource == null) {
                throw new IllegalArgumentException("dataSource must not be null");
            }
            this.dataSource = dataSource;
        }

        public Builder schemas(String... schemas) {
            // List.of copies the array and throws on a null element. With no arguments the list is
            // empty, and start() creates no workers.
            this.schemas = List.of(schemas);
            return this;
        }

        public Builder pollIntervalMs(long pollIntervalMs) {
            this.pollIntervalMs = pollIntervalMs;
            return this;
        }

        public Builder workerId(String workerId) {
            this.workerId = workerId;
            return this;
        }

        public Builder httpTimeoutMs(long httpTimeoutMs) {
            this.httpTimeoutMs = httpTimeoutMs;
            return this;
        }

        public Builder maxTasksInFlight(int maxTasksInFlight) {
            this.maxTasksInFlight = maxTasksInFlight;
            return this;
        }

        public Builder retryDelay(Duration retryDelay) {
            this.retryDelay = retryDelay;
            return this;
        }

        /**
         * A null retryDelay makes a failed run mark the task failed instead of rescheduling it.
         */
        public Builder noRetry() {
            this.retryDelay = null;
            return this;
        }

        public Builder executor(ExecutorService executor) {
            this.executor = executor;
            return this;
        }

        /**
         * Repeating a name replaces its earlier value but keeps its first position.
         */
        public Builder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public NextAt build() {
            return new NextAt(this);
        }
    }

    /**
     * Any failure, including an unknown local host, yields the fixed fallback name.
     */
    private static String resolveHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "nextat-worker";
        }
    }
}
