package msh.lib.base;

import java.util.Objects;

import msh.lib.base.iface.IVersionInfo;

/**
 * VersionInfo corresponds to applications versioning: major.minor.patch
 * 
 */
public class VersionInfo implements IVersionInfo {

    private static final long serialVersionUID = 8588770249349832757L;

    /**
     * Compare result: this version is before (or smaller) than the other version
     */
    public static final int BEFORE = -1;
    /**
     * Compare result: this version is equal to the other version
     */
    public static final int EQUAL = 0;
    /**
     * Compare result: this version is after (or larger) than the other version
     */
    public static final int AFTER = 1;
    
    /**
     * Docs version used for development builds
     */
    public static final String NEXT_DOCS_VERSION = "next";
    
    private int patch = 0;  // version parts: missing parts are 0
    private int minor = 0;  
    private int major = 0;

    public VersionInfo() {
        // 0.0.0 by default
    }

    /**
     * constructor
     * @param major - major part of the version
     * @param minor - minor part of the version
     */
    public VersionInfo(int major, int minor) {
        this(major, minor, 0);
    }

    /**
     * constructor
     * @param major - major part of the version
     * @param minor - minor part of the version
     * @param path  - patch part of the version
     */
    public VersionInfo(int major, int minor, int path) {

        this.major = major;
        this.minor = minor;
        patch = path;
    }

    /**
     * Copies the three parts from o, so o must not be null.
     */
    public VersionInfo(final IVersionInfo o) {

        major = o.getMajor();
        minor = o.getMinor();
        patch = o.getPatch();
    }

    /**
     * constructor
     * @param version - version as string. 
     *  Supported formats: major.minor.path, major.minor, major (integers separated by '.' 
     * 	Additional values  are ignored, for example we can use version from GIT like 1.2.3-alpha-11-xfcd8 
     */
    public VersionInfo(final String version) {

    	// Null or empty leaves 0.0.0, the same as the default constructor.
    	if (Objects.isNull(version) || version.isEmpty()) {
    		return;
    	}
    	// a version containing '@' is treated as unknown
    	if (version.contains("@")) {
    		return;
    	}

        // Trims, drops everything from the first '-', then splits on '.' or ','. For example,
        // "1.2.3-alpha-11-xfcd8" gives 1.2.3 and "2,5" gives 2.5. With more than three parts the
        // version stays 0.0.0. A non-numeric part throws NumberFormatException.
        String[] parts = version.strip().split("-", 2)[0].split("[\\.,]");
        if (parts.length == 3) {
            major = Integer.parseInt(parts[0]);
            minor = Integer.parseInt(parts[1]);
            patch = Integer.parseInt(parts[2]);
        } else if (parts.length == 2) {
            major = Integer.parseInt(parts[0]);
            minor = Integer.parseInt(parts[1]);
        } else if (parts.length == 1) {
        	major = Integer.parseInt(parts[0]);
        }
    }

    /**
     * Compares this object with the specified object
     *
     * @param o - the object to compare with
     * @return  -1, 0, 1 if this object is less than, equal to, or greater than
     *          the argument
     */
    @Override
    public int compareTo(final IVersionInfo o) {
        // Major decides first, then minor, then patch, so 1.10.0 is after 1.9.7. The results match
        // BEFORE, EQUAL and AFTER.
        if (major < o.getMajor()) {
            return -1;
        }
        if (major > o.getMajor()) {
            return 1;
        }
        if (minor < o.getMinor()) {
            return -1;
        }
        if (minor > o.getMinor()) {
            return 1;
        }
        if (patch < o.getPatch()) {
            return -1;
        }
        if (patch > o.getPatch()) {
            return 1;
        }
        return 0;
    }

    /**
     * Converts version to the string the specified format
     * @param versionParts - conversion format: corresponding to the count of version parts to show:
     * 	1 - only major;
     * 	2 - major + minor;
     * 	3 - major + minor + patch;
     * @return  - version as string
     */
    @Override
    public String toString(final int versionParts) {

        // Any count other than 1 or 3 yields major.minor, including 0 and 4.
        switch (versionParts) {
        	case 1: return String.format("%d", major);
        	case 3:  return String.format("%d.%d.%d", major, minor, patch);
        	default: return String.format("%d.%d", major, minor); 
        }
    }

    /**
     * Converts version to the string with the default format: major.minor.patch
     *
     * @return - version as string
     */
    @Override
    public String toString() {

        return toString(3);
    }

    /**
     * Gets major part of version
     *
     * @return - the part as integer
     */
    @Override
    public int getMajor() {
        return major;
    }

    /**
     * Gets minor part of version
     *
     * @return - the part as integer
     */
    @Override
    public int getMinor() {
        return minor;
    }

    /**
     * Gets patch part of version
     *
     * @return - the part as integer
     */
    @Override
    public int getPatch() {
        return patch;
    }

    /**
     * Clones the version object
     *
     * @return - the cloned version object
     */
    @Override
    public VersionInfo clone()  throws CloneNotSupportedException {
        // Builds the copy through the copy constructor instead of super.clone(), so it never
        // throws CloneNotSupportedException.
        return new VersionInfo(this);
    }
    
	/**
	 * Checks whether the version corresponds to the development line (0.0.0)
	 *
	 * @param version - version to check
	 * @return true if the version is 0.0.0 (development snapshot)
	 */
	public static boolean isDevelopment(final IVersionInfo version) {
		// Only exactly 0.0.0 counts as development; 0.0.5 does not. version must not be null.
		return Objects.equals(version.getMajor(), 0)
				&& Objects.equals(version.getMinor(), 0)
				&& Objects.equals(version.getPatch(), 0);
	}

	/**
	 * Docs version matching the application version: development versions
	 * (0.0.0) map to "next", others map to their major.minor
	 *
	 * @param version - application version
	 * @return docs version string (e.g. "1.0" or "next")
	 */
	public static String docsVersion(final IVersionInfo version) {
		// For example, 0.0.0 maps to "next" and 1.4.7 maps to "1.4". The patch never reaches the
		// docs version.
		return isDevelopment(version) ? NEXT_DOCS_VERSION : version.toString(2);
	}
}
