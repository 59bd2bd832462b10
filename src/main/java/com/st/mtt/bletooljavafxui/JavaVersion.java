package com.st.mtt.bletooljavafxui;

/**
 * A Java version string such as "1.8.0_292", "9.0.0_1" or "17.0.15", compared part by part.
 */
public class JavaVersion {

    private final String version;
    private final int[] parts;

    public JavaVersion(String version) {
        this.version = version;
        // a pre-release or build suffix ("17-ea", "11+28") is not compared
        String[] items = version.split("[-+]")[0].split("[._]");
        parts = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            parts[i] = Integer.parseInt(items[i]);
        }
    }

    /**
     * Compares numerically part by part, a missing part counting as 0.
     *
     * @param other version to compare with
     * @return true if this version is the same as or above other
     */
    public boolean isGreaterOrEqualThan(JavaVersion other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine > theirs;
            }
        }
        return true;
    }

    /**
     * @return the string this version was made from
     */
    public String getVersion() {
        return version;
    }
}
