/*
 * Starts RfStage on the JVM running the test and expects its refusal dialog: the header must name
 * the running java.version, and the content must ask for version 8.
 */
package com.st.mtt.bletooljavafxui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

class RfStageJava17Test extends FxRobot {

    @Test
    void refusesThisJava17() throws Exception {
        FxToolkit.registerPrimaryStage();
        // the refusal waits in showAndWait, so start is not waited for
        Platform.runLater(() -> new RfStage().start(new Stage()));
        // Polls for up to 20 seconds, because start runs later on the FX thread.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> lookup(".dialog-pane").tryQuery().isPresent());
        DialogPane pane = lookup(".dialog-pane").queryAs(DialogPane.class);
        assertEquals("Java version " + System.getProperty("java.version") + " is not compatible", pane.getHeaderText());
        assertEquals("Version 8 must be used", pane.getContentText());
    }
}
