package com.st.updaterManager;

import java.io.File;
import java.net.URISyntaxException;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

import org.apache.commons.lang3.SystemUtils;

/**
 * Helpers of the updater: the install path, the version, the OS and the ini parameters.
 */
public class Utility {

    static final String INI_FILE = "updater.ini";

    /** Reads the updater's ini file from the program's folder. */
    public static void setIniParameters() {
        FileManager.setIniFile(new File(cubePrgPath(), INI_FILE));
    }

    public static void showMsg(String title, String msg) {
        Alert message = new Alert(AlertType.INFORMATION, msg);
        message.setTitle(title);
        message.setHeaderText(null);
        message.showAndWait();
    }

    public static String getOs() {
        return SystemUtils.OS_NAME;
    }

    public static String getOsArch() {
        return SystemUtils.OS_ARCH;
    }

    /** The folder the programmer is installed in: the folder of its classes, or of its jar. */
    public static String cubePrgPath() {
        try {
            File location = new File(Utility.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return location.isDirectory() ? location.getPath() : location.getParent();
        } catch (URISyntaxException e) {
            return System.getProperty("user.dir");
        }
    }

    /** The version of the programmer installed in path (from its ini file), "" when unknown. */
    public static String getProgrammerVersion(String path) {
        String version = FileManager.readIni(new File(path, INI_FILE)).get("Programmer/Version");
        return version == null ? "" : version;
    }

    /** The folder the updater tool is launched from. */
    static File updaterFolder() {
        return new File(SystemUtils.IS_OS_WINDOWS ? SystemUtils.getJavaIoTmpDir() + "/updater" : "/tmp/updater");
    }
}
