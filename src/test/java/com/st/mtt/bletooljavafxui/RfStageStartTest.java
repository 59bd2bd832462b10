/*
 * Tests two startup rules of RfStage: the mode picked in its chooser is stored in user preferences
 * and reopened on the next start, and a version file holding a different version makes startup
 * empty the user-data and configuration folders, rewrite the version, and recreate the log4j2
 * file. Each test calls startRfStage, which closes earlier stages before building a new RfStage.
 * The preferences node and the temp-dir folders persist between tests and between starts.
 */
package com.st.mtt.bletooljavafxui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;

class RfStageStartTest extends FxRobot {

    /**
     * The application folder sits inside the directory given by the system property that
     * RfStage.TMP_DIR names.
     */
    private static final Path APP = Paths.get(System.getProperty(RfStage.TMP_DIR), RfStage.APPLICATION_NAME);

    @BeforeAll
    static void toolkit() throws Exception {
        // Starts the JavaFX toolkit once; setupFixture and cleanupStages need it running.
        FxToolkit.registerPrimaryStage();
    }

    /**
     * Starts RfStage on a 1.8.0 java.version, as the Java 8 stand-in launcher does; only during
     * start, since TestFX reads java.version too.
     */
    private static void startRfStage() throws Exception {
        FxToolkit.cleanupStages();
        // The real value is saved first so it can be put back after start.
        String java = System.getProperty("java.version");
        FxToolkit.setupFixture(() -> {
            System.setProperty("java.version", "1.8.0_292");
            new RfStage().start(new Stage());
            System.setProperty("java.version", java);
        });
    }

    @Test
    void chosenModeOpensItsSceneNowAndOnNextStart() throws Exception {
        // With no stored mode, the first start shows the chooser that offers the OpenThread
        // button.
        RfStage.setModeSetting(null);
        startRfStage();
        clickOn("OpenThread");
        assertEquals("OpenThread mode", lookup("#modeLabel").queryLabeled().getText());
        // The choice is stored as "2" under "Mode" in the preferences node of RfStage's package.
        assertEquals("2", Preferences.userNodeForPackage(RfStage.class).get("Mode", null));
        startRfStage();
        assertEquals("OpenThread mode", lookup("#modeLabel").queryLabeled().getText());
        // The chooser is skipped, so its BLE button is absent.
        assertFalse(lookup("BLE").tryQuery().isPresent());
    }

    @Test
    void otherVersionClearsDataAndConfiguration() throws Exception {
        Path data = APP.resolve(RfStage.DIRECTORY_USER_DATA);
        Path conf = APP.resolve(RfStage.DIRECTORY_CONFIGURATION_LOGS);
        Path versionFile = data.resolve(RfStage.VERSION_FILE_NAME);
        Files.createDirectories(conf);
        Files.createDirectories(data);
        // The header line followed by an older version makes startup see a mismatch.
        Files.writeString(versionFile, RfStage.VERSION_HEADER + "\n0.9.0");
        Files.writeString(data.resolve("old.dat"), "");
        Files.writeString(conf.resolve("old.xml"), "");
        startRfStage();
        ResourceBundle rb = ResourceBundle.getBundle("about");
        // The expected version joins tool.version and tool.internal.version with a dot.
        String version = rb.getString("tool.version") + "." + rb.getString("tool.internal.version");
        assertEquals(RfStage.VERSION_HEADER + "\n" + version, Files.readString(versionFile));
        assertFalse(Files.exists(data.resolve("old.dat")));
        assertFalse(Files.exists(conf.resolve("old.xml")));
        assertTrue(Files.exists(conf.resolve(RfStage.LOG4J2_FILE_NAME)));
        // the same version keeps the data
        Files.writeString(data.resolve("kept.dat"), "");
        startRfStage();
        assertTrue(Files.exists(data.resolve("kept.dat")));
    }
}
