package msh.zr.web.service;

import java.time.Instant;

/**
 * Summary of a configured domain: besides id and name it carries the base DN, the user and group
 * search bases, the user/group counters and the time of the last sync.
 */
public record DomainSummary(
        String id,
        String name,
        String baseDn,
        String userSearchBase,
        String groupSearchBase,
        int userCount,
        int groupCount,
        Instant lastSyncedAt) {}
