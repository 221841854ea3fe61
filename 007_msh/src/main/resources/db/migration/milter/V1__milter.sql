-- The milter database (msh-zr-milter.db): the message events with their traces, the threshold
-- storage and the threshold log that the node pages out to the other nodes.

-- event_time is epoch milliseconds; the body refs are relative to <install>/var/log.
CREATE TABLE message_events (
    id              INTEGER NOT NULL PRIMARY KEY,
    event_time      INTEGER NOT NULL,
    type            TEXT    NOT NULL,
    msh_id          TEXT,
    queue_id        TEXT,
    process_time_ms INTEGER NOT NULL,
    status          TEXT,
    sender          TEXT,
    recipients      TEXT,
    subject         TEXT,
    body_before_ref TEXT,
    body_after_ref  TEXT
);

CREATE INDEX message_events_time ON message_events (event_time, id);

CREATE TABLE message_event_trace (
    event_id   INTEGER NOT NULL PRIMARY KEY,
    trace_text TEXT
);

-- Threshold storage: one entry per counted id, its values in epoch seconds in insertion order.
CREATE TABLE threshold_entries (
    id                 TEXT    NOT NULL PRIMARY KEY,
    count              INTEGER NOT NULL,
    interval_unit_type TEXT
);

CREATE TABLE threshold_entry_values (
    entry_id TEXT    NOT NULL,
    value    INTEGER NOT NULL
);

CREATE INDEX threshold_entry_values_entry ON threshold_entry_values (entry_id);

-- The log of counted values; AUTOINCREMENT keeps seq rising and records it in sqlite_sequence.
CREATE TABLE threshold_log (
    seq            INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    entry_id       TEXT    NOT NULL,
    value          INTEGER NOT NULL,
    window_seconds INTEGER NOT NULL
);

-- The random id of this log, so that a reader notices a log that was created anew.
CREATE TABLE threshold_log_id (
    id  INTEGER NOT NULL PRIMARY KEY,
    log TEXT    NOT NULL
);

INSERT INTO threshold_log_id (id, log) VALUES (1, lower(hex(randomblob(16))));
