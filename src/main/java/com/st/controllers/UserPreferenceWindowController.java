/*
 * Shows the usage-statistics consent as a check box that takes effect at once: initialize sets it
 * from the current analytics state, then each toggle sets the status to ENABLED or DISABLED, with
 * no save step.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;

/**
 * Controller of the user preferences window: the usage-statistics consent.
 */
public class UserPreferenceWindowController implements Initializable {

    @FXML
    private CheckBox usageStatistics;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        usageStatistics.setSelected(AnalyticsManager.isAnalyticsEnabled());
        usageStatistics.selectedProperty().addListener((observable, was, selected) ->
                AnalyticsManager.setAnalyticsStatus(selected ? "ENABLED" : "DISABLED"));
    }
}
