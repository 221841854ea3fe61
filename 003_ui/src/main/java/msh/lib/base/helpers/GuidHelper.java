package msh.lib.base.helpers;

import java.util.UUID;

/**
 * Random identifiers
 *
 */
public final class GuidHelper {

	private GuidHelper() {}

	/**
	 * A random identifier of 12 hexadecimal digits
	 */
	public static String random12() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	}
}
