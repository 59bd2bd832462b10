/*
 * Starts Main through TestFX on a registered primary stage, with the consent preferences cleared
 * before each test, and checks which window appears first and what each consent answer leaves in
 * AnalyticsManager.
 */
package com.st.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.Analytics.AnalyticsManager;
import com.st.controllers.UsageStatisticsWindowController;

import java.util.prefs.Preferences;

import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** The programmer GUI's start: the consent window on a first run, then the main window. */
class MainStartTest extends FxRobot {

    private Stage stage;

    @BeforeEach
    void forgetConsent() throws Exception {
        // Clearing both nodes makes each test a first run unless it stores a status itself.
        Preferences.userNodeForPackage(AnalyticsManager.class).clear();
        Preferences.userNodeForPackage(UsageStatisticsWindowController.class).clear();
        // Main is given this stage, so whether it is showing tells whether the main window is up.
        stage = FxToolkit.registerPrimaryStage();
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxToolkit.cleanupStages();
    }

    @Test
    void firstRunAsksForConsentThenOpensTheMainWindow() throws Exception {
        FxToolkit.setupApplication(Main.class);
        assertFalse(stage.isShowing());
        // While consent is asked, the first listed window is the consent window.
        assertEquals("Usage statistics", ((Stage) Window.getWindows().get(0)).getTitle());

        clickOn("Accept");
        WaitForAsyncUtils.waitForFxEvents();

        assertTrue(stage.isShowing());
        assertNotNull(stage.getTitle());
        assertNotNull(stage.getScene().lookup("#configSplitPane"));
        assertTrue(AnalyticsManager.isAnalyticsEnabled());
    }

    @Test
    void remindMeLaterAsksAgainAtTheNextStart() throws Exception {
        FxToolkit.setupApplication(Main.class);
        clickOn("Remind me later");
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(stage.isShowing());
        // Closes everything, so the next setupApplication starts fresh with only the preferences
        // "Remind me later" left.
        FxToolkit.cleanupStages();

        FxToolkit.setupApplication(Main.class);
        // The main stage is hidden again because consent is asked a second time.
        assertFalse(stage.isShowing());
        clickOn("Decline");
        WaitForAsyncUtils.waitForFxEvents();
        assertFalse(AnalyticsManager.isAnalyticsEnabled());
    }

    @Test
    void laterStartOpensTheMainWindowDirectly() throws Exception {
        // Stored as an earlier run would leave them; with these values the consent window is
        // skipped.
        AnalyticsManager.setAnalyticsStatus("DISABLED");
        AnalyticsManager.setAskAgainStatus("true");

        FxToolkit.setupApplication(Main.class);
        WaitForAsyncUtils.waitForFxEvents();

        assertTrue(stage.isShowing());
        // Only the main window exists.
        assertEquals(1, Window.getWindows().size());
    }
}
