package com.st.controllers;

import java.io.File;

import javafx.event.ActionEvent;

/**
 * Controller of the serial wire viewer window.
 */
public class SWVWindowController {

    public static double systemClock = 0;
    public static String portValue = "", filePath = "default";
    public static boolean activateColors = false, swvRunning = false;
    public static File lastDir = null;

    private MainWindowController mainController;
    private ConfigController configController;

    public void stopReception(ActionEvent event) {
        swvRunning = false;
    }

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }

    public void getInstance(ConfigController controller) {
        configController = controller;
    }
}
