package com.st.registers;

import com.st.controllers.ConfigController;
import com.st.controllers.MainWindowController;

import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The register viewer: the peripherals and registers of the SVD file of the connected device.
 */
public class SvdWindow extends VBox {

    public static short lastDeviceId = 0, lastSelectedPeriph = 0;
    public static String lastSvdDevice = "";

    public CPUManagerComponent cpuComponent = new CPUManagerComponent();
    public HBox hbox = new HBox();

    public SvdWindow(ConfigController configController, MainWindowController mainController, String[] svdFiles) {
        getChildren().add(hbox);
    }
}
