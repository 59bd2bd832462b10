/*
 * Exercises the firmware upgrade services window over ST-LINK, UART and USB connections: reading
 * FUS state, upgrading a stack image, starting the FUS, writing and locking keys, and keeping the
 * firmware file history. start launches the application and also shows a small second stage whose
 * label begins a drag carrying the file held in dragged, which is how dragOnto drops files on the
 * window's combos. Each test connects and opens the window through open. It then uses click, which
 * waits until a button is enabled again after background jobs, and closeDialog to read pop-ups.
 * The controller's static file list and start address are reset before each test because they
 * outlive a window.
 */
package com.st.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.Analytics.AnalyticsManager;
import com.st.app.Main;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.matcher.control.LabeledMatchers;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The firmware upgrade services window on the stand-in's WB target, opened from the main window's
 * side menu. Files reach the window's combos the way a file manager gives them: dragged and dropped.
 */
class WbWindowTest extends FxRobot {

    /**
     * JUnit gives each test a fresh temporary directory for the image and key files it creates.
     */
    @TempDir
    Path dir;
    /**
     * This label is the source of every drag. Its handler reads dragged only when a drag begins,
     * so dragged must be set before each gesture.
     */
    private Label fileSource;
    private File dragged;

    @BeforeEach
    void start() throws Exception {
        AnalyticsManager.setAnalyticsStatus("DISABLED");
        AnalyticsManager.setAskAgainStatus("true");
        // Static controller state survives between tests in one JVM, so the history and the start
        // address are emptied before the window first opens.
        WBWindowController.filesList.clear();
        WBWindowController.wbStartAddressField = "";
        Stage main = FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(Main.class);
        // The source stage is built and shown on the FX thread at the top-left corner. Focus then
        // goes back to the main window so that the robot's later clicks reach its controls.
        interact(() -> {
            fileSource = new Label("file");
            fileSource.setOnDragDetected(e -> {
                ClipboardContent content = new ClipboardContent();
                // The clipboard carries a single-element list with the current dragged file, so
                // only one file is dropped per gesture.
                content.putFiles(List.of(dragged));
                fileSource.startDragAndDrop(TransferMode.COPY).setContent(content);
            });
            Stage stage = new Stage();
            stage.setScene(new Scene(fileSource, 60, 30));
            stage.setX(0);
            stage.setY(0);
            stage.show();
            main.requestFocus();
        });
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxToolkit.cleanupStages();
    }

    @Test
    void readsFusStateThroughTheProbeAndTheBootloader() throws Exception {
        open("ST-LINK");
        click("#readState");
        // The state fields fill after the click returns, so the test waits until the version field
        // is non-empty before checking the others.
        waitFor(() -> !text("#fusVersionField").isEmpty());
        assertEquals("FUS_IDLE", text("#fusStateField"));
        assertEquals("v1.2.0.0", text("#fusVersionField"));
        assertEquals("v1.2.0", text("#fusOperatorVersionField"));

        // A second click on the connect button disconnects, so the next open starts a new
        // connection over UART.
        clickOn("#connectButton");
        open("UART");
        // Over UART the start FUS button stays disabled, and the operator version shows a dashed
        // placeholder instead of a number.
        assertTrue(lookup("#startFus").query().isDisabled());
        click("#readState");
        waitFor(() -> !text("#fusVersionField").isEmpty());
        assertEquals("v1.2.0.0", text("#fusVersionField"));
        assertEquals("  ------", text("#fusOperatorVersionField"));
    }

    @Test
    void upgradedStackRunsThenItsVersionIsReadFromTheFus() throws Exception {
        File stack = image("stack.bin", 0x91, 0x29, 0x37, 0x23);
        open("ST-LINK");
        // Records, for each change of the upgrade button's disabled state, whether the change ran
        // on the FX thread. The list is copy-on-write so that appends from any thread are kept.
        List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
        lookup("#firmwareUpgrade").query().disableProperty()
                .addListener((o, was, is) -> onFxThread.add(Platform.isFxApplicationThread()));
        dragOnto(stack, "#selectFirmFile");
        clickOn("#startAddressField").write("0x080C0000");
        click("#firmwareUpgrade");
        // The upgrade runs in the background; closeDialog waits for its result pop-up.
        assertEquals("Firmware Upgrade Success", closeDialog());

        click("#readState");
        waitFor(() -> !text("#fusStatusField").isEmpty());
        assertEquals("FUS_NOT_RUNNING", text("#fusStatusField"));
        // Before the FUS is started, the stack version stays empty.
        assertEquals("", text("#stackVersionField"));

        click("#startFus");
        assertEquals("FUS started", closeDialog());
        click("#readState");
        waitFor(() -> !text("#stackVersionField").isEmpty());
        assertEquals("v1.14.0.5", text("#stackVersionField"));
        // Needs at least six recorded changes and none off the FX thread; on failure the message
        // lists every recorded value.
        assertTrue(onFxThread.size() >= 6 && !onFxThread.contains(false), "controls changed off the FX thread: " + onFxThread);
    }

    @Test
    void upgradeAsksForTheFileThenTheAddressThenAValidAddress() throws Exception {
        open("ST-LINK");
        click("#firmwareUpgrade");
        // The checks come in order: first an empty file path, then an empty address, then a
        // malformed address.
        assertEquals("Empty file path, please select the file to be loaded", closeDialog());

        dragOnto(image("stack.bin", 0x91, 0x29, 0x37, 0x23), "#selectFirmFile");
        click("#firmwareUpgrade");
        assertEquals("Empty start address field, please enter the start address", closeDialog());

        // 08000000 has no 0x prefix and is refused as invalid, while 0x080C0000 elsewhere in this
        // class is accepted.
        clickOn("#startAddressField").write("08000000");
        click("#firmwareUpgrade");
        assertEquals("Invalid address", closeDialog());
    }

    @Test
    void fileWithoutFooterIsRefused() throws Exception {
        open("ST-LINK");
        // The footer bytes 1, 2, 3, 4 differ from the ones used for stack images, so the window
        // must reject the file's type.
        dragOnto(image("plain.bin", 1, 2, 3, 4), "#selectFirmFile");
        clickOn("#startAddressField").write("0x080C0000");
        click("#firmwareUpgrade");
        assertTrue(closeDialog().contains("neither a FUS nor a wireless stack image"));
    }

    @Test
    void firmwareHistoryOutlivesADisconnectWithoutDuplicates() throws Exception {
        File stack = image("stack.bin", 0x91, 0x29, 0x37, 0x23);
        open("ST-LINK");
        dragOnto(stack, "#selectFirmFile");
        clickOn("#connectButton");
        open("ST-LINK");
        // After reconnecting, the combo still lists the path that was dropped before the
        // disconnect.
        assertEquals(List.of(stack.getPath()), lookup("#selectFirmFile").queryComboBox().getItems());
        dragOnto(stack, "#selectFirmFile");
        // Dropping the same file again must not add a second entry to the static list.
        assertEquals(List.of(stack.getPath()), WBWindowController.filesList);
    }

    @Test
    void writesAMasterUserKeyThroughUsb() throws Exception {
        // 16 zero bytes; the result message must report that same size.
        Path key = Files.write(dir.resolve("key.bin"), new byte[16]);
        open("USB");
        dragOnto(key.toFile(), "#selectUserKeyFile");
        select("#userKeyType", "Master");
        click("#writeKey");
        assertTrue(closeDialog().startsWith("Master user key (16 bytes) written in slot "));
        // A file dropped on the key combo must not reach the firmware history list.
        assertEquals(List.of(), WBWindowController.filesList, "a key file is no firmware history entry");
    }

    @Test
    void lockedAuthenticationKeyIsNotUpdatedAgain() throws Exception {
        Path key = Files.write(dir.resolve("auth.bin"), new byte[32]);
        open("ST-LINK");
        dragOnto(key.toFile(), "#selectAuthKeyFile");
        click("#updateKey");
        assertEquals("Authentication key updated (32 bytes)", closeDialog());
        click("#lockKey");
        // Locking asks for confirmation first, so the warning and then the result are closed in
        // turn.
        assertTrue(closeDialog().startsWith("Locking the Authentication Key is irreversible."));
        assertEquals("Authentication key locked", closeDialog());
        click("#updateKey");
        assertEquals("Error: The authentication key is locked and cannot be updated", closeDialog());
    }

    /** A firmware image: 4096 bytes, version 1.14.0.5, then the four footer bytes. */
    private File image(String name, int... footer) throws Exception {
        byte[] data = new byte[4104];
        byte[] tail = {5, 0, 14, 1, (byte) footer[0], (byte) footer[1], (byte) footer[2], (byte) footer[3]};
        System.arraycopy(tail, 0, data, 4096, 8);
        return Files.write(dir.resolve(name), data).toFile();
    }

    /** Connects SIM-WB-01 through the given interface, then opens the window from the side menu. */
    private void open(String connection) {
        // Only an ST-LINK connection picks a probe by serial; UART and USB connect with what the
        // window already selects.
        select("#interfaceBox", connection);
        if (connection.equals("ST-LINK")) {
            select("#serialBox", "SIM-WB-01");
        }
        clickOn("#connectButton");
        clickOn("#wb");
    }

    private void select(String combo, String item) {
        clickOn(combo);
        // Clicks the popup list cell whose text equals item.
        clickOn(lookup(".combo-box-popup .list-cell").match(LabeledMatchers.hasText(item)).<Node>query());
    }

    /** Drops the file on the target; the first click after a drop only ends the gesture. */
    private void dragOnto(File file, String target) {
        dragged = file;
        drag(fileSource).moveTo(target).drop().clickOn(target);
    }

    /** Clicks the button once the last job has enabled it again. */
    private void click(String button) throws Exception {
        // Polls for up to 10 seconds, so that a click never lands on a button that is still
        // disabled.
        waitFor(() -> !lookup(button).query().isDisabled());
        clickOn(button);
    }

    /** Waits for a pop-up, closes it with OK and returns its text. */
    private String closeDialog() throws Exception {
        waitFor(() -> lookup(".dialog-pane").tryQuery().isPresent());
        DialogPane pane = lookup(".dialog-pane").query();
        String text = pane.getContentText();
        clickOn(pane.lookupButton(ButtonType.OK));
        return text;
    }

    private String text(String field) {
        return lookup(field).queryAs(TextField.class).getText();
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Every wait in this class shares this 10 second limit.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, condition);
    }
}
