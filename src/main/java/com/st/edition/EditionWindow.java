package com.st.edition;

import com.st.controllers.ConfigController;
import com.st.controllers.MainWindowController;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;

/**
 * The memory and file editing view: its first tab shows the device memory, the other tabs show
 * comparisons.
 */
public class EditionWindow extends VBox {

    private static EditionWindow instance;

    public TabPane tabs = new TabPane();

    private ConfigController configController;
    private MainWindowController mainController;

    private EditionWindow() {
        Tab memoryTab = new Tab("Device memory", new VBox());
        memoryTab.setClosable(false);
        tabs.getTabs().add(memoryTab);
        getChildren().add(tabs);
    }

    public static EditionWindow getInstance() {
        if (instance == null) {
            instance = new EditionWindow();
        }
        return instance;
    }

    public void setConfigController(ConfigController controller) {
        configController = controller;
    }

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }

    public void readMainMemory() {
    }

    public void compareData() {
    }

    public void compareDataOn(boolean on) {
    }

    public void disableRead(boolean disable) {
    }

    public void addCompareDeviceFileTab(Tab tab, String filePath, MainWindowController main, ConfigController config) {
    }

    public void addCompareTwoFilesTab(Tab tab, String firstFile, String secondFile, MainWindowController main,
            ConfigController config) {
    }
}
