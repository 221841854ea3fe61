/*
 * Rejects a named-user license when the context's ISyncedMailboxCounter reports more synced
 * mailboxes than the target value allows. A missing target, a non-USER type, a non-positive value
 * or a missing counter all pass by returning null.
 */
package msh.app.license.lib.validators;

import java.util.Objects;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import msh.app.lib.license.LicenseTarget;
import msh.app.lib.license.LicenseTargetType;
import msh.app.lib.license.iface.ILicenseValid;
import msh.app.lib.license.iface.ISyncedMailboxCounter;
import msh.app.license.lib.LicenseValid;
import msh.app.license.lib.dto.LicenseDto;
import msh.lib.base.iface.IContext;

@AllArgsConstructor
public class MailboxCountValidator implements Supplier<ILicenseValid> {

	static final String REASON = "Licensed mailboxes exceeded: %d synced, %d licensed";

	private final IContext context;
	private final LicenseDto licenseDto;
	
	@Override
	public ILicenseValid get() {
		LicenseTarget target = licenseDto.getLicenseTarget();
		if (Objects.isNull(target) || target.licenseTargetType() != LicenseTargetType.USER) {
			return null;
		}
		int licensed = target.value();
		if (licensed <= 0) {
			return null;
		}
		ISyncedMailboxCounter counter = (ISyncedMailboxCounter) context.get(ISyncedMailboxCounter.class);
		if (Objects.isNull(counter)) {
			return null;
		}
		int synced = counter.syncedMailboxes();
		// The limit itself is allowed: 10 synced against 10 licensed passes, while 11 against 10
		// fails with the formatted reason.
		return synced > licensed
			? new LicenseValid(false, REASON.formatted(synced, licensed))
			: null;
	}
	
}
