/*
 * Standalone program that runs NextAt end to end on one schema and prints the result. An
 * in-process endpoint reads the run count from each task's args, adds one, and answers with nextAt
 * one second ahead and delete set on the third run. Three due rows are inserted, NextAt polls for
 * four seconds and is stopped, and then every remaining row is printed.
 */
package example;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;

import org.postgresql.ds.PGSimpleDataSource;

import com.sun.net.httpserver.HttpServer;

import dev.nextat.NextAt;

/**
 * Creates a tasks table in the schema nextat_example, serves an endpoint that counts each task's
 * runs in its args and asks to run it again in a second, runs NextAt for a few seconds, then prints
 * the rows. The deletable task is removed on its third run.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl("jdbc:postgresql://127.0.0.1:5432/test?user=postgres");

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/count", exchange -> {
            String task = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The regex keeps only the digits of "args":"N" in the task JSON; rows start at '0',
            // so the first run yields 1. Args without digits leave the body unchanged and parseInt
            // throws.
            int runs = Integer.parseInt(task.replaceAll(".*\"args\":\"(\\d+)\".*", "$1")) + 1;
            String answer = "{\"nextAt\": %d, \"delete\": %b, \"args\": \"%d\"}"
                    .formatted(Instant.now().getEpochSecond() + 1, runs == 3, runs);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/count";

        try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement();
             InputStream ddl = NextAt.class.getResourceAsStream("tasks.sql")) {
            // Dropping with CASCADE clears any earlier run; search_path sends both the DDL and the
            // unqualified INSERT below to nextat_example on this connection.
            stmt.execute("DROP SCHEMA IF EXISTS nextat_example CASCADE; CREATE SCHEMA nextat_example;"
                    + "SET search_path TO nextat_example;"
                    + new String(ddl.readAllBytes(), StandardCharsets.UTF_8));
            PreparedStatement insert = conn.prepareStatement(
                    "INSERT INTO tasks (endpoint, args, next_at, deletable) VALUES (?, '0', ?, ?)");
            // Two kept rows and one deletable row.
            for (boolean deletable : new boolean[] {false, false, true}) {
                insert.setString(1, endpoint);
                // next_at set to the current second makes every row due on the first poll.
                insert.setLong(2, Instant.now().getEpochSecond());
                insert.setBoolean(3, deletable);
                insert.executeUpdate();
            }
        }

        NextAt nextAt = NextAt.builder(dataSource)
                .schemas("nextat_example")
                .pollIntervalMs(200)
                .workerId("example-worker")
                .build();
        nextAt.start();
        // With each answer asking for a rerun one second later, the kept rows' counts keep rising
        // during this wait.
        Thread.sleep(4000);
        // NextAt is stopped before the server, so no call reaches a closed endpoint.
        nextAt.stop();
        server.stop(0);

        try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT id, args, next_at, deletable, fail_reason "
                     + "FROM nextat_example.tasks ORDER BY id")) {
            System.out.println("id | runs (args) | next_at | deletable | fail_reason");
            while (rs.next()) {
                System.out.printf("%d | %s | %d | %b | %s%n", rs.getLong(1), rs.getString(2),
                        rs.getLong(3), rs.getBoolean(4), rs.getString(5));
            }
        }
    }
}
