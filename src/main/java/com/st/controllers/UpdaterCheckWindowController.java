package com.st.controllers;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Controller of the updater check window: follows the copy of the updater tool.
 */
public class UpdaterCheckWindowController implements PropertyChangeListener {

    private MainWindowController mainController;

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }

    public void updateProgressBar() {
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
    }
}
