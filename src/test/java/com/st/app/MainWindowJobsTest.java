/*
 * Builds the main window from MainWindow.fxml on the FX thread for each test and drives it with
 * TestFX. Log lines are injected through the Programmer singleton's logMessage callback and read
 * back from the controller's flow area. Menu, connection and updater behaviour is checked through
 * the controller's fields. Any updater process the window launched is destroyed after each test,
 * together with its descendants.
 */
package com.st.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.api.IProgrammer.MSGTYPE;
import com.st.api.Programmer;
import com.st.controllers.MainWindowController;
import com.st.updaterManager.CopyUpdaterThread;
import com.sun.jna.WString;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.fxmisc.richtext.InlineCssTextArea;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** The main window's log panel and updater, on the main window as MainWindow.fxml builds it. */
class MainWindowJobsTest extends FxRobot {

    private MainWindowController main;
    /**
     * The controller's log area, which logEachType reads paragraph by paragraph.
     */
    private InlineCssTextArea flow;

    @BeforeEach
    void openMainWindow() throws Exception {
        Stage stage = FxToolkit.registerPrimaryStage();
        // Loading and showing run on the FX thread; a load failure is rethrown unchecked, which
        // fails setup.
        interact(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/MainWindow.fxml"));
            try {
                stage.setScene(new Scene(loader.<Parent>load(), 1200, 665));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            main = loader.getController();
            stage.show();
        });
        flow = main.flow;
    }

    @AfterEach
    void closeWindows() throws Exception {
        // UpdaterProcess is static and outlives the window; its descendants are destroyed
        // explicitly because destroy() acts only on the process itself.
        if (MainWindowController.UpdaterProcess != null) {
            MainWindowController.UpdaterProcess.descendants().forEach(ProcessHandle::destroy);
            MainWindowController.UpdaterProcess.destroy();
        }
        FxToolkit.cleanupStages();
    }

    /** Logs one line of each type, named after it, as the library does; returns "name colour" of each line shown. */
    private List<String> logEachType(MSGTYPE... types) {
        // Clearing first leaves only the paragraphs logged by this call.
        clickOn("Clear log");
        for (MSGTYPE type : types) {
            // The same callback the native library calls: the type's ordinal and a wide string,
            // here the type's own name.
            Programmer.getInstance().callbacks.logMessage.invoke(type.ordinal(), new WString(type.name()));
        }
        // Lines are appended on the FX thread; waiting lets them all arrive before they are read.
        WaitForAsyncUtils.waitForFxEvents();
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < flow.getParagraphs().size(); i++) {
            // The message is the text after " : ", and the colour is whatever lies between the
            // first ':' and the first ';' of the style on the fourth character, so a Title line in
            // colour C yields "Title C".
            String text = flow.getParagraph(i).getText(), style = flow.getStyleOfChar(i, 3);
            if (!text.isEmpty()) {
                lines.add(text.substring(text.indexOf(" : ") + 3) + " "
                        + style.substring(style.indexOf(':') + 1, style.indexOf(';')));
            }
        }
        return lines;
    }

    @Test
    void logLinesTakeTheColourOfTheirTypeAtTheChosenVerbosityAndAnErrorPopsUp() {
        // At default verbosity Verbosity_2 and Verbosity_3 are hidden, and LogGuiNoDisplay never
        // shows.
        assertEquals(List.of("ErrorNoPopup #AE0158", "GreenInfoNoPopup #BACB16", "WarningNoPopup orange",
                "Title #e20dcd", "Normal blue", "Verbosity_1 blue"),
                logEachType(MSGTYPE.ErrorNoPopup, MSGTYPE.GreenInfoNoPopup, MSGTYPE.WarningNoPopup, MSGTYPE.Title,
                        MSGTYPE.Normal, MSGTYPE.Verbosity_1, MSGTYPE.Verbosity_2, MSGTYPE.Verbosity_3,
                        MSGTYPE.LogGuiNoDisplay));
        // Level 2 adds Verbosity_2 and still hides Verbosity_3.
        clickOn("#verbo2");
        assertEquals(List.of("Verbosity_1 blue", "Verbosity_2 #1E90FF"),
                logEachType(MSGTYPE.Verbosity_1, MSGTYPE.Verbosity_2, MSGTYPE.Verbosity_3));
        clickOn("#verbo3");
        assertEquals(List.of("Verbosity_2 #1E90FF", "Verbosity_3 #506987"),
                logEachType(MSGTYPE.Verbosity_2, MSGTYPE.Verbosity_3));

        // Error shows in the log in the ErrorNoPopup colour and also opens a dialog with the
        // message and the "error" style class; OK closes it.
        assertEquals(List.of("Error #AE0158"), logEachType(MSGTYPE.Error));
        DialogPane popUp = lookup(".dialog-pane").query();
        assertEquals("Error", popUp.getContentText());
        assertTrue(popUp.getStyleClass().contains("error"), popUp.getStyleClass().toString());
        clickOn("OK");
    }

    @Test
    void betaServicesShowTheFirmwareUpgradeEntryWhateverTheTarget() {
        // The "(Disable)" item makes the firmware upgrade entry #wb visible.
        clickOn("#help").clickOn("Additional Beta services (Disable)");
        assertTrue(lookup("#wb").query().isVisible());
        interact(() -> lookup("#serialBox").queryComboBox().getSelectionModel().select("SIM-MPU-05"));
        // Connecting to the MPU probe, and the click that follows, both leave #wb visible.
        clickOn("#connectButton");
        assertTrue(lookup("#wb").query().isVisible());
        clickOn("#connectButton");
        assertTrue(lookup("#wb").query().isVisible());
        assertFalse(lookup("#swv").query().isDisabled() || main.UpdHypLink.isVisible());
        clickOn("#help").clickOn("Additional Beta services (Enable)");
        // The "(Enable)" item removes #wb from the scene.
        assertFalse(lookup("#wb").tryQuery().isPresent());
    }

    @Test
    void sideMenuWidensAndNarrowsOnTheFxThread() throws Exception {
        VBox menu = lookup("#newMenu").query();
        List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
        // Records, for every change of maxWidth, whether it ran on the FX thread.
        menu.maxWidthProperty().addListener((o, was, is) -> onFxThread.add(Platform.isFxApplicationThread()));
        clickOn("#hamburger");
        // Waits up to 5 s for the widened menu to show its labels.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> "Help".equals(lookup("#help").queryLabeled().getText()));
        assertTrue(menu.getWidth() >= 240);
        clickOn(flow);
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> menu.getWidth() <= 50);
        // At least one change must have been seen, and none of them off the FX thread.
        assertTrue(!onFxThread.isEmpty() && !onFxThread.contains(false), "menu resized off the FX thread: " + onFxThread);
    }

    @Test
    void leavingTheMpuMenuTwiceKeepsItsEntries() {
        interact(() -> {
            // Enters the MPU menu once and leaves it twice; the second leave must not hide the
            // entries restored by the first.
            main.activateOtpMPU(true);
            main.activateOtpMPU(false);
            main.activateOtpMPU(false);
        });
        for (String entry : List.of("#ob", "#core", "#swv", "#security", "#faultAnalyzer", "#el", "#massErase", "#help")) {
            assertTrue(lookup(entry).query().isVisible(), entry);
        }
        assertFalse(lookup("#otp").tryQuery().isPresent());
    }

    /** The file chooser of "Save log" is native and cannot be driven: its file is written as saveLog does. */
    @Test
    void savedLogHoldsTheLinesShownSinceTheLastClear(@TempDir Path folder) throws Exception {
        // Cleared by the next call, so the file should hold only the two lines logged after it.
        logEachType(MSGTYPE.Normal);
        logEachType(MSGTYPE.Title, MSGTYPE.ErrorNoPopup);
        // Reaches the private log buffer and the private SaveFile method through reflection,
        // passing what the menu action would pass.
        Field logMsg = MainWindowController.class.getDeclaredField("logMsg");
        Method saveFile = MainWindowController.class.getDeclaredMethod("SaveFile", String.class, File.class);
        logMsg.setAccessible(true);
        saveFile.setAccessible(true);
        Path file = folder.resolve("session.log");
        interact(() -> {
            try {
                // Runs on the FX thread, like the real action.
                saveFile.invoke(main, logMsg.get(main), file.toFile());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        List<String> saved = Files.readAllLines(file);
        assertEquals(2, saved.size());
        assertTrue(saved.get(0).endsWith(" : Title") && saved.get(1).endsWith(" : ErrorNoPopup"), saved.toString());
    }

    @Test
    void theUpdateLinkAfterAConnectLaunchesTheToolOnceItsCopyIsDone() throws Exception {
        assertTrue(main.updatesItem.isVisible() && main.settingsItem.isVisible());
        // Waits up to 10 s for the copy started with the window; after it the update check is done
        // and the link stays hidden until a connect.
        main.copyThread.join(10000);
        assertTrue(main.updaterUpdateChecked);
        assertFalse(main.UpdHypLink.isVisible());
        clickOn("#connectButton");
        assertTrue(main.UpdHypLink.isVisible());

        // asked for while a copy runs, the check window follows the copy, then launches the tool
        interact(() -> main.updaterUpdateChecked = false);
        clickOn(main.UpdHypLink);
        // The window titled "Updater download" that the link opened; get() fails if it is missing.
        Stage check = (Stage) Window.getWindows().stream()
                .filter(w -> "Updater download".equals(((Stage) w).getTitle())).findFirst().get();
        assertTrue(check.isShowing());
        assertNull(MainWindowController.UpdaterProcess);
        // Finishing this copy is what launches the tool and closes the check window.
        new CopyUpdaterThread(main, "copy").start();
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> MainWindowController.UpdaterProcess != null);
        assertTrue(MainWindowController.UpdaterProcess.isAlive());
        // Lets the window close on the FX thread before it is checked.
        WaitForAsyncUtils.waitForFxEvents();
        assertFalse(check.isShowing());
    }
}
