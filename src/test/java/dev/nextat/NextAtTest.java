/*
 * Integration tests that drive NextAt through its builder against a real PostgreSQL and an HTTP
 * server run inside the test. setUp recreates the tasks table from the shipped DDL and starts a
 * server that records every request in calls and answers through the swappable endpoint field.
 * Each test sets endpoint, inserts rows, starts NextAt and then polls the table with awaitRow
 * until a row reaches the expected state. The sql helper runs any statement and returns rows as
 * column-name maps; await retries a supplier every 50 ms for up to 10 s. tearDown stops NextAt
 * before the server, so no call is made to a stopped server.
 */
package dev.nextat;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs NextAt as a caller does, against the local PostgreSQL and an endpoint served here.
 */
class NextAtTest {

    /**
     * Schema used unless a test names others; builder() points NextAt at it.
     */
    private static final String SCHEMA = "nextat_test";

    /**
     * One received request as seen by the server: path only, all headers, and the body decoded as
     * UTF-8.
     */
    record Call(String path, Headers headers, String body) {}

    record Reply(int status, String body) {}

    /**
     * A test's answer function; any exception it throws is sent back as status 500 with the
     * exception's text.
     */
    interface Endpoint {
        Reply answer(Call call) throws Exception;
    }

    private final PGSimpleDataSource ds = new PGSimpleDataSource();
    /**
     * Server handler threads append while the test thread reads, hence a thread-safe list.
     */
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    /**
     * Set on the test thread and read on server threads, so volatile makes the new value visible
     * there.
     */
    private volatile Endpoint endpoint;
    private HttpServer server;
    /**
     * Stays null in tests that never start NextAt; tearDown checks for that.
     */
    private NextAt nextAt;

    @BeforeEach
    void setUp() throws Exception {
        ds.setUrl("jdbc:postgresql://127.0.0.1:5432/test?user=postgres");
        createTable(SCHEMA);
        // Port 0 lets the system pick a free port; url() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Call call = new Call(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(),
                    new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            calls.add(call);
            Reply reply;
            try {
                // A test that never set endpoint would raise a NullPointerException here, which
                // also turns into a 500.
                reply = endpoint.answer(call);
            } catch (Exception e) {
                reply = new Reply(500, e.toString());
            }
            byte[] body = reply.body().getBytes(UTF_8);
            // The length is known before writing, so the response is sent with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(reply.status(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool lets an endpoint that blocks on a latch or sleep hold one thread while
        // other requests still get served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @AfterEach
    void tearDown() {
        if (nextAt != null) {
            nextAt.stop();
        }
        server.stop(0);
        // Only public.tasks is dropped here; tables in other schemas are dropped again by
        // createTable before reuse.
        sql("DROP TABLE IF EXISTS public.tasks");
    }

    @Test
    void startsWithDefaultsAndRefusesNullDataSource() throws Exception {
        // A null data source is refused at once, before build or start.
        assertThrows(IllegalArgumentException.class, () -> NextAt.builder(null));
        createTable("public");
        endpoint = call -> new Reply(500, "down");
        long id = insert("public", "/", "a", now() - 1, false);

        // With only a data source the defaults apply: schema public, the host name as worker id,
        // and a one-minute retry delay.
        start(NextAt.builder(ds));

        Map<String, Object> row = awaitRow("public", id, r -> r.get("fail_reason") != null);
        assertEquals(InetAddress.getLocalHost().getHostName(),
                calls.get(0).headers().getFirst(HttpCaller.WORKER_HEADER));
        // The default retry delay is one minute.
        assertTrue(Math.abs((long) row.get("next_at") - (now() + 60)) <= 2, row.toString());
    }

    @Test
    void claimsDueTasksEarliestFirstUpToFreeSlots() throws Exception {
        // The latch keeps the first call open so the single slot stays taken while the test
        // inspects the claim.
        CountDownLatch release = new CountDownLatch(1);
        endpoint = call -> {
            release.await();
            return ok(now() + 3600, false, "done");
        };
        // Insertion order differs from due order: earliest is inserted after later but is due 10 s
        // before it, so the claim follows next_at, not id.
        long later = insert(SCHEMA, "/", "later", now() - 10, false);
        long earliest = insert(SCHEMA, "/", "earliest", now() - 20, false);
        long notDue = insert(SCHEMA, "/", "notDue", now() + 3600, false);
        // locked is due first of all but held by another worker, and failed has failed_at set;
        // neither may be claimed.
        long locked = insert(SCHEMA, "/", "locked", now() - 30, false);
        long failed = insert(SCHEMA, "/", "failed", now() - 30, false);
        sql("UPDATE nextat_test.tasks SET locked_at = ?, locked_by = ? WHERE id = ?", now(), "other", locked);
        sql("UPDATE nextat_test.tasks SET failed_at = ? WHERE id = ?", now(), failed);

        // One slot in flight means nothing more is claimed until the first call returns.
        start(builder().workerId("w1").maxTasksInFlight(1));

        Map<String, Object> row = awaitRow(SCHEMA, earliest, r -> r.get("locked_at") != null);
        assertEquals("w1", row.get("locked_by"));
        release.countDown();
        awaitRow(SCHEMA, later, r -> "done".equals(r.get("args")));
        // Gives the poller time to claim anything it should not before the calls are counted.
        Thread.sleep(300);
        assertEquals(2, calls.size());
        assertTrue(calls.get(0).body().contains("earliest"));
        assertEquals("notDue", row(SCHEMA, notDue).get("args"));
        assertEquals("other", row(SCHEMA, locked).get("locked_by"));
        assertEquals("failed", row(SCHEMA, failed).get("args"));
    }

    @Test
    void sendsTaskHeadersSchemaAndWorkerToEndpoint() throws Exception {
        endpoint = call -> ok(now() + 3600, false, "x");
        long id = insert(SCHEMA, "/hook", "in", now() - 1, false);

        start(builder().workerId("w1").header("Authorization", "Bearer t"));

        awaitRow(SCHEMA, id, r -> "x".equals(r.get("args")));
        Call call = calls.get(0);
        assertEquals("/hook", call.path());
        assertEquals("application/json", call.headers().getFirst("Content-Type"));
        assertEquals("Bearer t", call.headers().getFirst("Authorization"));
        assertEquals(SCHEMA, call.headers().getFirst(HttpCaller.SCHEMA_HEADER));
        assertEquals("w1", call.headers().getFirst(HttpCaller.WORKER_HEADER));
        JsonNode task = new ObjectMapper().readTree(call.body());
        assertEquals(id, task.get("id").asLong());
        assertEquals("in", task.get("args").asText());
        assertEquals(url("/hook"), task.get("endpoint").asText());
    }

    @Test
    void storesAnswerAndPollsAgainWhenDue() {
        long start = now();
        // The first answer's nextAt is already past, so the task is due again at once; the second
        // call's body then carries the stored args first.
        endpoint = call -> calls.size() == 1 ? ok(now() - 1, false, "first") : ok(start + 3600, false, "second");
        long id = insert(SCHEMA, "/", "zero", now() - 1, false);

        start(builder());

        Map<String, Object> row = awaitRow(SCHEMA, id, r -> "second".equals(r.get("args")));
        assertTrue(calls.get(1).body().contains("\"args\":\"first\""));
        assertEquals(start + 3600, row.get("next_at"));
        assertNull(row.get("locked_at"));
        assertNull(row.get("locked_by"));
        assertTrue((long) row.get("updated_at") >= start);
    }

    @Test
    void deletesOnlyDeletableRows() {
        endpoint = call -> ok(now() + 3600, true, "kept");
        long deletable = insert(SCHEMA, "/", "a", now() - 1, true);
        long kept = insert(SCHEMA, "/", "b", now() - 1, false);

        start(builder());

        // row returns null once the row is gone, so this waits for the delete.
        awaitRow(SCHEMA, deletable, r -> r == null);
        awaitRow(SCHEMA, kept, r -> "kept".equals(r.get("args")));
    }

    @Test
    void retriesFailedCallAfterRetryDelay() {
        // Only the first call fails with 503; the retry succeeds.
        endpoint = call -> calls.size() == 1 ? new Reply(503, "busy") : ok(now() + 3600, false, "ok");
        long id = insert(SCHEMA, "/", "a", now() - 1, false);
        long before = now();

        start(builder().retryDelay(Duration.ofSeconds(2)));

        Map<String, Object> row = awaitRow(SCHEMA, id, r -> r.get("fail_reason") != null);
        long nextAtValue = (long) row.get("next_at");
        // Lower bound: the failure came no earlier than before, plus the 2 s delay. Upper bound:
        // it came no later than now().
        assertTrue(nextAtValue >= before + 2 && nextAtValue <= now() + 2, row.toString());
        assertTrue(((String) row.get("fail_reason")).contains("503: busy"), row.toString());
        assertNull(row.get("locked_at"));
        awaitRow(SCHEMA, id, r -> "ok".equals(r.get("args")));
        assertEquals(2, calls.size());
    }

    @Test
    void noRetryFailsTaskForGood() throws Exception {
        endpoint = call -> new Reply(500, "broken");
        long id = insert(SCHEMA, "/", "a", now() - 1, false);

        start(builder().noRetry());

        Map<String, Object> row = awaitRow(SCHEMA, id, r -> r.get("failed_at") != null);
        assertTrue(((String) row.get("fail_reason")).contains("500: broken"));
        assertNull(row.get("locked_at"));
        Thread.sleep(300);
        // Still one call after the wait shows a task failed with noRetry is never claimed again.
        assertEquals(1, calls.size());
    }

    @Test
    void storesTheCauseOfEachKindOfFailedCall() throws Exception {
        int closedPort;
        // Opening and closing a server socket yields a port nothing listens on, so the connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        endpoint = call -> switch (call.path()) {
            case "/slow" -> {
                // Sleeping 1500 ms outlasts the 300 ms timeout set below.
                Thread.sleep(1500);
                yield ok(now() + 3600, false, "late");
            }
            case "/garbage" -> new Reply(200, "not json");
            // The JSON literal null parses, but to no object.
            case "/null" -> new Reply(200, "null");
            // A 1000-character body; the expected reason holds exactly the first 200 of those
            // characters.
            default -> new Reply(404, "x".repeat(1000));
        };
        Map<Long, String> causes = new HashMap<>();
        causes.put(insert(SCHEMA, "/slow", "a", now() - 1, false), "Timed out after 300 ms");
        causes.put(insert(SCHEMA, "/garbage", "a", now() - 1, false), "Unreadable answer");
        causes.put(insert(SCHEMA, "/null", "a", now() - 1, false), "Unreadable answer");
        causes.put(insert(SCHEMA, "/missing", "a", now() - 1, false), "answered status 404: " + "x".repeat(200));
        long refused = insert(SCHEMA, "/", "a", now() - 1, false);
        // insert always targets the local server, so this row's endpoint is rewritten afterwards
        // to the closed port.
        sql("UPDATE nextat_test.tasks SET endpoint = ? WHERE id = ?", "http://127.0.0.1:" + closedPort + "/", refused);
        causes.put(refused, "ConnectException");

        start(builder().httpTimeoutMs(300));

        causes.forEach((id, cause) -> {
            Map<String, Object> row = awaitRow(SCHEMA, id, r -> r.get("fail_reason") != null);
            String reason = (String) row.get("fail_reason");
            assertTrue(reason.contains(cause), reason);
            // A reason kept under 400 characters shows that the long 404 body was cut short.
            assertTrue(reason.length() < 400, reason);
            assertNull(row.get("locked_at"));
            // No retryDelay is set, so the default one minute applies, comfortably beyond 30 s.
            assertTrue((long) row.get("next_at") > now() + 30);
        });
    }

    @Test
    void pollsEachSchemaWithItsOwnWorker() {
        createTable("nextat_a");
        createTable("nextat_b");
        // Echoing the schema header into args shows which schema's worker made each call.
        endpoint = call -> ok(now() + 3600, false, call.headers().getFirst(HttpCaller.SCHEMA_HEADER));
        long a = insert("nextat_a", "/", "a", now() - 1, false);
        long b = insert("nextat_b", "/", "b", now() - 1, false);

        start(builder().schemas("nextat_a", "nextat_b"));

        awaitRow("nextat_a", a, r -> "nextat_a".equals(r.get("args")));
        awaitRow("nextat_b", b, r -> "nextat_b".equals(r.get("args")));
    }

    @Test
    void capsTasksInFlightAndRunsOnCallersExecutor() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        endpoint = call -> {
            release.await();
            return ok(now() + 3600, false, "done");
        };
        for (int i = 0; i < 5; i++) {
            insert(SCHEMA, "/", "a", now() - 1, false);
        }
        // Four threads exceed the cap of 2, so any limit seen comes from maxTasksInFlight, not
        // from the pool.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);

        start(builder().maxTasksInFlight(2).executor(executor));

        await(calls::size, n -> n == 2);
        Thread.sleep(300);
        assertEquals(2, calls.size());
        // count(*) comes back as a Long, hence 2L.
        assertEquals(2L, sql("SELECT count(*) AS n FROM nextat_test.tasks WHERE locked_at IS NOT NULL").get(0).get("n"));
        release.countDown();
        await(() -> sql("SELECT count(*) AS n FROM nextat_test.tasks WHERE args = ?", "done").get(0).get("n"),
                n -> n.equals(5L));
        // Five completed tasks on this executor show that every call ran on the caller's pool.
        assertEquals(5, executor.getCompletedTaskCount());
    }

    @Test
    void stopLetsRunningTaskFinishAndClaimsNothingAfter() throws Exception {
        endpoint = call -> {
            Thread.sleep(500);
            return ok(now() + 3600, false, "finished");
        };
        long running = insert(SCHEMA, "/", "a", now() - 1, false);
        start(builder());
        await(calls::size, n -> n == 1);

        // stop returns only after the running call has finished, since the row already holds
        // finished when read just after.
        nextAt.stop();

        assertEquals("finished", row(SCHEMA, running).get("args"));
        long late = insert(SCHEMA, "/", "a", now() - 1, false);
        Thread.sleep(300);
        // A row due after stop is never claimed.
        assertNull(row(SCHEMA, late).get("locked_at"));
        assertEquals(1, calls.size());
    }

    @Test
    void stopWaitsForPollUnderWaySoNoClaimedRowStaysLocked() throws Exception {
        endpoint = call -> ok(now() + 3600, false, "done");
        createTable("nextat_a");
        // Alone, the worker runs what its last poll claimed. On an executor that nextat_a's stop()
        // has already shut, the claimed row is handed back unrun.
        Map<String, NextAt.Builder> argsAfterStop = Map.of("done", builder(),
                "a", builder().schemas("nextat_a", SCHEMA).executor(Executors.newFixedThreadPool(2)));
        for (Map.Entry<String, NextAt.Builder> expected : argsAfterStop.entrySet()) {
            long id = insert(SCHEMA, "/", "a", now() - 1, false);
            // A transaction holding a table lock blocks the poller's claim until the commit.
            try (Connection locker = ds.getConnection()) {
                locker.setAutoCommit(false);
                locker.createStatement().execute("LOCK TABLE nextat_test.tasks");
                start(expected.getValue());
                // Lets the poller start its claim and block on the lock before stop is called.
                Thread.sleep(300);
                // The poller waits for the lock until it is released, while stop() runs.
                Executors.newSingleThreadScheduledExecutor().schedule(() -> {
                    locker.commit();
                    return null;
                }, 500, TimeUnit.MILLISECONDS);

                nextAt.stop();
            }

            // Whichever way the case goes, args shows whether the claimed row was run, and a null
            // locked_at shows it was not left locked.
            Map<String, Object> row = row(SCHEMA, id);
            assertEquals(expected.getKey(), row.get("args"));
            assertNull(row.get("locked_at"));
        }
    }

    @Test
    void keepsPollingAfterFailedPolls() throws Exception {
        // The schema exists but has no tasks table, so the first polls fail.
        sql("CREATE SCHEMA IF NOT EXISTS nextat_late");
        sql("DROP TABLE IF EXISTS nextat_late.tasks");
        endpoint = call -> ok(now() + 3600, false, "done");

        start(builder().schemas("nextat_late").maxTasksInFlight(1));
        Thread.sleep(300);
        // The table appears only after polls have failed for about 300 ms, showing the poller
        // survived them.
        createTable("nextat_late");
        long id = insert("nextat_late", "/", "a", now() - 1, false);

        awaitRow("nextat_late", id, r -> "done".equals(r.get("args")));
    }

    private NextAt.Builder builder() {
        // A 50 ms poll interval keeps the waits in these tests short.
        return NextAt.builder(ds).schemas(SCHEMA).pollIntervalMs(50);
    }

    private void start(NextAt.Builder builder) {
        nextAt = builder.build();
        nextAt.start();
    }

    private static long now() {
        return Instant.now().getEpochSecond();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Reply ok(long nextAt, boolean delete, String args) {
        // args is placed between quotes without escaping, so callers pass plain text only.
        return new Reply(200, "{\"nextAt\": %d, \"delete\": %b, \"args\": \"%s\"}".formatted(nextAt, delete, args));
    }

    /** Creates the schema's tasks table anew from the shipped DDL. */
    private void createTable(String schema) {
        // getResourceAsStream resolves tasks.sql next to the NextAt class, in the package
        // dev.nextat.
        try (InputStream ddl = NextAt.class.getResourceAsStream("tasks.sql")) {
            sql("CREATE SCHEMA IF NOT EXISTS " + schema);
            sql("DROP TABLE IF EXISTS " + schema + ".tasks");
            // Setting search_path first makes the DDL's unqualified names land in the given schema
            // on this connection.
            sql("SET search_path TO " + schema + ";\n" + new String(ddl.readAllBytes(), UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private long insert(String schema, String path, String args, long nextAt, boolean deletable) {
        // RETURNING id hands back the generated key, and the cast needs that column to come back
        // as a Long.
        return (long) sql("INSERT INTO " + schema + ".tasks (endpoint, args, next_at, deletable) "
                + "VALUES (?, ?, ?, ?) RETURNING id", url(path), args, nextAt, deletable).get(0).get("id");
    }

    private Map<String, Object> row(String schema, long id) {
        List<Map<String, Object>> rows = sql("SELECT * FROM " + schema + ".tasks WHERE id = ?", id);
        // Null for a missing row is what deletesOnlyDeletableRows waits for.
        return rows.isEmpty() ? null : rows.get(0);
    }

    private Map<String, Object> awaitRow(String schema, long id, Predicate<Map<String, Object>> done) {
        return await(() -> row(schema, id), done);
    }

    /** Polls until done holds, for at most 10 seconds. */
    private static <T> T await(Supplier<T> get, Predicate<T> done) {
        // The deadline is checked only after the condition fails, so a value that already holds is
        // returned at once.
        long deadline = System.currentTimeMillis() + 10_000;
        T value = get.get();
        while (!done.test(value)) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting, last seen: " + value);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Rethrown unchecked because this helper declares no checked exceptions.
                throw new IllegalStateException(e);
            }
            value = get.get();
        }
        return value;
    }

    private List<Map<String, Object>> sql(String sql, Object... params) {
        try (Connection conn = ds.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // setObject lets the driver choose the SQL type from the Java value, such as Long
                // for next_at and Boolean for deletable.
                stmt.setObject(i + 1, params[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            // execute returns true only when a result set follows; updates and DDL give an empty
            // list.
            if (stmt.execute()) {
                try (ResultSet rs = stmt.getResultSet()) {
                    while (rs.next()) {
                        Map<String, Object> row = new HashMap<>();
                        for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                            // Column names, or aliases such as n in the count queries, become the
                            // map keys.
                            row.put(rs.getMetaData().getColumnName(c), rs.getObject(c));
                        }
                        rows.add(row);
                    }
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
