/*
 * Shows the target's OTP words in a table and writes them through the Programmer singleton.
 * readOtp rebuilds the table from pairs of ints, and every write, lock or file download rereads it
 * so the table shows the result. Selecting a row copies its ID and value into the edit fields used
 * by writeWord and lockWord. download stores its fields into the static settings before it runs.
 */
package com.st.controllers;

import com.st.api.Programmer;

import java.io.File;

import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

/**
 * Controller of the OTP window of MPU targets: lists the OTP words, programs and locks a word, and
 * programs a file of words from a start word.
 */
public class OtpWindowController {

    /** The settings kept in config.properties: the last OTP file, its start word and its lock choice. */
    public static String lastOtpDownloadPath = "", lastOtpDownloadStartID = "", lastOtpLockChecked = "";

    /**
     * Each row is {word ID, value, lock flag}; a nonzero flag shows as "Locked".
     */
    @FXML
    private TableView<int[]> otpTable;
    @FXML
    private TableColumn<int[], String> idColumn, valueColumn, statusColumn;
    @FXML
    private TextField wordIdField, wordValueField, downloadFileField, startIdField;
    @FXML
    private CheckBox lockCheck;

    private final Programmer programmer = Programmer.getInstance();
    private ConfigController configController;
    private MainWindowController mainController;

    @FXML
    private void initialize() {
        idColumn.setCellValueFactory(c -> new SimpleStringProperty(Integer.toString(c.getValue()[0])));
        valueColumn.setCellValueFactory(c -> new SimpleStringProperty(String.format("0x%08X", c.getValue()[1])));
        statusColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue()[2] != 0 ? "Locked" : ""));
        // word is null when the selection is cleared, and the fields then keep their text.
        otpTable.getSelectionModel().selectedItemProperty().addListener((o, old, word) -> {
            if (word != null) {
                wordIdField.setText(Integer.toString(word[0]));
                wordValueField.setText(String.format("0x%08X", word[1]));
            }
        });
    }

    /** Reads the OTP words into the table and restores the last download settings. */
    public void initializeWindow() {
        downloadFileField.setText(lastOtpDownloadPath);
        startIdField.setText(lastOtpDownloadStartID);
        // parseBoolean gives false for anything but "true" in any case, so an empty saved setting
        // leaves the box unchecked.
        lockCheck.setSelected(Boolean.parseBoolean(lastOtpLockChecked));
        readOtp(null);
    }

    @FXML
    private void readOtp(ActionEvent event) {
        otpTable.getItems().clear();
        int[] words = programmer.readOtp();
        // The value and lock flag of word i sit at 2i and 2i+1. Example: 6 ints give 3 rows, row 1
        // being {1, words[2], words[3]}; an odd last int is dropped.
        for (int i = 0; words != null && i < words.length / 2; i++) {
            otpTable.getItems().add(new int[] {i, words[2 * i], words[2 * i + 1]});
        }
    }

    @FXML
    private void writeWord(ActionEvent event) {
        try {
            // decode accepts decimal or 0x hex. The value goes through Long and then intValue, so
            // full 32-bit values fit: 0xFFFFFFFF is 4294967295 as a long and becomes -1, the same
            // bits. The table is reread even when parsing fails.
            programmer.writeOtpWord(Integer.decode(wordIdField.getText().trim()),
                    Long.decode(wordValueField.getText().trim()).intValue());
        } catch (NumberFormatException e) {
            mainController.addLogMessage("OTP: the word ID and value must be numbers");
        }
        readOtp(null);
    }

    @FXML
    private void lockWord(ActionEvent event) {
        try {
            programmer.lockOtpWord(Integer.decode(wordIdField.getText().trim()));
        } catch (NumberFormatException e) {
            mainController.addLogMessage("OTP: the word ID must be a number");
        }
        readOtp(null);
    }

    @FXML
    private void browseDownloadFile(ActionEvent event) {
        FileChooser chooser = new FileChooser();
        // With no saved path, new File("") has no parent, so the chooser opens in its default
        // folder.
        File last = new File(lastOtpDownloadPath).getParentFile();
        if (last != null && last.isDirectory()) {
            chooser.setInitialDirectory(last);
        }
        File file = chooser.showOpenDialog(downloadFileField.getScene().getWindow());
        if (file != null) {
            downloadFileField.setText(file.getAbsolutePath());
        }
    }

    @FXML
    private void download(ActionEvent event) {
        // The settings are stored before the start ID is checked, so they are kept even when the
        // download is refused.
        lastOtpDownloadPath = downloadFileField.getText().trim();
        lastOtpDownloadStartID = startIdField.getText().trim();
        lastOtpLockChecked = Boolean.toString(lockCheck.isSelected());
        int startId;
        try {
            startId = Integer.decode(lastOtpDownloadStartID);
        } catch (NumberFormatException e) {
            mainController.addLogMessage("OTP: the start word ID must be a number");
            return;
        }
        programmer.downloadOtpFile(lastOtpDownloadPath, startId, lockCheck.isSelected());
        readOtp(null);
    }

    public void getInstance(ConfigController controller) {
        configController = controller;
    }

    public void setConfigController(ConfigController controller) {
        configController = controller;
    }

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }
}
