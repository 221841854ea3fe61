package msh.app.lib.settings;

import java.io.Serial;
import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Master switches and an optional suspension end for the milter processing of
 * the different rule types.
 * <p>
 * With all <code>*RulesEnabled</code> flags on, everything is processed, which
 * is also the default. Once the optional {@link #suspendedUntil} has passed,
 * all rule types are processed again.
 */
@Builder(toBuilder = true)
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Setter
@EqualsAndHashCode
@ToString
public class RulesProcessingConfig implements Serializable {
  @Serial
  private static final long serialVersionUID = 4610372259184730641L;

  /**
   * Global switch. When it is off, every type is disabled, whatever the per-type flags say.
   * Builder.Default keeps the builder default at true instead of false.
   */
  @Builder.Default
  private boolean enabled = true;

  @Builder.Default
  private boolean policyRulesEnabled = true;

  @Builder.Default
  private boolean autoresponderRulesEnabled = true;

  @Builder.Default
  private boolean signatureRulesEnabled = true;

  @Builder.Default
  private boolean disclaimerRulesEnabled = true;

  /**
   * Null means there is no end, and the suspension lasts until the switches are turned back on.
   * The flags are not reset when it passes; each check compares the value against the given now.
   */
  private ZonedDateTime suspendedUntil;

  private String note;
  private String changedBy;
  private ZonedDateTime changedAt;

  /**
   * Creates a config with all switches on and no suspension.
   *
   * @return the default, all enabled, config
   */
  public static RulesProcessingConfig allEnabled() {
    return builder().build();
  }

  /**
   * Returns the end of the suspension, only present if one is set.
   *
   * @return the suspension end or an empty optional
   */
  public Optional<ZonedDateTime> getSuspendedUntil() {
    // Replaces the lombok getter so callers get an Optional. The builder and setter still take the
    // raw value.
    return Optional.ofNullable(suspendedUntil);
  }

  /**
   * Returns the note, only present if it is set and not blank.
   *
   * @return the note or an empty optional
   */
  public Optional<String> getNote() {
    return Optional.ofNullable(note).filter(value -> !value.isBlank());
  }

  /**
   * Returns who made the latest change, only present if set and not blank.
   *
   * @return the changed-by or an empty optional
   */
  public Optional<String> getChangedBy() {
    return Optional.ofNullable(changedBy).filter(value -> !value.isBlank());
  }

  /**
   * Returns when the latest change happened, only present if known.
   *
   * @return the changed-at or an empty optional
   */
  public Optional<ZonedDateTime> getChangedAt() {
    return Optional.ofNullable(changedAt);
  }

  /**
   * Tells whether processing of rules of the given type is enabled now.
   * <p>
   * An over suspension window enables all rules again, even if the
   * <code>*RulesEnabled</code> flags are still off.
   *
   * @param type the rule type to check
   * @param now  the current point in time
   * @return true if processing of the given type is enabled now
   */
  public boolean isEnabled(final RuleType type, final ZonedDateTime now) {
    // Example: the global switch is on, policy is off, and the suspension ends at 10:00. POLICY is
    // false at 09:59 and true at 10:00, because the end instant counts as over.
    return isSuspensionOver(now) || (enabled && type.isSwitchedOn(this));
  }

  /**
   * Tells whether rules processing as a whole is enabled now, regardless of
   * the per-type switches.
   *
   * @param now the current point in time
   * @return true if rules processing is enabled now
   */
  public boolean isProcessingEnabled(final ZonedDateTime now) {
    return isSuspensionOver(now) || enabled;
  }

  /**
   * Tells whether processing of any rule type is disabled now.
   *
   * @param now the current point in time
   * @return true if any rule type is suspended now
   */
  public boolean isAnySuspended(final ZonedDateTime now) {
    // Returns false once the suspension end has passed, even if flags are still off.
    return Arrays.stream(RuleType.values())
        .anyMatch(type -> !isEnabled(type, now));
  }

  /**
   * Tells whether processing of every rule type is switched on at the same time.
   *
   * @return true if all rules are processed
   */
  public boolean isAllSwitchedOn() {
    // The global switch must be on too. Per-type flags alone are not enough.
    return enabled && Arrays.stream(RuleType.values())
        .allMatch(type -> type.isSwitchedOn(this));
  }

  /**
   * Tells whether a stored suspension end has passed while not all switches
   * are on.
   *
   * @param now the current point in time
   * @return true if a suspension window exists but already is over
   */
  public boolean isSuspensionOver(final ZonedDateTime now) {
    // Without the isAllSwitchedOn guard, an old end time left after everything was switched back
    // on would report a suspension that ended. The result is then false, and the status shows
    // plain "all processed".
    return !isAllSwitchedOn() && getSuspendedUntil()
        .map(until -> !now.isBefore(until))
        .orElse(false);
  }
}
