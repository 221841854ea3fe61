package msh.app.license.lib;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import msh.app.lib.license.iface.ILicenseValid;

/**
 * Validity of a license and the reason when it is not valid. The no-args constructor gives a license that
 * was not validated, which is not valid.
 */
@NoArgsConstructor
@AllArgsConstructor
public class LicenseValid implements ILicenseValid {

	private boolean value;
	@Getter
	private String reason;

	public LicenseValid(boolean value) {
		this(value, null);
	}

	@Override
	public boolean getValue() {
		return value;
	}

}
