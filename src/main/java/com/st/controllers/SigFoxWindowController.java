package com.st.controllers;

/**
 * Controller of the Sigfox credentials window.
 */
public class SigFoxWindowController {

    private MainWindowController mainController;
    private ConfigController configController;

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }

    public void getInstance(ConfigController controller) {
        configController = controller;
    }
}
