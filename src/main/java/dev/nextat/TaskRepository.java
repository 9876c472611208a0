/*
 * Reads and writes the tasks table of one schema through JDBC, with the schema name formatted
 * directly into each statement. pollAndLock claims due rows inside one transaction by selecting
 * them with row locks and then stamping locked_at and locked_by. complete, reschedule, fail and
 * delete each run a single statement on a fresh connection to release or remove a claimed row.
 * Every SQLException leaves as a NextAtException, and all times are epoch seconds.
 */
package dev.nextat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

class TaskRepository {

    private final DataSource dataSource;
    private final String schema;
    /**
     * Written to locked_by on each row this repository claims.
     */
    private final String workerId;

    TaskRepository(DataSource dataSource, String schema, String workerId) {
        this.dataSource = dataSource;
        this.schema = schema;
        this.workerId = workerId;
    }

    List<Task> pollAndLock(int batchSize) {
        long now = Instant.now().getEpochSecond();

        try (Connection conn = dataSource.getConnection()) {
            // A single transaction, so the row locks taken by the select are held until the
            // locked_at update commits.
            conn.setAutoCommit(false);

            try {
                List<Task> tasks = selectAndLockRows(conn, now, batchSize);

                // Committed even when no rows are found, to end the transaction.
                if (tasks.isEmpty()) {
                    conn.commit();
                    return List.of();
                }

                List<Long> ids = tasks.stream().map(Task::getId).collect(Collectors.toList());
                updateLocked(conn, ids, now);
                conn.commit();

                return tasks;

            } catch (SQLException e) {
                // The rollback releases the row locks. If the rollback itself throws, the outer
                // catch wraps that error instead.
                conn.rollback();
                throw new NextAtException("Failed to poll tasks from schema: " + schema, e);
            }

        } catch (SQLException e) {
            // Covers failures to connect, to switch off auto-commit, to commit or to roll back.
            throw new NextAtException("Failed to poll tasks from schema: " + schema, e);
        }
    }

    private List<Task> selectAndLockRows(Connection conn, long now, int batchSize) throws SQLException {
        // Due rows are those with next_at at or before now that are neither locked nor failed,
        // earliest first. SKIP LOCKED passes over rows that another open transaction has locked
        // instead of waiting, so several workers can poll one table at once.
        String sql = """
                SELECT * FROM %s.tasks
                WHERE next_at <= ?
                AND locked_at IS NULL
                AND failed_at IS NULL
                ORDER BY next_at ASC
                LIMIT ?
                FOR UPDATE SKIP LOCKED
                """.formatted(schema);

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, now);
            stmt.setInt(2, batchSize);

            List<Task> tasks = new ArrayList<>();
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    tasks.add(mapRow(rs));
                }
            }
            return tasks;
        }
    }

    private void updateLocked(Connection conn, List<Long> ids, long now) throws SQLException {
        // One placeholder per id: three ids give "?, ?, ?", bound from index 3 after the two lock
        // values. The caller passes only non-empty lists.
        String placeholders = ids.stream().map(id -> "?").collect(Collectors.joining(", "));
        String sql = "UPDATE %s.tasks SET locked_at = ?, locked_by = ? WHERE id IN (%s)"
                .formatted(schema, placeholders);

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, now);
            stmt.setString(2, workerId);
            for (int i = 0; i < ids.size(); i++) {
                stmt.setLong(3 + i, ids.get(i));
            }
            stmt.executeUpdate();
        }
    }

    /**
     * Unlocks the row with a new due time and arguments and leaves fail_reason as it was. A nextAt
     * already in the past makes the row due again at the next poll.
     */
    void complete(long taskId, long nextAt, String args) {
        long now = Instant.now().getEpochSecond();
        String sql = """
                UPDATE %s.tasks
                SET next_at = ?, args = ?, locked_at = NULL, locked_by = NULL, updated_at = ?
                WHERE id = ?
                """.formatted(schema);

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, nextAt);
            stmt.setString(2, args);
            stmt.setLong(3, now);
            stmt.setLong(4, taskId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new NextAtException("Failed to complete task " + taskId, e);
        }
    }

    /**
     * Records the reason but leaves failed_at null, so the row is polled again once next_at has
     * passed.
     */
    void reschedule(long taskId, long nextAt, String failReason) {
        long now = Instant.now().getEpochSecond();
        String sql = """
                UPDATE %s.tasks
                SET next_at = ?, fail_reason = ?, locked_at = NULL, locked_by = NULL, updated_at = ?
                WHERE id = ?
                """.formatted(schema);

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, nextAt);
            stmt.setString(2, failReason);
            stmt.setLong(3, now);
            stmt.setLong(4, taskId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new NextAtException("Failed to reschedule task " + taskId, e);
        }
    }

    /**
     * Setting failed_at keeps the row out of every later poll, since the select requires failed_at
     * IS NULL; next_at is left untouched.
     */
    void fail(long taskId, String failReason) {
        long now = Instant.now().getEpochSecond();
        String sql = """
                UPDATE %s.tasks
                SET failed_at = ?, fail_reason = ?, locked_at = NULL, locked_by = NULL, updated_at = ?
                WHERE id = ?
                """.formatted(schema);

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, now);
            stmt.setString(2, failReason);
            stmt.setLong(3, now);
            stmt.setLong(4, taskId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new NextAtException("Failed to mark task " + taskId + " as failed", e);
        }
    }

    /**
     * Removes the row regardless of its lock state.
     */
    void delete(long taskId) {
        String sql = "DELETE FROM %s.tasks WHERE id = ?".formatted(schema);

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, taskId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new NextAtException("Failed to delete task " + taskId, e);
        }
    }

    private Task mapRow(ResultSet rs) throws SQLException {
        // getObject with Long.class keeps a SQL NULL as null, where getLong would return 0.
        return new Task(
                rs.getLong("id"),
                rs.getString("endpoint"),
                rs.getString("args"),
                rs.getLong("next_at"),
                rs.getObject("locked_at", Long.class),
                rs.getString("locked_by"),
                rs.getBoolean("deletable"),
                rs.getObject("failed_at", Long.class),
                rs.getString("fail_reason"),
                rs.getLong("created_at"),
                rs.getLong("updated_at")
        );
    }
}
