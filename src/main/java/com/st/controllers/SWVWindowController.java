/*
 * Runs a serial wire viewer session over the Programmer singleton. startReception copies the
 * window's fields into the static settings, starts SWV capture, opens the log file and plays a 100
 * ms timeline. On each tick, receive polls the chosen stimulus ports, appends their bytes to the
 * text area (coloured per port when enabled) and writes them to the log. stopReception stops the
 * timeline and the capture and closes the log; receive also calls it when a read fails. The static
 * settings outlive the window, so initialize fills the controls from them.
 */
package com.st.controllers;

import com.st.api.Programmer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import org.fxmisc.richtext.InlineCssTextArea;

/**
 * Controller of the serial wire viewer window: shows the data the target sends on its ITM stimulus
 * ports, and logs it to a file.
 */
public class SWVWindowController {

    /** The settings kept in config.properties: system clock (MHz), stimulus port ("" all), colours, log file. */
    public static double systemClock = 0;
    public static String portValue = "", filePath = "default";
    /**
     * swvRunning turns true only after startSwv succeeded and false again in stopReception.
     */
    public static boolean activateColors = false, swvRunning = false;
    public static File lastDir = null;

    /**
     * "All" is shown in the box but stored as an empty portValue, and mapped back in initialize.
     */
    private static final String ALL_PORTS = "All";
    /**
     * Indexed by port modulo 8, so port 9 gets the second colour and ports 0 and 8 share the
     * first.
     */
    private static final String[] COLORS = {"#1E90FF", "#AE0158", "#BACB16", "orange", "#506987", "#e20dcd",
            "green", "black"};

    @FXML
    private TextField clockField, logField;
    @FXML
    private ComboBox<String> portBox;
    @FXML
    private CheckBox colorsCheck;
    @FXML
    private Button startButton;
    @FXML
    private InlineCssTextArea swvArea;

    private final Programmer programmer = Programmer.getInstance();
    /**
     * With the indefinite cycle count set in initialize, receive runs on the FX thread about ten
     * times a second while the timeline plays.
     */
    private final Timeline reception = new Timeline(new KeyFrame(Duration.millis(100), e -> receive()));
    private MainWindowController mainController;
    private ConfigController configController;
    /**
     * Null outside a session or when the file could not be opened; receive then only displays the
     * data.
     */
    private OutputStream log;

    @FXML
    private void initialize() {
        reception.setCycleCount(Timeline.INDEFINITE);
        clockField.setText(Double.toString(systemClock));
        portBox.getItems().add(ALL_PORTS);
        // Ports 0 to 31, the same range receive polls when all ports are chosen.
        for (int port = 0; port < 32; port++) {
            portBox.getItems().add(Integer.toString(port));
        }
        portBox.setValue(portValue.isEmpty() ? ALL_PORTS : portValue);
        colorsCheck.setSelected(activateColors);
        logField.setText(logFile().getPath());
    }

    /** The log file: filePath, or swv.log in the home folder while it is "default". */
    private static File logFile() {
        return filePath.equals("default") ? new File(System.getProperty("user.home"), "swv.log") : new File(filePath);
    }

    @FXML
    private void startReception(ActionEvent event) {
        try {
            // A clock that does not parse becomes 0 instead of aborting the start, and 0 is what
            // startSwv then receives.
            systemClock = Double.parseDouble(clockField.getText().trim());
        } catch (NumberFormatException e) {
            systemClock = 0;
        }
        portValue = ALL_PORTS.equals(portBox.getValue()) ? "" : portBox.getValue();
        activateColors = colorsCheck.isSelected();
        // The trimmed field text replaces filePath, so only the exact text "default" selects
        // swv.log in the home folder again.
        filePath = logField.getText().trim();
        // A non-zero result means the capture did not start: no log is opened, the button stays
        // enabled and the timeline is not played.
        if (programmer.startSwv(systemClock) != 0) {
            return;
        }
        try {
            // FileOutputStream truncates an existing file, so each session starts a new log.
            log = new FileOutputStream(logFile());
        } catch (IOException e) {
            // A failed open does not end the session; data is still shown, just not logged.
            log = null;
            mainController.addLogMessage("SWV: cannot write the log file " + logFile());
        }
        swvRunning = true;
        // Keeps a second start from opening another stream while this one is in use.
        startButton.setDisable(true);
        reception.play();
    }

    /** Shows and logs what the chosen stimulus ports received since the last call. */
    private void receive() {
        // For portValue "5", first and last are both 5 and only port 5 is polled; when it is
        // empty, ports 0 to 31 are.
        int first = portValue.isEmpty() ? 0 : Integer.parseInt(portValue);
        int last = portValue.isEmpty() ? 31 : first;
        for (int port = first; port <= last; port++) {
            // Null is taken as a capture failure, so the session stops and the remaining ports are
            // skipped; an empty array only means nothing new.
            byte[] data = programmer.readSwv(port);
            if (data == null) {
                stopReception(null);
                return;
            }
            if (data.length > 0) {
                // Taking the length before appending lets setStyle colour only the new text.
                int start = swvArea.getLength();
                // ISO-8859-1 maps each byte to one character, so the text grows by exactly
                // data.length and no byte fails to decode.
                swvArea.appendText(new String(data, StandardCharsets.ISO_8859_1));
                if (activateColors) {
                    swvArea.setStyle(start, swvArea.getLength(), "-fx-fill: " + COLORS[port % COLORS.length] + ";");
                }
                try {
                    if (log != null) {
                        log.write(data);
                        // Flushing after each write keeps the file current while the session runs.
                        log.flush();
                    }
                } catch (IOException e) {
                    mainController.addLogMessage("SWV: cannot write the log file " + logFile());
                }
            }
        }
    }

    @FXML
    public void stopReception(ActionEvent event) {
        // Stopping the timeline first keeps another receive tick from polling a stopped capture.
        reception.stop();
        programmer.stopSwv();
        try {
            if (log != null) {
                log.close();
            }
        } catch (IOException e) {
            mainController.addLogMessage("SWV: cannot write the log file " + logFile());
        }
        // Cleared even when close failed, so the next session opens its own stream.
        log = null;
        swvRunning = false;
        startButton.setDisable(false);
    }

    @FXML
    private void browseLog(ActionEvent event) {
        FileChooser chooser = new FileChooser();
        // lastDir is static and kept across openings; a folder that no longer exists is ignored.
        if (lastDir != null && lastDir.isDirectory()) {
            chooser.setInitialDirectory(lastDir);
        }
        File file = chooser.showSaveDialog(logField.getScene().getWindow());
        if (file != null) {
            // Remembered so the next browse opens in the same folder.
            lastDir = file.getParentFile();
            filePath = file.getAbsolutePath();
            logField.setText(filePath);
        }
    }

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }

    public void getInstance(ConfigController controller) {
        configController = controller;
    }
}
