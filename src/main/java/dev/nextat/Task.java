/*
 * Immutable snapshot of one row of a schema's tasks table, as read when the row was claimed. Times
 * are whole seconds since the epoch. lockedAt and failedAt are boxed so that a SQL NULL stays
 * null. Because the row is read before pollAndLock writes its lock, lockedAt and lockedBy are null
 * on a freshly polled task.
 */
package dev.nextat;

public class Task {

    private final long id;
    private final String endpoint;
    private final String args;
    /**
     * The time the row became due; SchemaWorker writes it back unchanged when the executor rejects
     * the task.
     */
    private final long nextAt;
    private final Long lockedAt;
    private final String lockedBy;
    /**
     * Only when this is true can a response's delete request remove the row.
     */
    private final boolean deletable;
    private final Long failedAt;
    private final String failReason;
    private final long createdAt;
    private final long updatedAt;

    public Task(
            long id,
            String endpoint,
            String args,
            long nextAt,
            Long lockedAt,
            String lockedBy,
            boolean deletable,
            Long failedAt,
            String failReason,
            long createdAt,
            long updatedAt
    ) {
        this.id = id;
        this.endpoint = endpoint;
        this.args = args;
        this.nextAt = nextAt;
        this.lockedAt = lockedAt;
        this.lockedBy = lockedBy;
        this.deletable = deletable;
        this.failedAt = failedAt;
        this.failReason = failReason;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public long getId() {
        return id;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getArgs() {
        return args;
    }

    public long getNextAt() {
        return nextAt;
    }

    public Long getLockedAt() {
        return lockedAt;
    }

    public String getLockedBy() {
        return lockedBy;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public Long getFailedAt() {
        return failedAt;
    }

    public String getFailReason() {
        return failReason;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }
}
