package com.st.Analytics;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.SystemUtils;

/**
 * Stand-in for the vendor's analytics library and its server. It keeps the
 * usage-statistics consent flags in java.util.prefs so the first-run window logic works; the
 * send* methods send nothing.
 */
public class AnalyticsManager {

    private static final String ENABLED_KEY = "AnalyticsEnabled", ASK_AGAIN_KEY = "AskAgain";

    private static Preferences prefs() {
        return Preferences.userNodeForPackage(AnalyticsManager.class);
    }

    /** Creates the property list file that holds the settings on macOS. */
    public static void createPropertylistFile() throws IOException {
        File plist = new File(SystemUtils.USER_HOME + "/Library/Preferences/com.st.library.plist");
        plist.getParentFile().mkdirs();
        Files.write(plist.toPath(), "<plist version=\"1.0\"><dict/></plist>\n".getBytes());
    }

    /** Nothing to set up: there is no server to reach. */
    public static void initAnalytics() {
    }

    public static boolean isAnalyticsEnabled() {
        return "ENABLED".equals(prefs().get(ENABLED_KEY, null));
    }

    public static boolean isAnalyticsEnabledKeyExists() {
        return prefs().get(ENABLED_KEY, null) != null;
    }

    /** "ENABLED" or "DISABLED"; null forgets the choice, so the consent is asked again. */
    public static void setAnalyticsStatus(String status) {
        if (status == null) {
            prefs().remove(ENABLED_KEY);
        } else {
            prefs().put(ENABLED_KEY, status);
        }
        flush();
    }

    /** "" when never set */
    public static String askAgainStatus() {
        return prefs().get(ASK_AGAIN_KEY, "");
    }

    public static void setAskAgainStatus(String status) {
        prefs().put(ASK_AGAIN_KEY, status);
        flush();
    }

    /** Writes the flags at once: the programmer halts the JVM on close, before any later write. */
    private static void flush() {
        try {
            prefs().flush();
        } catch (BackingStoreException e) {
            System.out.println("Unable to save the usage-statistics consent");
        }
    }

    public static void sendGuiRequest(String key, String value, boolean wait) {
    }

    public static void sendGuiRequestNonStatic(String key, String value, boolean wait) {
    }

    public static void sendCliRequest() {
    }

    public static void sendBackupRequest() {
    }
}
