-- The web database (msh-zr-web.db): Access Control users, directory-service settings, nodes,
-- test messages, one-time flags and the db-scheduler tasks. Booleans are INTEGER 0/1, ids TEXT.

CREATE TABLE app_users (
    id            TEXT    NOT NULL PRIMARY KEY,
    username      TEXT    NOT NULL UNIQUE,
    password_hash TEXT    NOT NULL,
    role          TEXT    NOT NULL,
    enabled       INTEGER NOT NULL
);

CREATE TABLE directory_service_settings (
    id                TEXT    NOT NULL PRIMARY KEY,
    host              TEXT    NOT NULL,
    port              INTEGER NOT NULL,
    bind_dn           TEXT    NOT NULL,
    password          TEXT    NOT NULL,
    discovery_base_dn TEXT    NOT NULL,
    use_ssl           INTEGER NOT NULL
);

CREATE TABLE nodes (
    id                      TEXT    NOT NULL PRIMARY KEY,
    name                    TEXT    NOT NULL UNIQUE COLLATE NOCASE,
    host                    TEXT    NOT NULL COLLATE NOCASE,
    port                    INTEGER NOT NULL,
    token                   TEXT    NOT NULL,
    certificate_fingerprint TEXT    NOT NULL DEFAULT '',
    created_at              INTEGER NOT NULL,
    UNIQUE (host, port)
);

CREATE TABLE app_flags (
    id TEXT NOT NULL PRIMARY KEY
);

CREATE TABLE test_messages (
    id            TEXT    NOT NULL PRIMARY KEY,
    created_at    INTEGER NOT NULL,
    status        TEXT    NOT NULL,
    sent_date     INTEGER,
    sender        TEXT    NOT NULL,
    recipient_to  TEXT    NOT NULL,
    recipient_cc  TEXT    NOT NULL,
    recipient_bcc TEXT    NOT NULL,
    subject       TEXT    NOT NULL,
    final_trace   TEXT,
    before_ref    TEXT,
    after_ref     TEXT
);

CREATE INDEX test_messages_created_at_idx ON test_messages (created_at);

-- The table db-scheduler 16 reads and writes (SchedulerRunner on the web data source).
CREATE TABLE scheduled_tasks (
    task_name            TEXT      NOT NULL,
    task_instance        TEXT      NOT NULL,
    task_data            BLOB,
    execution_time       TIMESTAMP NOT NULL,
    picked               INTEGER   NOT NULL,
    picked_by            TEXT,
    last_success         TIMESTAMP,
    last_failure         TIMESTAMP,
    consecutive_failures INTEGER,
    last_heartbeat       TIMESTAMP,
    version              INTEGER   NOT NULL,
    priority             INTEGER,
    PRIMARY KEY (task_name, task_instance)
);

CREATE INDEX scheduled_tasks_execution_time_idx ON scheduled_tasks (execution_time);
CREATE INDEX scheduled_tasks_last_heartbeat_idx ON scheduled_tasks (last_heartbeat);
CREATE INDEX scheduled_tasks_priority_execution_time_idx ON scheduled_tasks (priority DESC, execution_time ASC);
