package com.st.updaterManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Tells whether the updater offers a newer version of the programmer.
 */
public class UpdateManager {

    /** true when the updater is enabled and offers a version newer than the installed one. */
    public static boolean checkPrgNewVersion() {
        String folder = FileManager.getUpdateIniParameter("Updater", "Folder");
        if (!"true".equals(FileManager.getUpdateIniParameter("Programmer", "EnableUpdater")) || folder == null) {
            return false;
        }
        try {
            for (String line : Files.readAllLines(Paths.get(folder, "version"))) {
                if (!line.startsWith("#")) {
                    return isNewer(line.trim(), Utility.getProgrammerVersion(Utility.cubePrgPath()));
                }
            }
        } catch (IOException | NumberFormatException e) {
            System.out.println("Unable to read the offered version: " + e.getMessage());
        }
        return false;
    }

    /** Compares the dotted numbers before any "-" suffix, number by number. */
    static boolean isNewer(String version, String than) {
        String[] a = version.split("-")[0].split("\\."), b = than.split("-")[0].split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
