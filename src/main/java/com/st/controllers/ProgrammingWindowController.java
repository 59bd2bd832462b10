package com.st.controllers;

import com.st.edition.EditionWindow;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;

/**
 * Controller of the erasing and programming window.
 */
public class ProgrammingWindowController {

    public static List<String> filesList = new ArrayList<String>();
    public static String filePath = null, AddressField = "", obCommand = null;
    public static boolean verifyCheck, skipCheck, resetCheck, fullChipEraseCheck, programmingOptionEnableCheck,
            obEnableCheck;

    /** false while the automatic mode runs */
    public boolean isAutoMode = true;
    @FXML
    public Button startAutomaticMode;

    private MainWindowController mainController;
    private ConfigController configController;
    private EditionWindow editionWindow;

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }

    public void setConfigController(ConfigController controller) {
        configController = controller;
    }

    public void setEditionWindow(EditionWindow window) {
        editionWindow = window;
    }

    public void initExternalSectors(boolean external) {
    }

    public void fillSectorTable() {
    }

    public void setDisableFunctionalComponents(boolean disable) {
    }
}
