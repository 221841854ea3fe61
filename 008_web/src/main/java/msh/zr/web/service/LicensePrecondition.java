package msh.zr.web.service;

import java.util.Objects;
import java.util.Optional;

import lombok.experimental.UtilityClass;

import msh.zr.web.views.directoryservice.DirectoryServiceItem;

/**
 * The prerequisites for getting a license. A license is issued for the mailboxes of the synced
 * directory - so a directory service must be configured and a sync run before "Get license" makes
 * sense.
 */
@UtilityClass
public final class LicensePrecondition {

  public static final String NO_DIRECTORY = "Configure the directory service and run a sync first - a license is issued for the synced mailboxes.";
  public static final String NO_MAILBOXES = "Run a directory sync first - a license needs at least one synced mailbox.";

  /**
   * @return the message explaining the missing prerequisite, or empty when everything is in place.
   *         A directory service only counts as configured once it has a host.
   */
  public static Optional<String> unmet(DirectoryServiceItem settings, int syncedMailboxes) {
    // A null settings object and a blank host both count as no directory. This check comes first,
    // so with neither in place only NO_DIRECTORY is returned.
    if (Objects.isNull(settings) || Objects.isNull(settings.getHost()) || settings.getHost().isBlank()) {
      return Optional.of(NO_DIRECTORY);
    }
    // Zero or a negative count means no synced mailbox.
    if (syncedMailboxes < 1) {
      return Optional.of(NO_MAILBOXES);
    }
    return Optional.empty();
  }
}
