/*
 * Launches the application for each test and drives the device windows through their controls.
 * Results are checked by reading target memory directly through the Programmer singleton rather
 * than through the UI. The probe constants are positions in the serial combo: connect() selects
 * one and clicks connect, while select() only selects. Memory the test writes before opening a
 * window sets up what that window reads, such as the vector table the core window resets from or
 * the fault registers the analyzer decodes.
 */
package com.st.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.app.Main;
import com.sun.jna.ptr.PointerByReference;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** The programming, option bytes, MCU core, fault analyzer and registers windows on the stand-in targets. */
class DeviceWindowsTest extends FxRobot {

    /**
     * These are positions in the serial combo's item list, not serial names.
     */
    private static final int WB = 0, M33 = 1, WL = 3;
    /**
     * This is the singleton the application uses, so reads and writes here see the connected
     * target's memory.
     */
    private final Programmer programmer = Programmer.getInstance();

    @BeforeEach
    void start() throws Exception {
        FxToolkit.registerPrimaryStage();
        AnalyticsManager.setAnalyticsStatus("DISABLED");
        AnalyticsManager.setAskAgainStatus("true");
        FxToolkit.setupApplication(Main.class);
        WaitForAsyncUtils.waitForFxEvents();
    }

    @AfterEach
    void stop() throws Exception {
        FxToolkit.cleanupStages();
    }

    @Test
    void programmingWindowProgramsErasesAndRunsTheAutomaticMode(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("app.bin");
        Files.write(file, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        connect(M33);
        clickOn("#prog");
        TableView<?> sectors = lookup("#sectorTable").queryAs(TableView.class);
        assertEquals(256, sectors.getItems().size());

        // The path is typed into the field rather than browsed, so no file dialog opens.
        clickOn("#fileBox").write(file.toString());
        interact(() -> ((CheckBox) lookup("#verifyBox").query()).setSelected(true));
        clickOn("#programButton");
        // Programming runs in the background. The eighth byte reads 8 only once the write has
        // reached the end of the file.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> read(0x08000000, 8)[7] == 8);

        // fire() toggles the box as a click would, selecting every sector. Erase then clears
        // 0x08000000, which reads back as 0xFF.
        interact(() -> ((CheckBox) lookup("#selectAllBox").query()).fire());
        clickOn("#eraseButton");
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> read(0x08000000, 1)[0] == (byte) 0xFF);

        // automatic mode: programs the connected target, waits for the next one until Cancel
        interact(() -> ((CheckBox) lookup("#downloadBox").query()).setSelected(true));
        clickOn("#startAutomaticMode");
        // The flash was erased just before, so the eighth byte coming back as 8 shows that the
        // automatic run programmed it again.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> read(0x08000000, 8)[7] == 8);
        Button auto = lookup("#startAutomaticMode").queryButton();
        assertEquals("Stop automatic mode", auto.getText());
        clickOn("#cancel");
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("Start automatic mode", auto.getText());
        // After Cancel the target is left disconnected, and the program button is re-enabled
        // within three seconds.
        assertFalse(programmer.checkDeviceConnection());
        WaitForAsyncUtils.waitFor(3, TimeUnit.SECONDS, () -> !lookup("#programButton").queryButton().isDisabled());
    }

    @Test
    void optionBytesConnectFirstThenProgramTheChanges() {
        // This only selects the WL. Opening the window must connect on its own, as the next
        // assertion checks.
        select(WL);
        clickOn("#ob");
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(programmer.checkDeviceConnection());
        assertTrue(lookup("#ob-nBOOT0").tryQuery().isPresent());
        assertFalse(lookup("#ob-TZEN").tryQuery().isPresent()); // Cortex-M33 only
        // Puts a byte in flash so the regression to level 0 below has something to erase.
        programmer.WriteMemory(0x08000000, new byte[] {0x12});

        // 0xBB is neither 0xAA nor 0xCC, so the description falls to level 1.
        setOb("RDP", "0xBB");
        assertTrue(lookup("Read protection: level 1 (0xAA level 0, 0xCC level 2, else level 1)").tryQuery().isPresent());
        setOb("RDP", "0xAA"); // back to level 0: the flash is erased
        assertEquals((byte) 0xFF, read(0x08000000, 1)[0]);

        setOb("nBOOT0", "2");
        // An nBOOT0 of 2 is refused with an alert. After it closes, the field shows the target's
        // value 0x1 again instead of the 2 that was typed.
        assertTrue(closeAlert().startsWith("Error: Wrong option byte setting \"nBOOT0=2\""));
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("0x1", lookup("#ob-nBOOT0").queryAs(TextField.class).getText());
    }

    @Test
    void mcuCoreShowsTheRegistersFromTheVectorTableAndSteps() {
        connect(WB);
        // SP 0x20008000, reset handler 0x08000101 (Thumb): a 32-bit BL then a 16-bit MOVS, erased flash after
        programmer.WriteMemory(0x08000000, new byte[] {0, (byte) 0x80, 0, 0x20, 1, 1, 0, 8});
        programmer.WriteMemory(0x08000100, new byte[] {0, (byte) 0xF0, 0, (byte) 0xF8, 1, 0x20});
        clickOn("#core");
        // Reset loads SP and PC from the first two vector words. 0x08000101 comes out as
        // 0x08000100 once the Thumb bit is cleared.
        clickOn("Reset");
        // Rows 13 and 15 of the register table are SP and PC.
        assertEquals("0x20008000", register(13));
        assertEquals("0x08000100", register(15));
        // The first step moves PC by 4 over the 32-bit instruction and the next step by 2. The
        // third step meets erased flash at 0x08000106, halts on a fault and leaves PC there.
        clickOn("Step");
        assertEquals("0x08000104", register(15));
        clickOn("Step");
        clickOn("Step");
        assertEquals("0x08000106", register(15));
        assertEquals("Core: Halted on fault", lookup("#coreState").queryAs(Label.class).getText());
    }

    @Test
    void faultAnalyzerExplainsTheFaultAndKeepsTheSecureSectionOnM33Only() {
        connect(M33);
        programmer.WriteMemory(0x08000000, new byte[] {-1, -1, -1, -1, -1, -1, -1, -1});
        programmer.WriteMemory(0xE000EDE4, new byte[] {0x48, 0, 0, 0, 0x20, 0, 0, 0x30}); // SFSR AUVIOL, SFAR
        clickOn("#faultAnalyzer");
        clickOn("Reset");
        clickOn("Run"); // PC 0xFFFFFFFE from the erased vector table
        clickOn("#analyzeButton");
        String text = lookup("#faultResult").queryAs(Label.class).getText();
        assertTrue(text.contains("FORCED") && text.contains("IACCVIOL"), text);
        assertTrue(lookup("#secureResult").queryAs(Label.class).getText().contains("AUVIOL"));
        // SFAR is the second little-endian word written above: bytes 0x20, 0, 0, 0x30 give
        // 0x30000020.
        assertTrue(lookup("#secureResult").queryAs(Label.class).getText().contains("SFAR = 0x30000020"));

        // This click disconnects the M33 before the WB is connected.
        clickOn("#connectButton");
        connect(WB);
        clickOn("#faultAnalyzer");
        // The secure section is built only for the M33 target.
        assertFalse(lookup("#secureResult").tryQuery().isPresent());
        clickOn("Reset"); // clears the fault status
        clickOn("#analyzeButton");
        assertTrue(lookup("#faultResult").queryAs(Label.class).getText().endsWith("No fault detected"));
    }

    @Test
    void registersShowThePeripheralValuesOfTheSvdFile() {
        connect(M33);
        // GPIOA's register at 0x42020014 gets 0x1234, written low byte first, and the viewer must
        // show it as 0x00001234.
        programmer.WriteMemory(0x42020014, new byte[] {0x34, 0x12, 0, 0});
        clickOn("#svd");
        ListView<?> peripherals = lookup("#peripherals").queryAs(ListView.class);
        assertEquals(Arrays.asList("SCB", "GPIOA", "USART1"), peripherals.getItems());
        clickOn("GPIOA");
        assertTrue(lookup("0x00001234").tryQuery().isPresent());
        // The viewer keeps the selected peripheral in a static field, and GPIOA is index 1 in the
        // list.
        assertEquals((short) 1, com.st.registers.SvdWindow.lastSelectedPeriph);
    }

    @Test
    void windowsTheTargetDoesNotAllowShowTheirAlerts() {
        // With UART chosen, the core window is refused before any connect.
        interact(() -> ((ComboBox<?>) lookup("#interfaceBox").query()).getSelectionModel().select(1)); // UART
        clickOn("#core");
        assertTrue(closeAlert().startsWith("MCU core window requires"));
        // Interface index 0 again, as the other tests start with, so the WB connects below.
        interact(() -> ((ComboBox<?>) lookup("#interfaceBox").query()).getSelectionModel().select(0));

        connect(WB);
        clickOn("#svd");
        assertEquals("Register Viewer is not yet supported on this device", closeAlert());
    }

    private void select(int probe) {
        interact(() -> ((ComboBox<?>) lookup("#serialBox").query()).getSelectionModel().select(probe));
    }

    private void connect(int probe) {
        select(probe);
        clickOn("#connectButton");
        WaitForAsyncUtils.waitForFxEvents();
    }

    private void setOb(String name, String value) {
        interact(() -> lookup("#ob-" + name).queryAs(TextField.class).setText(value));
        clickOn("#applyOb");
        WaitForAsyncUtils.waitForFxEvents();
    }

    private String register(int index) {
        // Each row is a String array whose element 1 holds the value column.
        return ((String[]) lookup("#registerTable").queryAs(TableView.class).getItems().get(index))[1];
    }

    private byte[] read(int address, int size) {
        PointerByReference data = new PointerByReference();
        // ReadMemory fills the reference with a pointer to the data. The requested number of bytes
        // is then copied into a Java array.
        programmer.ReadMemory(address, data, size);
        return data.getValue().getByteArray(0, size);
    }

    /** The text of the pop-up shown, which is then closed. */
    private String closeAlert() {
        WaitForAsyncUtils.waitForFxEvents();
        DialogPane pane = lookup(".dialog-pane").queryAs(DialogPane.class);
        Node ok = pane.lookupButton(ButtonType.OK);
        // OK is fired on the FX thread rather than clicked. The pane reference taken before
        // closing is read afterwards for its text.
        interact(() -> ((Button) ok).fire());
        return pane.getContentText();
    }
}
