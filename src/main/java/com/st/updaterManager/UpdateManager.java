package com.st.updaterManager;

/**
 * Tells whether the updater offers a newer version of the programmer.
 */
public class UpdateManager {

    public static boolean checkPrgNewVersion() {
        return false;
    }
}
