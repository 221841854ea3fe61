package msh.zr.core.node;

import java.util.List;
import java.util.Map;

/** Result of applying a settings snapshot: the applied version, its sections and per-section counts. */
public record SnapshotResult(
        SettingsVersion settingsVersion,
        List<String> sections,
        Map<String, Integer> counts) {}
