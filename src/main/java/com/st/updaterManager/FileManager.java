package com.st.updaterManager;

/**
 * Reads the updater's ini file.
 */
public class FileManager {

    /** The value of key in section, null when absent. */
    public static String getUpdateIniParameter(String section, String key) {
        return null;
    }
}
