package com.st.updaterManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the updater's ini file: "[section]" lines, then "key=value" lines; lines starting with ';'
 * are comments.
 */
public class FileManager {

    private static Map<String, String> parameters = new HashMap<String, String>();

    /** Keeps the parameters of the given ini file. */
    static void setIniFile(File ini) {
        parameters = readIni(ini);
    }

    /** The parameters of an ini file, keyed "section/key"; none when it cannot be read. */
    static Map<String, String> readIni(File ini) {
        Map<String, String> values = new HashMap<String, String>();
        String section = "";
        try {
            for (String line : Files.readAllLines(ini.toPath())) {
                line = line.trim();
                int equal = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1);
                } else if (equal > 0 && !line.startsWith(";")) {
                    values.put(section + "/" + line.substring(0, equal).trim(), line.substring(equal + 1).trim());
                }
            }
        } catch (IOException e) {
            System.out.println("Unable to read " + ini);
        }
        return values;
    }

    /** The value of key in section, null when absent. */
    public static String getUpdateIniParameter(String section, String key) {
        return parameters.get(section + "/" + key);
    }
}
