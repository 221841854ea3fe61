/*
 * Turns a license item into a level plus a banner message by running checks in a fixed order:
 * missing item, invalid license, mailbox warning, then expiry. The first check that fails decides
 * the result, so an invalid license hides a mailbox warning, and a mailbox warning hides a near
 * expiry. The public of() uses the current date, while the package-private overload takes the date
 * as a parameter.
 */
package msh.zr.web.service;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import msh.app.lib.license.LicenseType;
import msh.zr.web.views.license.LicenseItem;

/**
 * Health of the installed license: OK, or a message that belongs on a page's license banner. Warns
 * about an invalid/missing license, a soon-to-expire subscription, and a mailbox-count licensing
 * problem.
 */
public record LicenseHealth(Level level, String message) {

  /**
   * How many days before expiry a warning starts.
   */
  static final int EXPIRY_WARNING_DAYS = 14;

  public enum Level {
    OK, WARNING, ERROR
  }

  /**
   * The shared OK value carries an empty message.
   */
  public static final LicenseHealth OK = new LicenseHealth(Level.OK, "");

  public static LicenseHealth of(LicenseItem item) {
    return of(item, LocalDate.now());
  }

  static LicenseHealth of(LicenseItem item, LocalDate today) {
    if (Objects.isNull(item)) {
      return new LicenseHealth(Level.ERROR, "No license");
    }
    if (!item.isValid()) {
      var reason = item.getInvalidReason();
      return new LicenseHealth(Level.ERROR,
          Objects.isNull(reason) || reason.isBlank() ? "License is not valid" : "License is not valid: " + reason);
    }
    var mailboxWarning = item.getMailboxWarning();
    if (Objects.nonNull(mailboxWarning) && !mailboxWarning.isBlank()) {
      return new LicenseHealth(Level.WARNING, mailboxWarning);
    }
    return expiryWarning(item, today);
  }

  private static LicenseHealth expiryWarning(LicenseItem item, LocalDate today) {
    var type = item.getLicenseType();
    var expiry = item.getExpiryDate();
    // FULL and DEMO licenses, and any license without an expiry date, never get an expiry result.
    if (type == LicenseType.FULL || type == LicenseType.DEMO || Objects.isNull(expiry)) {
      return OK;
    }
    // An expiry three days after today gives 3 and the message "License expires in 3 days". An
    // expiry before today gives a negative count and an ERROR.
    var days = ChronoUnit.DAYS.between(today, expiry);
    if (days < 0) {
      return new LicenseHealth(Level.ERROR, "License expired");
    }
    if (days > EXPIRY_WARNING_DAYS) {
      return OK;
    }
    // Here days lies between 0 and 14, so the int cast keeps its value.
    var message = switch ((int) days) {
      case 0 -> "License expires today";
      case 1 -> "License expires tomorrow";
      default -> "License expires in %d days".formatted(days);
    };
    return new LicenseHealth(Level.WARNING, message);
  }

  public boolean isOk() {
    return this.level == Level.OK;
  }
}
