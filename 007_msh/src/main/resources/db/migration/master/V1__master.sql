-- The master database (msh-zr-master.db, written by the web admin); every node database
-- (msh-zr-node.db) has the same schema and gets the master's rows by snapshot. Booleans are
-- INTEGER 0/1, ids TEXT.

-- The settings-version marker: one row, a random master id and a version that the triggers at
-- the end raise on every change of a settings table. A snapshot import writes the master's row.
CREATE TABLE settings_version (
    id        INTEGER NOT NULL PRIMARY KEY,
    master_id TEXT    NOT NULL,
    version   INTEGER NOT NULL
);

INSERT INTO settings_version (id, master_id, version) VALUES (1, lower(hex(randomblob(16))), 0);

-- Policy rules: groups, rules, their conditions, actions and schedules.
CREATE TABLE policy_rule_groups (
    id                  TEXT    NOT NULL PRIMARY KEY,
    active              INTEGER NOT NULL,
    name                TEXT    NOT NULL,
    sort_order          INTEGER NOT NULL,
    next_if_applied     INTEGER NOT NULL,
    next_if_not_applied INTEGER NOT NULL
);

CREATE TABLE policy_rules (
    id                   TEXT    NOT NULL PRIMARY KEY,
    group_id             TEXT    NOT NULL,
    active               INTEGER NOT NULL,
    name                 TEXT    NOT NULL,
    sort_order           INTEGER NOT NULL,
    description          TEXT,
    condition_match_mode TEXT    NOT NULL,
    exception_match_mode TEXT    NOT NULL,
    always_on            INTEGER NOT NULL,
    time_zone            TEXT,
    next_if_applied      INTEGER NOT NULL,
    next_if_not_applied  INTEGER NOT NULL
);

CREATE TABLE policy_rule_conditions (
    id             TEXT    NOT NULL PRIMARY KEY,
    rule_id        TEXT    NOT NULL,
    condition_type TEXT    NOT NULL,
    sort_order     INTEGER NOT NULL,
    is_exception   INTEGER NOT NULL
);

-- The JSON payload of a condition of any of the four rule kinds.
CREATE TABLE policy_rule_condition_details (
    condition_id TEXT NOT NULL PRIMARY KEY,
    type         TEXT NOT NULL,
    payload      TEXT NOT NULL
);

CREATE TABLE policy_rule_actions (
    id          TEXT    NOT NULL PRIMARY KEY,
    rule_id     TEXT    NOT NULL,
    action_type TEXT    NOT NULL,
    sort_order  INTEGER NOT NULL
);

CREATE TABLE policy_rule_action_details (
    action_id TEXT NOT NULL PRIMARY KEY,
    type      TEXT NOT NULL,
    payload   TEXT NOT NULL
);

CREATE TABLE policy_rule_schedule_entries (
    id         TEXT    NOT NULL PRIMARY KEY,
    rule_id    TEXT    NOT NULL,
    sort_order INTEGER NOT NULL,
    date_from  TEXT    NOT NULL,
    date_to    TEXT    NOT NULL,
    all_day    INTEGER NOT NULL,
    time_from  TEXT,
    time_to    TEXT,
    pattern    TEXT,
    week_days  TEXT
);

-- Signature rules.
CREATE TABLE signature_rules (
    id                   TEXT    NOT NULL PRIMARY KEY,
    active               INTEGER NOT NULL,
    name                 TEXT    NOT NULL,
    description          TEXT,
    sort_order           INTEGER NOT NULL,
    template_id          TEXT,
    condition_match_mode TEXT    NOT NULL,
    exception_match_mode TEXT    NOT NULL,
    always_on            INTEGER NOT NULL,
    time_zone            TEXT,
    position_type        TEXT    NOT NULL,
    position_value       TEXT
);

CREATE TABLE signature_rule_conditions (
    id             TEXT    NOT NULL PRIMARY KEY,
    rule_id        TEXT    NOT NULL,
    condition_type TEXT    NOT NULL,
    sort_order     INTEGER NOT NULL,
    is_exception   INTEGER NOT NULL
);

CREATE TABLE signature_rule_schedule_entries (
    id         TEXT    NOT NULL PRIMARY KEY,
    rule_id    TEXT    NOT NULL,
    sort_order INTEGER NOT NULL,
    date_from  TEXT    NOT NULL,
    date_to    TEXT    NOT NULL,
    all_day    INTEGER NOT NULL,
    time_from  TEXT,
    time_to    TEXT,
    pattern    TEXT,
    week_days  TEXT
);

-- Disclaimer rules.
CREATE TABLE disclaimer_rules (
    id                        TEXT    NOT NULL PRIMARY KEY,
    active                    INTEGER NOT NULL,
    name                      TEXT    NOT NULL,
    description               TEXT,
    sort_order                INTEGER NOT NULL,
    template_id               TEXT,
    position                  TEXT    NOT NULL,
    condition_match_mode      TEXT    NOT NULL,
    exception_match_mode      TEXT    NOT NULL,
    always_on                 INTEGER NOT NULL,
    time_zone                 TEXT,
    no_duplicates_enabled     INTEGER NOT NULL,
    no_duplicates_sensitivity INTEGER NOT NULL
);

CREATE TABLE disclaimer_rule_conditions (
    id             TEXT    NOT NULL PRIMARY KEY,
    rule_id        TEXT    NOT NULL,
    condition_type TEXT    NOT NULL,
    sort_order     INTEGER NOT NULL,
    is_exception   INTEGER NOT NULL
);

CREATE TABLE disclaimer_rule_schedule_entries (
    id         TEXT    NOT NULL PRIMARY KEY,
    rule_id    TEXT    NOT NULL,
    sort_order INTEGER NOT NULL,
    date_from  TEXT    NOT NULL,
    date_to    TEXT    NOT NULL,
    all_day    INTEGER NOT NULL,
    time_from  TEXT,
    time_to    TEXT,
    pattern    TEXT,
    week_days  TEXT
);

-- Autoresponder rules; attachments is the JSON list of the attached stored attachments.
CREATE TABLE autoresponder_rules (
    id                      TEXT    NOT NULL PRIMARY KEY,
    active                  INTEGER NOT NULL,
    name                    TEXT    NOT NULL,
    description             TEXT,
    sort_order              INTEGER NOT NULL,
    template_id             TEXT,
    format                  TEXT    NOT NULL,
    subject_use_type        TEXT    NOT NULL,
    subject_prepend         TEXT,
    subject_this            TEXT,
    original_message_attach TEXT    NOT NULL,
    sender_is_from          TEXT    NOT NULL,
    sender_from_email       TEXT,
    send_several            TEXT    NOT NULL,
    send_one_email          TEXT,
    condition_match_mode    TEXT    NOT NULL,
    exception_match_mode    TEXT    NOT NULL,
    always_on               INTEGER NOT NULL,
    time_zone               TEXT,
    protection_enabled      INTEGER NOT NULL,
    protection_max          INTEGER NOT NULL,
    protection_interval     INTEGER NOT NULL,
    protection_per          TEXT    NOT NULL,
    attachments             TEXT
);

CREATE TABLE autoresponder_rule_conditions (
    id             TEXT    NOT NULL PRIMARY KEY,
    rule_id        TEXT    NOT NULL,
    condition_type TEXT    NOT NULL,
    sort_order     INTEGER NOT NULL,
    is_exception   INTEGER NOT NULL
);

CREATE TABLE autoresponder_rule_schedule_entries (
    id         TEXT    NOT NULL PRIMARY KEY,
    rule_id    TEXT    NOT NULL,
    sort_order INTEGER NOT NULL,
    date_from  TEXT    NOT NULL,
    date_to    TEXT    NOT NULL,
    all_day    INTEGER NOT NULL,
    time_from  TEXT,
    time_to    TEXT,
    pattern    TEXT,
    week_days  TEXT
);

CREATE TABLE autoresponder_rule_headers (
    id         TEXT    NOT NULL PRIMARY KEY,
    rule_id    TEXT    NOT NULL,
    name       TEXT    NOT NULL,
    value      TEXT    NOT NULL,
    sort_order INTEGER NOT NULL
);

-- Templates, stored attachments (the file is <install>/var/attachments/<id>) and signature
-- position patterns.
CREATE TABLE templates (
    id                TEXT    NOT NULL PRIMARY KEY,
    name              TEXT    NOT NULL,
    type              TEXT    NOT NULL,
    html_content      TEXT,
    text_content      TEXT,
    embed_images_type TEXT    NOT NULL,
    designer_source   TEXT,
    sort_order        INTEGER NOT NULL
);

CREATE TABLE stored_attachments (
    id           TEXT    NOT NULL PRIMARY KEY,
    name         TEXT    NOT NULL,
    file_name    TEXT    NOT NULL,
    content_type TEXT    NOT NULL,
    size         INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE signature_position_patterns (
    id         TEXT    NOT NULL PRIMARY KEY,
    kind       TEXT    NOT NULL,
    pattern    TEXT    NOT NULL,
    sort_order INTEGER NOT NULL
);

-- Single-row settings (id 'default'); a missing row reads as the defaults.
CREATE TABLE server_config (
    id        TEXT    NOT NULL PRIMARY KEY,
    smtp_host TEXT    NOT NULL,
    smtp_port INTEGER NOT NULL
);

CREATE TABLE diagnostic_logging_settings (
    id                     TEXT    NOT NULL PRIMARY KEY,
    diagnostics_enabled    INTEGER NOT NULL,
    logs_old               INTEGER NOT NULL,
    store_only_errors      INTEGER NOT NULL,
    filter_by_sender_email INTEGER NOT NULL,
    filter_sender_email    TEXT    NOT NULL,
    filter_by_subject_word INTEGER NOT NULL,
    filter_subject_word    TEXT    NOT NULL,
    dump_messages_enabled  INTEGER NOT NULL
);

CREATE TABLE rules_processing_settings (
    id                    TEXT    NOT NULL PRIMARY KEY,
    enabled               INTEGER NOT NULL,
    policy_enabled        INTEGER NOT NULL,
    autoresponder_enabled INTEGER NOT NULL,
    signature_enabled     INTEGER NOT NULL,
    disclaimer_enabled    INTEGER NOT NULL,
    suspended_until       TEXT,
    note                  TEXT    NOT NULL,
    changed_by            TEXT    NOT NULL,
    changed_at            TEXT
);

-- The directory synced from the directory service; aliases are joined with ';', member ids
-- with a line break.
CREATE TABLE domain_attributes (
    id                TEXT    NOT NULL PRIMARY KEY,
    name              TEXT    NOT NULL,
    base_dn           TEXT    NOT NULL,
    user_search_base  TEXT    NOT NULL,
    group_search_base TEXT    NOT NULL,
    last_synced_at    TEXT,
    user_count        INTEGER NOT NULL,
    group_count       INTEGER NOT NULL
);

CREATE TABLE user_attributes (
    id             TEXT NOT NULL PRIMARY KEY,
    domain_id      TEXT NOT NULL DEFAULT '',
    email          TEXT,
    first_name     TEXT,
    last_name      TEXT,
    display_name   TEXT,
    notes          TEXT,
    phone_number   TEXT,
    mobile_number  TEXT,
    street_address TEXT,
    city           TEXT,
    postal_code    TEXT,
    country        TEXT,
    job_title      TEXT,
    department     TEXT,
    company        TEXT,
    middle_initial TEXT,
    description    TEXT,
    home_phone     TEXT,
    pager          TEXT,
    fax_number     TEXT,
    office         TEXT,
    state          TEXT,
    aliases        TEXT,
    photo          TEXT
);

CREATE TABLE group_attributes (
    id         TEXT NOT NULL PRIMARY KEY,
    domain_id  TEXT NOT NULL DEFAULT '',
    email      TEXT,
    name       TEXT,
    member_ids TEXT,
    aliases    TEXT
);

-- Threshold values relayed from the other nodes (node database only, never in a snapshot).
CREATE TABLE threshold_remote_values (
    source_node    TEXT    NOT NULL,
    source_seq     INTEGER NOT NULL,
    entry_id       TEXT    NOT NULL,
    value          INTEGER NOT NULL,
    window_seconds INTEGER NOT NULL,
    PRIMARY KEY (source_node, source_seq)
);

-- Every change of a settings table raises the settings version.
CREATE TRIGGER policy_rule_groups_insert AFTER INSERT ON policy_rule_groups BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rule_groups_update AFTER UPDATE ON policy_rule_groups BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rule_groups_delete AFTER DELETE ON policy_rule_groups BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rules_insert AFTER INSERT ON policy_rules BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rules_update AFTER UPDATE ON policy_rules BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rules_delete AFTER DELETE ON policy_rules BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rule_conditions_insert AFTER INSERT ON policy_rule_conditions BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rule_conditions_update AFTER UPDATE ON policy_rule_conditions BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rule_conditions_delete AFTER DELETE ON policy_rule_conditions BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rule_condition_details_insert AFTER INSERT ON policy_rule_condition_details BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rule_condition_details_update AFTER UPDATE ON policy_rule_condition_details BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rule_condition_details_delete AFTER DELETE ON policy_rule_condition_details BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rule_actions_insert AFTER INSERT ON policy_rule_actions BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rule_actions_update AFTER UPDATE ON policy_rule_actions BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rule_actions_delete AFTER DELETE ON policy_rule_actions BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rule_action_details_insert AFTER INSERT ON policy_rule_action_details BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rule_action_details_update AFTER UPDATE ON policy_rule_action_details BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rule_action_details_delete AFTER DELETE ON policy_rule_action_details BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rule_schedule_entries_insert AFTER INSERT ON policy_rule_schedule_entries BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rule_schedule_entries_update AFTER UPDATE ON policy_rule_schedule_entries BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER policy_rule_schedule_entries_delete AFTER DELETE ON policy_rule_schedule_entries BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER signature_rules_insert AFTER INSERT ON signature_rules BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER signature_rules_update AFTER UPDATE ON signature_rules BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER signature_rules_delete AFTER DELETE ON signature_rules BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER signature_rule_conditions_insert AFTER INSERT ON signature_rule_conditions BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER signature_rule_conditions_update AFTER UPDATE ON signature_rule_conditions BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER signature_rule_conditions_delete AFTER DELETE ON signature_rule_conditions BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER signature_rule_schedule_entries_insert AFTER INSERT ON signature_rule_schedule_entries BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER signature_rule_schedule_entries_update AFTER UPDATE ON signature_rule_schedule_entries BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER signature_rule_schedule_entries_delete AFTER DELETE ON signature_rule_schedule_entries BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER disclaimer_rules_insert AFTER INSERT ON disclaimer_rules BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER disclaimer_rules_update AFTER UPDATE ON disclaimer_rules BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER disclaimer_rules_delete AFTER DELETE ON disclaimer_rules BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER disclaimer_rule_conditions_insert AFTER INSERT ON disclaimer_rule_conditions BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER disclaimer_rule_conditions_update AFTER UPDATE ON disclaimer_rule_conditions BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER disclaimer_rule_conditions_delete AFTER DELETE ON disclaimer_rule_conditions BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER disclaimer_rule_schedule_entries_insert AFTER INSERT ON disclaimer_rule_schedule_entries BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER disclaimer_rule_schedule_entries_update AFTER UPDATE ON disclaimer_rule_schedule_entries BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER disclaimer_rule_schedule_entries_delete AFTER DELETE ON disclaimer_rule_schedule_entries BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER autoresponder_rules_insert AFTER INSERT ON autoresponder_rules BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER autoresponder_rules_update AFTER UPDATE ON autoresponder_rules BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER autoresponder_rules_delete AFTER DELETE ON autoresponder_rules BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER autoresponder_rule_conditions_insert AFTER INSERT ON autoresponder_rule_conditions BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER autoresponder_rule_conditions_update AFTER UPDATE ON autoresponder_rule_conditions BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER autoresponder_rule_conditions_delete AFTER DELETE ON autoresponder_rule_conditions BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER autoresponder_rule_schedule_entries_insert AFTER INSERT ON autoresponder_rule_schedule_entries BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER autoresponder_rule_schedule_entries_update AFTER UPDATE ON autoresponder_rule_schedule_entries BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER autoresponder_rule_schedule_entries_delete AFTER DELETE ON autoresponder_rule_schedule_entries BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER autoresponder_rule_headers_insert AFTER INSERT ON autoresponder_rule_headers BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER autoresponder_rule_headers_update AFTER UPDATE ON autoresponder_rule_headers BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER autoresponder_rule_headers_delete AFTER DELETE ON autoresponder_rule_headers BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER templates_insert AFTER INSERT ON templates BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER templates_update AFTER UPDATE ON templates BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER templates_delete AFTER DELETE ON templates BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER stored_attachments_insert AFTER INSERT ON stored_attachments BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER stored_attachments_update AFTER UPDATE ON stored_attachments BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER stored_attachments_delete AFTER DELETE ON stored_attachments BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER signature_position_patterns_insert AFTER INSERT ON signature_position_patterns BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER signature_position_patterns_update AFTER UPDATE ON signature_position_patterns BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER signature_position_patterns_delete AFTER DELETE ON signature_position_patterns BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER server_config_insert AFTER INSERT ON server_config BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER server_config_update AFTER UPDATE ON server_config BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER server_config_delete AFTER DELETE ON server_config BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER diagnostic_logging_settings_insert AFTER INSERT ON diagnostic_logging_settings BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER diagnostic_logging_settings_update AFTER UPDATE ON diagnostic_logging_settings BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER diagnostic_logging_settings_delete AFTER DELETE ON diagnostic_logging_settings BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER rules_processing_settings_insert AFTER INSERT ON rules_processing_settings BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER rules_processing_settings_update AFTER UPDATE ON rules_processing_settings BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER rules_processing_settings_delete AFTER DELETE ON rules_processing_settings BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER domain_attributes_insert AFTER INSERT ON domain_attributes BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER domain_attributes_update AFTER UPDATE ON domain_attributes BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER domain_attributes_delete AFTER DELETE ON domain_attributes BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER user_attributes_insert AFTER INSERT ON user_attributes BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER user_attributes_update AFTER UPDATE ON user_attributes BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER user_attributes_delete AFTER DELETE ON user_attributes BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER group_attributes_insert AFTER INSERT ON group_attributes BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER group_attributes_update AFTER UPDATE ON group_attributes BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
CREATE TRIGGER group_attributes_delete AFTER DELETE ON group_attributes BEGIN UPDATE settings_version SET version = version + 1 WHERE id = 1; END;
