/*
 * Edits the updater's proxy settings in the "proxy" node of the user preferences for this package.
 * initialize loads the use-proxy flag, host and port, and binds the two fields so they are
 * disabled while the box is unchecked. save trims and stores the three values, flushes them, then
 * hides the window through close.
 */
package com.st.controllers;

import com.st.updaterManager.CopyUpdaterThread;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

/**
 * Controller of the proxy settings window of the updater; the settings are kept in the user
 * preferences.
 */
public class SettingsWindowController implements Initializable {

    @FXML
    private CheckBox useProxy;
    @FXML
    private TextField proxyHost, proxyPort;

    private MainWindowController mainController;
    private CopyUpdaterThread copyThread;

    private static Preferences prefs() {
        // Each call resolves the same node path, so loading, saving and flushing all act on one
        // preference node.
        return Preferences.userNodeForPackage(SettingsWindowController.class).node("proxy");
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Before any save, the defaults are an unchecked box and empty host and port.
        useProxy.setSelected(prefs().getBoolean("useProxy", false));
        proxyHost.setText(prefs().get("host", ""));
        proxyPort.setText(prefs().get("port", ""));
        // The bindings follow the check box live, so no listener is needed to re-enable the
        // fields.
        proxyHost.disableProperty().bind(useProxy.selectedProperty().not());
        proxyPort.disableProperty().bind(useProxy.selectedProperty().not());
    }

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }

    public void setCopyUpdaterThread(CopyUpdaterThread thread) {
        copyThread = thread;
    }

    @FXML
    private void save(ActionEvent event) {
        prefs().putBoolean("useProxy", useProxy.isSelected());
        prefs().put("host", proxyHost.getText().trim());
        prefs().put("port", proxyPort.getText().trim());
        try {
            // flush pushes the values to the backing store; a failure is only printed, and the
            // window still closes.
            prefs().flush();
        } catch (BackingStoreException e) {
            System.out.println("Unable to save the proxy settings");
        }
        // close hides whichever window holds the button that fired the event.
        close(event);
    }

    @FXML
    private void close(ActionEvent event) {
        ((Node) event.getSource()).getScene().getWindow().hide();
    }
}
