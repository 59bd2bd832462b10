package com.st.updaterManager;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

import org.apache.commons.lang3.SystemUtils;

/**
 * Helpers of the updater: the install path, the version, the OS and the ini parameters.
 */
public class Utility {

    public static void setIniParameters() {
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

    /** The folder the programmer runs from. */
    public static String cubePrgPath() {
        return System.getProperty("user.dir");
    }

    public static String getProgrammerVersion(String path) {
        return "";
    }
}
