/*
 * Drives the running application with a TestFX robot to check five tool windows reached from the
 * side menu, looking both at what the widgets show and at target memory as the programmer API sees
 * it. Each test starts a fresh application in openMainWindow and usually connects a probe by
 * serial name through connect. It then clicks a side-menu entry and reads results from labels,
 * tables and the pop-ups that dismiss answers. The Programmer singleton is shared with the
 * application, so memory a test writes or reads through it is the memory the windows act on.
 * Teardown answers leftover pop-ups and disconnects before cleaning up the stages.
 */
package com.st.controllers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.app.Main;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.fxmisc.richtext.InlineCssTextArea;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** The calculator, Sigfox, serial wire viewer, OTP and external loaders windows, opened from the side menu. */
class ToolWindowsTest extends FxRobot {

    /**
     * JUnit gives each test a new temporary directory for the credentials and OTP binary files it
     * writes.
     */
    @TempDir
    Path dir;

    /**
     * This is the same singleton the application uses, so a test can seed target memory before a
     * window acts and check it afterwards.
     */
    private final Programmer programmer = Programmer.getInstance();

    @BeforeEach
    void openMainWindow() throws Exception {
        // The analytics settings are made before setupApplication, so the application starts with
        // them already in place.
        AnalyticsManager.setAnalyticsStatus("DISABLED");
        AnalyticsManager.setAskAgainStatus("true");
        // A primary stage must be registered before setupApplication can launch Main into it.
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(Main.class);
        // Runs the FX events queued by the launch, so lookups in the test find the scene already
        // built.
        WaitForAsyncUtils.waitForFxEvents();
    }

    @AfterEach
    void disconnect() throws Exception {
        // Each dismiss waits for a pop-up and answers it, so the loop ends only when no pop-up is
        // left.
        while (lookup(".dialog-pane").tryQuery().isPresent()) {
            dismiss();
        }
        // Clicks only while the button reads Disconnect, because a click on it otherwise starts a
        // connection, as connect does.
        if (lookup("#connectButton").queryButton().getText().equals("Disconnect")) {
            clickOn("#connectButton");
        }
        FxToolkit.cleanupStages();
    }

    /** Connects the probe's target through the probe interface, the first of the panel. */
    private void connect(String probe) {
        // Both combo changes run inside interact so that they happen on the FX thread. Index 0 of
        // the interface box is the probe interface this helper relies on.
        interact(() -> {
            lookup("#interfaceBox").<ComboBox<String>>query().getSelectionModel().select(0);
            lookup("#serialBox").<ComboBox<String>>query().setValue(probe);
        });
        clickOn("#connectButton");
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Waits for the pop-up, answers OK and gives its text. */
    private String dismiss() throws Exception {
        // Fails the calling test with a timeout if no pop-up shows within 10 seconds.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> lookup(".dialog-pane").tryQuery().isPresent());
        DialogPane pane = lookup(".dialog-pane").query();
        String text = pane.getContentText();
        // Fires OK on the FX thread instead of moving the mouse to the button.
        interact(() -> ((Button) pane.lookupButton(ButtonType.OK)).fire());
        WaitForAsyncUtils.waitForFxEvents();
        return text;
    }

    private void type(String field, String text) {
        // Sets the whole text at once on the FX thread, so listeners on the field see one change
        // to the full value instead of one change per key.
        interact(() -> lookup(field).queryTextInputControl().setText(text));
    }

    private String text(String id) {
        return lookup(id).<Label>query().getText();
    }

    /**
     * Reads size bytes at address and fails the test unless ReadMemory returns 0. The native
     * buffer it fills is copied out into a Java array.
     */
    private byte[] memory(int address, int size) {
        PointerByReference data = new PointerByReference();
        assertEquals(0, programmer.ReadMemory(address, data, size));
        return data.getValue().getByteArray(0, size);
    }

    @Test
    void calculatorConvertsBetweenDecimalHexadecimalAndBinary() {
        clickOn("#cal");
        // 0x1F4 = 256 + 15·16 + 4 = 500, and 500 = 256+128+64+32+16+4 gives binary 111110100.
        type("#hexField", "0x1F4");
        assertEquals("500", lookup("#decimalField").queryTextInputControl().getText());
        assertEquals("111110100", lookup("#binaryField").queryTextInputControl().getText());
        // The digit 2 is not a binary digit, so the decimal field must be emptied and not left at
        // 500.
        type("#binaryField", "102");
        assertEquals("", lookup("#decimalField").queryTextInputControl().getText());
    }

    @Test
    void sigfoxWindowWritesACredentialsFileAndReadsItBack() throws Exception {
        // The sigfox menu entry is only looked for after connecting this target; the serial wire
        // viewer test shows the entry is absent for SIM-WB-01.
        connect("SIM-WL-04");
        clickOn("#sigfox");
        // A complete file has ID, PAC and KEY lines. The labels must then echo the ID and the PAC,
        // and no key label is checked.
        Path file = Files.writeString(dir.resolve("credentials.txt"),
                "ID=00C0FFEE\nPAC=0123456789ABCDEF\nKEY=000102030405060708090A0B0C0D0E0F\n");
        type("#credentialsFile", file.toString());
        clickOn("#writeButton");
        assertTrue(dismiss().startsWith("Sigfox credentials written"));
        assertEquals("00C0FFEE", text("#idLabel"));
        assertEquals("0123456789ABCDEF", text("#pacLabel"));

        // Overwriting the same path with only the ID line makes it an incomplete file, which the
        // window must reject.
        Files.writeString(file, "ID=00C0FFEE\n");
        clickOn("#writeButton");
        assertTrue(dismiss().contains("is not a Sigfox credentials file"));
    }

    @Test
    void serialWireViewerShowsAndLogsWhatTheTargetWroteToItsStimulusPorts() throws Exception {
        connect("SIM-WB-01");
        // With SIM-WB-01 connected, neither the Sigfox nor the OTP entry is in the side menu.
        assertFalse(lookup("#sigfox").tryQuery().isPresent());
        assertFalse(lookup("#otp").tryQuery().isPresent());
        clickOn("#swv");
        type("#clockField", "64");
        // Seeds the ten ASCII bytes at 0xE0000000 before start. The viewer must then show them in
        // the text area.
        interact(() -> programmer.WriteMemory(0xE0000000, "Hello SWV!".getBytes(StandardCharsets.US_ASCII)));
        clickOn("#startButton");
        InlineCssTextArea area = lookup("#swvArea").query();
        // Polls for up to 5 seconds, because the area fills in after start returns.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> area.getText().equals("Hello SWV!"));
        // swvRunning and systemClock are static on the controller, so they are read without a
        // handle to the window; the 64 typed above comes back as 64.0.
        assertTrue(SWVWindowController.swvRunning);
        assertEquals(64.0, SWVWindowController.systemClock);

        clickOn("#stopButton");
        assertFalse(SWVWindowController.swvRunning);
        // After stop, the file named by the static filePath holds exactly the text that was
        // received.
        assertEquals("Hello SWV!", Files.readString(new File(SWVWindowController.filePath).toPath()));
    }

    @Test
    void serialWireViewerRequiresAProbe() throws Exception {
        // There is no connect here; choosing UART instead of a probe interface is enough for the
        // window to refuse to open.
        interact(() -> lookup("#interfaceBox").<ComboBox<String>>query().setValue("UART"));
        clickOn("#swv");
        assertTrue(dismiss().startsWith("Serial Wire Viewer window requires"));
    }

    @Test
    void otpWindowProgramsLocksAndDownloadsWords() throws Exception {
        connect("SIM-MPU-05");
        clickOn("#otp");
        TableView<int[]> table = lookup("#otpTable").query();
        // One row per OTP word, 96 in all; each row is an int array of id, value and lock flag, as
        // the later assertions read it.
        assertEquals(96, table.getItems().size());

        type("#wordIdField", "7");
        // Going from 0x0F (1111) to 0x0E (1110) would clear bit 0, which must be refused.
        type("#wordValueField", "0x0F");
        clickOn("#writeWordButton");
        assertEquals("OTP word 7 programmed", dismiss());
        type("#wordValueField", "0x0E");
        clickOn("#writeWordButton");
        assertTrue(dismiss().contains("programmed bits cannot be cleared"));
        // The lock acts on the word id still in the field, 7, and its pop-up text is not checked.
        clickOn("#lockWordButton");
        dismiss();
        // Row 7 keeps 0x0F because the refused write left it unchanged, and its lock flag is now
        // 1.
        assertArrayEquals(new int[] {7, 0x0F, 1}, table.getItems().get(7));

        // The eight bytes read as two little-endian words: 01 00 00 00 is 1 and 78 56 34 12 is
        // 0x12345678. They land in words 94 and 95, the last two of the 96.
        Path file = Files.write(dir.resolve("otp.bin"), new byte[] {1, 0, 0, 0, 0x78, 0x56, 0x34, 0x12});
        type("#downloadFileField", file.toString());
        type("#startIdField", "94");
        // With this box checked, the download also locks what it writes, which the flag 1 in both
        // rows shows.
        clickOn("#lockCheck");
        clickOn("#downloadButton");
        assertTrue(dismiss().contains("2 word(s) programmed from word 94"));
        assertArrayEquals(new int[] {94, 1, 1}, table.getItems().get(94));
        assertArrayEquals(new int[] {95, 0x12345678, 1}, table.getItems().get(95));
        // The last start id and lock choice are kept as strings in static controller fields.
        assertEquals("94", OtpWindowController.lastOtpDownloadStartID);
        assertEquals("true", OtpWindowController.lastOtpLockChecked);
    }

    @Test
    void externalLoaderIsChosenKeptByTheInternalEraseAndErasedByTheExternalOne() throws Exception {
        connect("SIM-WB-01");
        clickOn("#el");
        // Clicks the first loader's check box; the same click at the end of the test clears the
        // choice again.
        clickOn(lookup("#loaderList .check-box").queryAs(javafx.scene.Node.class));
        assertEquals("SIM_NOR_256K.ldr", text("#extLoaderName"));
        assertTrue(ExternalWindowController.selectedExtLoaders.contains(ExternalWindowController.externalLoaderPath));
        interact(() -> {
            // Two bytes go to 0x08000000 and two to 0x90000000, so each erase can be shown to
            // clear only its own region.
            programmer.WriteMemory(0x08000000, new byte[] {1, 2});
            programmer.WriteMemory(0x90000000, new byte[] {3, 4});
        });

        clickOn("#massErase");
        // Each erase brings two pop-ups in turn: the first is only answered, and the second
        // carries the result.
        dismiss();
        assertEquals("Mass erase successfully achieved", dismiss());
        // Erased bytes read as 0xFF, which a Java byte holds as -1.
        assertArrayEquals(new byte[] {-1, -1}, memory(0x08000000, 2));
        assertArrayEquals(new byte[] {3, 4}, memory(0x90000000, 2));

        clickOn("#externalEraseButton");
        dismiss();
        assertEquals("External memory mass erase successfully achieved", dismiss());
        assertArrayEquals(new byte[] {-1, -1}, memory(0x90000000, 2));

        clickOn(lookup("#loaderList .check-box").queryAs(javafx.scene.Node.class));
        // Unchecking the loader clears the static path to null and empties the name label.
        assertNull(ExternalWindowController.externalLoaderPath);
        assertEquals("", text("#extLoaderName"));
        clickOn("#externalEraseButton");
        dismiss();
        // With no loader chosen, the external erase still shows two pop-ups, and the second is the
        // refusal.
        assertEquals("Please select external loader before performing external full chip erase", dismiss());
    }
}
