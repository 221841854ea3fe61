package msh.app.lib.settings;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

/**
 * Pure helper functions rendering the suspension status of the milter rules
 * processing. <br>
 * The caller passes in now and the rendering time-zone.
 */
@UtilityClass
public class RulesProcessingStatus {
  /**
   * DateTimeFormatter is immutable, so this one shared instance can be used from any thread. The
   * pattern drops seconds and the zone.
   */
  public static final DateTimeFormatter DATE_TIME_FORMAT =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

  /**
   * Renders a one-line summary of the status.
   *
   * @param config the rules processing config
   * @param now    the current point in time
   * @param zone   the time-zone to render the stored suspension end in
   * @return the status line
   */
  public static String summary(final RulesProcessingConfig config,
                               final ZonedDateTime now,
                               final ZoneId zone) {
    // Checked first because the flags may still be off after the end has passed. orElseThrow
    // cannot throw here, since isSuspensionOver needs a present end.
    if (config.isSuspensionOver(now)) {
      return "The suspension ended at %s. All rules are processed."
          .formatted(format(config.getSuspendedUntil().orElseThrow(), zone));
    }
    if (config.isAllSwitchedOn()) {
      return "All rules are processed.";
    }
    // config.isEnabled() is the lombok getter of the global switch, not isEnabled(type, now). With
    // the global switch on, at least one type is off here, so the list is non-empty.
    final String what = config.isEnabled()
        ? "Processing of %s is suspended.".formatted(suspendedTypes(config))
        : "Rules processing is suspended - messages pass through unchanged.";
    // Any end value reaching this point is still in the future, since a passed end already
    // returned above.
    final String until = config.getSuspendedUntil()
        .map(time -> " It switches back on at %s.".formatted(format(time, zone)))
        .orElse(" It stays suspended until it is switched back on.");
    return what + until;
  }

  /**
   * Renders the warning shown while any rule type is suspended.
   *
   * @param config the rules processing config
   * @param now    the current point in time
   * @return the warning or an empty optional if nothing is suspended
   */
  public static Optional<String> warning(final RulesProcessingConfig config,
                                         final ZonedDateTime now) {
    if (config.isAnySuspended(now) == false) {
      return Optional.empty();
    }
    // With the global switch on, isAnySuspended found a type whose flag is off, so the list is
    // non-empty.
    return Optional.of(config.isEnabled()
        ? "Suspended: %s".formatted(suspendedTypes(config))
        : "Rules processing is suspended");
  }

  /**
   * Renders the audit line of the latest change.
   *
   * @param config the rules processing config
   * @param zone   the time-zone to render the stored changedAt
   * @return the audit line or an empty optional if nothing was changed yet
   */
  public static Optional<String> lastChange(
      final RulesProcessingConfig config,
      final ZoneId zone) {
    // Empty whenever changedAt is absent, even if changedBy is set.
    return config.getChangedAt().map(at -> config.getChangedBy()
        .map(by -> "Last changed by %s at %s.".formatted(by, format(at, zone)))
        .orElseGet(() -> "Last changed at %s."
            .formatted(format(at, zone))));
  }

  /**
   * Formats a point in time in the given time-zone.
   *
   * @param time the point in time
   * @param zone the time-zone to render in
   * @return the formatted point in time
   */
  public static String format(final ZonedDateTime time, final ZoneId zone) {
    // Converts the instant to local time in the zone. Example: 12:30 UTC rendered in a UTC+2 zone
    // prints 14:30.
    return time.withZoneSameInstant(zone).format(DATE_TIME_FORMAT);
  }

  private static String suspendedTypes(final RulesProcessingConfig config) {
    // Follows enum declaration order. Example: policy and disclaimer off gives "policy rules,
    // disclaimer rules".
    return Arrays.stream(RuleType.values())
        .filter(type -> type.isSwitchedOn(config) == false)
        .map(type -> type.getDisplayName().toLowerCase())
        .collect(Collectors.joining(", "));
  }
}
