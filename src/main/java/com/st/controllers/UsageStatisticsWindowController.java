package com.st.controllers;

import com.st.Analytics.AnalyticsManager;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;

/**
 * The usage-statistics consent window: the answer is kept, and the window hides, which lets the
 * main window open.
 */
public class UsageStatisticsWindowController {

    private static final String NOT_ASK_AGAIN_KEY = "NotAskAgain";

    private static Preferences prefs() {
        return Preferences.userNodeForPackage(UsageStatisticsWindowController.class);
    }

    /** The last answer: "accept", "decline", "remindme", or "" before any. */
    public String notAskAgainStatus() {
        return prefs().get(NOT_ASK_AGAIN_KEY, "");
    }

    @FXML
    private void accept(ActionEvent event) {
        answer(event, "accept", "ENABLED");
    }

    @FXML
    private void decline(ActionEvent event) {
        answer(event, "decline", "DISABLED");
    }

    /** No choice is kept, so the next start asks again. */
    @FXML
    private void remindMeLater(ActionEvent event) {
        answer(event, "remindme", null);
    }

    private void answer(ActionEvent event, String answer, String analyticsStatus) {
        prefs().put(NOT_ASK_AGAIN_KEY, answer);
        try {
            prefs().flush();
        } catch (BackingStoreException e) {
            System.out.println("Unable to save the answer");
        }
        AnalyticsManager.setAnalyticsStatus(analyticsStatus);
        ((Node) event.getSource()).getScene().getWindow().hide();
    }
}
