package msh.lib.base.iface;

import java.io.Serializable;

/**
 * Application version: major.minor.patch
 *
 */
public interface IVersionInfo extends Comparable<IVersionInfo>, Cloneable, Serializable {

	int getMajor();

	int getMinor();

	int getPatch();

	/**
	 * Converts the version to a string of the given count of parts
	 *
	 * @param versionParts - 1 for major, 2 for major.minor, 3 for major.minor.patch
	 * @return version as string
	 */
	String toString(int versionParts);

	IVersionInfo clone() throws CloneNotSupportedException;
}
