/*
 * Handles the device's Sigfox credentials through the Programmer singleton: readCredentials shows
 * the ID and PAC it returns, browseCredentials picks a file path, and writeCredentials writes that
 * file into the device and, on success, reads the values back so the labels show what was written.
 */
package com.st.controllers;

import com.st.api.Programmer;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

/**
 * Controller of the Sigfox credentials window: reads the device's Sigfox ID and PAC, and writes a
 * credentials file into the device.
 */
public class SigFoxWindowController {

    @FXML
    private Label idLabel, pacLabel;
    @FXML
    private TextField credentialsFile;

    private final Programmer programmer = Programmer.getInstance();
    private MainWindowController mainController;
    private ConfigController configController;

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }

    public void getInstance(ConfigController controller) {
        configController = controller;
    }

    @FXML
    private void readCredentials(ActionEvent event) {
        String[] credentials = programmer.readSigfoxCredentials();
        // A null result clears both labels; otherwise element 0 is shown as the ID and element 1
        // as the PAC.
        idLabel.setText(credentials == null ? "" : credentials[0]);
        pacLabel.setText(credentials == null ? "" : credentials[1]);
    }

    @FXML
    private void browseCredentials(ActionEvent event) {
        File file = new FileChooser().showOpenDialog(credentialsFile.getScene().getWindow());
        if (file != null) {
            credentialsFile.setText(file.getAbsolutePath());
        }
    }

    @FXML
    private void writeCredentials(ActionEvent event) {
        // Zero means the write succeeded; on any other result the labels keep their earlier text.
        if (programmer.writeSigfoxCredentials(credentialsFile.getText()) == 0) {
            readCredentials(event);
        }
    }
}
