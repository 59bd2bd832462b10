package com.st.controllers;

/**
 * Controller of the MCU core window: the core registers of the target.
 */
public class MCUCoreWindowController {

    private ConfigController configController;

    public void getInstance(ConfigController controller) {
        configController = controller;
    }

    public void disableAll(boolean disable) {
    }

    public void disableAllButtons(boolean disable) {
    }

    public void ReadCoreReg() {
    }
}
