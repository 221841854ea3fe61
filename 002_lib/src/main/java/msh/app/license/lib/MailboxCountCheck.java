package msh.app.license.lib;

import java.util.Optional;

import lombok.experimental.UtilityClass;

import msh.app.lib.license.LicenseTarget;
import msh.app.lib.license.LicenseTargetType;
import msh.app.lib.license.iface.ILicense;

/**
 * Check of synced mailboxes against the licensed limit; its findings only warn and never touch the
 * license validity.
 *
 * <p>A mailbox limit only applies to a {@link LicenseTargetType#USER USER} license target with a positive
 * value; any other target leaves the count unlimited.
 * 
 * </p>
 */
@UtilityClass
public class MailboxCountCheck {

	/** The mailbox limit the license grants for a named-user target, or empty when the count is unlimited. */
	public Optional<Integer> licensedMailboxes(ILicense license) {
		// A null license or target yields empty, and zero or negative values also count as
		// unlimited.
		return Optional.ofNullable(license)
			.map(ILicense::getLicenseTarget)
			.filter(target -> target.licenseTargetType() == LicenseTargetType.USER)
			.map(LicenseTarget::value)
			.filter(value -> value > 0);
	}

	/** True when the synced mailbox count exceeds the licensed limit. */
	public boolean isExceeded(ILicense license, int syncedMailboxes) {
		// The comparison is strict: 50 synced against 50 licensed passes, 51 exceeds.
		return licensedMailboxes(license)
			.filter(licensed -> syncedMailboxes > licensed)
			.isPresent();
	}

	/** A warning for the UI when the synced mailbox count exceeds the licensed limit. */
	public Optional<String> warning(ILicense license, int syncedMailboxes) {
		// For example, 12 synced against 10 licensed gives "The directory holds 12 mailboxes but
		// the license covers 10."
		return licensedMailboxes(license)
			.filter(licensed -> syncedMailboxes > licensed)
			.map(licensed -> "The directory holds %d mailboxes but the license covers %d."
				.formatted(syncedMailboxes, licensed));
	}

}
