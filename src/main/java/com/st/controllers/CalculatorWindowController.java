package com.st.controllers;

/**
 * Controller of the calculator window.
 */
public class CalculatorWindowController {

    private ConfigController configController;
    private MainWindowController mainController;

    public void setConfigController(ConfigController controller) {
        configController = controller;
    }

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }

    public void initializeCalculator() {
    }
}
