package com.st.controllers;

/**
 * Controller of the OTP window of MPU targets.
 */
public class OtpWindowController {

    public static String lastOtpDownloadPath = "", lastOtpDownloadStartID = "", lastOtpLockChecked = "";

    private ConfigController configController;
    private MainWindowController mainController;

    public void initializeWindow() {
    }

    public void getInstance(ConfigController controller) {
        configController = controller;
    }

    public void setConfigController(ConfigController controller) {
        configController = controller;
    }

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }
}
