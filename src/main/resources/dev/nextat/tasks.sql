-- The table NextAt polls, one per schema. Run it with the schema first on the search_path.
-- Every time is in epoch seconds.
CREATE TABLE tasks (
    id          BIGSERIAL PRIMARY KEY,
    endpoint    TEXT    NOT NULL,
    args        TEXT,
    next_at     BIGINT  NOT NULL,
    locked_at   BIGINT,
    locked_by   TEXT,
    deletable   BOOLEAN NOT NULL DEFAULT FALSE,
    failed_at   BIGINT,
    fail_reason TEXT,
    created_at  BIGINT  NOT NULL DEFAULT EXTRACT(EPOCH FROM now())::BIGINT,
    updated_at  BIGINT  NOT NULL DEFAULT EXTRACT(EPOCH FROM now())::BIGINT
);
