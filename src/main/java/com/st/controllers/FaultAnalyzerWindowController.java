package com.st.controllers;

import com.st.registers.CPUManagerComponent;

import javafx.fxml.FXML;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Controller of the fault analyzer window.
 */
public class FaultAnalyzerWindowController {

    @FXML
    public VBox mainVbox;
    @FXML
    public HBox secureHbox, testmHBox;
    public CPUManagerComponent cpuComponent = new CPUManagerComponent();

    private ConfigController configController;

    public void getInstance(ConfigController controller) {
        configController = controller;
    }

    public void setConfigController(ConfigController controller) {
        configController = controller;
    }
}
