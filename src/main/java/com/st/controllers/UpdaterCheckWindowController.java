package com.st.controllers;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

/**
 * Controller of the updater check window: follows the copy of the updater tool, then launches the
 * tool when it was asked for.
 */
public class UpdaterCheckWindowController implements PropertyChangeListener {

    @FXML
    private ProgressBar progressBar;
    @FXML
    private Label percent;

    private MainWindowController mainController;
    private volatile int progress = 0;

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }

    /** Shows the copy's progress; once the copy is done, closes the open window and launches the tool. */
    public void updateProgressBar() {
        progressBar.setProgress(progress / 100.0);
        percent.setText(progress + "%");
        if (mainController.updaterUpdateChecked && mainController.getMenuUpdaterIdx() == 1
                && mainController.updaterStage != null && mainController.updaterStage.isShowing()) {
            mainController.updaterStage.hide();
            mainController.launchUpdaterTool();
        }
    }

    /** A progress event of the copy, in percent. */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        progress = (Integer) event.getNewValue();
        Platform.runLater(this::updateProgressBar);
    }
}
