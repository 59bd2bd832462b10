/*
 * Drives the whole application through TestFX to check the connection panel. Each test resets the
 * shared statics, launches Main, picks a probe or interface in a combo and clicks the connect
 * button. It then checks the button text, the state label, the device ID and which side-menu
 * entries are shown or disabled. The helpers follow each click with a wait for the FX event queue
 * before anything is read. The settings in ConfigController and MainWindowController are static
 * and outlive one launch, so a test must set them before open() for the panel to start from them.
 */
package com.st.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.app.Main;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.fxmisc.richtext.InlineCssTextArea;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** The connection panel: connect and disconnect, the side menu it shapes, the monitor, the saved settings. */
class ConfigPanelTest extends FxRobot {

    @BeforeAll
    static void noSavedConfig() {
        // a home without config.properties: the panel starts from the statics as the tests set them
        File home = new File(System.getProperty("java.io.tmpdir"), "config-panel");
        home.mkdirs();
        // Set once for the whole class, before any launch, so every launch in this JVM reads the
        // same empty home.
        System.setProperty("user.home", home.getPath());
    }

    @BeforeEach
    void setUp() throws Exception {
        // Set before each launch so every test starts the application with the same analytics
        // settings.
        AnalyticsManager.setAnalyticsStatus("DISABLED");
        AnalyticsManager.setAskAgainStatus("true");
        // These statics survive from one test to the next in the same JVM. Resetting them undoes
        // the values that the saved-settings and failed-connect tests write, so the other tests
        // start on interface index 0 at 115200 baud.
        ConfigController.lastInterface = 0;
        ConfigController.bRate = 115200;
        MainWindowController.isOBWinOpen = false;
        // registerPrimaryStage must run before setupApplication in open(). cleanupStages in
        // tearDown closes whatever the test opened.
        FxToolkit.registerPrimaryStage();
    }

    @AfterEach
    void tearDown() throws Exception {
        FxToolkit.cleanupStages();
    }

    private void open() throws Exception {
        // Launches Main afresh each time. Tests that need other saved settings change the statics
        // before calling this.
        FxToolkit.setupApplication(Main.class);
        WaitForAsyncUtils.waitForFxEvents();
    }

    private <T> ComboBox<T> combo(String id) {
        return lookup(id).query();
    }

    private void choose(String id, Object item) {
        // The selection runs on the FX thread through interact, so the combo's listeners fire as
        // they would for a user's pick.
        interact(() -> combo(id).getSelectionModel().select(item));
    }

    private void connectButton(String expected) {
        // Clicks once and checks the toggle. The expected label is the action now offered:
        // "Disconnect" means the connection succeeded and the state label must read Connected, and
        // any other label means Not connected.
        clickOn("#connectButton");
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(expected, ((Button) lookup("#connectButton").query()).getText());
        assertEquals(expected.equals("Disconnect") ? "Connected" : "Not connected", text("#connectionState"));
    }

    private String text(String id) {
        return ((Label) lookup(id).query()).getText();
    }

    /** true when the side menu holds the entry and shows it */
    private boolean shown(String id) {
        // tryQuery keeps an absent node from throwing, so an entry missing from the scene counts
        // as not shown. Node.isVisible reads only the node's own flag, not its parents'.
        return lookup(id).tryQuery().map(Node::isVisible).orElse(false);
    }

    private boolean disabled(String id) {
        // query() throws when the node is absent, so unlike shown() this also requires the entry
        // to exist.
        return lookup(id).query().isDisabled();
    }

    @Test
    void stLinkProbesShapeTheSideMenuAndTheMonitorNoticesALostTarget() throws Exception {
        open();
        choose("#serialBox", "SIM-WB-01");
        connectButton("Disconnect");
        assertEquals("0x495", text("#deviceId"));
        assertTrue(shown("#wb") && shown("#svd") && shown("#ob") && shown("#core"));
        assertFalse(shown("#sigfox") || shown("#otp"));
        assertFalse(disabled("#core") || disabled("#faultAnalyzer") || disabled("#swv"));
        // The flag is static and shared with the rest of the application. The test expects it to
        // be set after a successful connect.
        assertTrue(ConfigController.waitForConnection.get());

        // Disconnecting must hide the target-specific entries again and clear the device ID to an
        // empty string.
        connectButton("Connect");
        assertFalse(shown("#wb") || shown("#svd"));
        assertEquals("", text("#deviceId"));

        choose("#serialBox", "SIM-MPU-05");
        connectButton("Disconnect");
        assertTrue(shown("#otp") && shown("#prog") && shown("#security"));
        assertFalse(shown("#ob") || shown("#core") || shown("#swv") || shown("#faultAnalyzer")
                || shown("#massErase") || shown("#el") || shown("#wb"));
        connectButton("Connect");

        // back to an MCU after the MPU: the MCU entries come back once, OTP goes
        choose("#serialBox", "SIM-WL-04");
        connectButton("Disconnect");
        assertTrue(shown("#sigfox") && shown("#ob") && shown("#core") && shown("#faultAnalyzer") && shown("#svd"));
        assertFalse(shown("#otp") || shown("#wb"));

        // Disconnects through the Programmer singleton behind the panel, as a lost target would.
        // The monitor then gets up to three seconds to flip the button back, and the event wait
        // that follows lets the label update land.
        Programmer.getInstance().disconnect();
        WaitForAsyncUtils.waitFor(3, TimeUnit.SECONDS,
                () -> ((Button) lookup("#connectButton").query()).getText().equals("Connect"));
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("Not connected", text("#connectionState"));
        assertFalse(shown("#sigfox") || shown("#svd"));
    }

    @Test
    void disconnectingTheMpuGivesBackTheMenuOfNoTargetAndItsWindowsConnectAnotherTarget() throws Exception {
        open();
        choose("#serialBox", "SIM-MPU-05");
        connectButton("Disconnect");
        // After the MPU is disconnected, the menu must match a panel with no target: the MCU
        // entries return and OTP is hidden.
        connectButton("Connect");
        assertTrue(shown("#ob") && shown("#core") && shown("#swv") && shown("#faultAnalyzer") && shown("#el")
                && shown("#massErase") && shown("#security"));
        assertFalse(shown("#otp"));

        choose("#serialBox", "SIM-WL-04");
        // Another probe is chosen with no connect click. Opening the core window must connect it,
        // as the button text then shows.
        clickOn("#core");
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("Disconnect", ((Button) lookup("#connectButton").query()).getText());
        assertEquals("MCU core", text("#windowName"));
    }

    @Test
    void aConnectWhileTheOptionBytesAreShownShowsTheNewTargetsOptionBytes() throws Exception {
        open();
        choose("#serialBox", "SIM-M33SFI-02");
        // Opening the option bytes window connects the M33 target, so the connectButton call below
        // disconnects it.
        clickOn("#ob");
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(lookup("#ob-TZEN").tryQuery().isPresent());
        connectButton("Connect");

        choose("#serialBox", "SIM-WB-01");
        // Connecting the WB while the window stays open must rebuild it: a WB field appears and
        // the TZEN field is gone.
        connectButton("Disconnect");
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(lookup("#ob-BOR_LEV").tryQuery().isPresent());
        assertFalse(lookup("#ob-TZEN").tryQuery().isPresent());
    }

    @Test
    void bootloadersReachTheWbTargetWithoutTheStLinkWindows() throws Exception {
        open();
        // Both bootloader interfaces get the same checks. The WB is reached, but the three ST-LINK
        // windows stay disabled and the interface combo is locked while connected.
        for (String port : new String[] {"UART", "USB"}) {
            choose("#interfaceBox", port);
            connectButton("Disconnect");
            assertEquals("0x495", text("#deviceId"));
            assertTrue(shown("#wb") && shown("#ob"));
            assertFalse(shown("#svd"));
            assertTrue(disabled("#core") && disabled("#faultAnalyzer") && disabled("#swv"));
            assertTrue(disabled("#interfaceBox"));

            connectButton("Connect");
            // Disconnecting re-enables those windows and hides the WB entry.
            assertFalse(shown("#wb") || disabled("#core") || disabled("#faultAnalyzer") || disabled("#swv"));
        }
    }

    @Test
    void savedSettingsPreselectTheControlsAndFollowThem() throws Exception {
        // Set as saved settings would leave them, before the launch reads them. lastInterface 1
        // comes out as UART and USB goes back as 2, so the interface is kept as the combo index.
        // Mode and reset are kept as indexes too; the others are kept as values.
        ConfigController.lastInterface = 1;
        ConfigController.lastCOM = "/dev/ttySIM0";
        ConfigController.cMode = 2;
        ConfigController.rMode = 1;
        ConfigController.speedFlashing = 1800;
        ConfigController.accPort = 1;
        ConfigController.bRate = 57600;
        open();
        assertEquals("UART", combo("#interfaceBox").getValue());
        assertEquals("/dev/ttySIM0", combo("#uartPortBox").getValue());
        assertEquals(57600, combo("#baudrateBox").getValue());
        assertEquals(1800, combo("#frequencyBox").getValue());
        assertEquals(2, combo("#modeBox").getSelectionModel().getSelectedIndex());
        assertEquals(1, combo("#resetBox").getSelectionModel().getSelectedIndex());
        assertEquals(1, combo("#accessPortBox").getValue());

        choose("#interfaceBox", "USB");
        choose("#baudrateBox", 9600);
        choose("#frequencyBox", 950);
        interact(() -> {
            combo("#modeBox").getSelectionModel().select(0);
            combo("#resetBox").getSelectionModel().select(2);
        });
        choose("#accessPortBox", 3);
        // Each pick is written straight back to the statics, with no connect needed.
        assertEquals(2, ConfigController.lastInterface);
        assertEquals(9600, ConfigController.bRate);
        assertEquals(950, ConfigController.speedFlashing);
        assertEquals(0, ConfigController.cMode);
        assertEquals(2, ConfigController.rMode);
        assertEquals(3, ConfigController.accPort);
    }

    @Test
    void aFailedConnectLeavesThePanelDisconnectedAndSaysWhy() throws Exception {
        // a saved baud rate that is no number is restored as 0, which the bootloader refuses
        ConfigController.lastInterface = 1;
        ConfigController.bRate = 0;
        open();
        // The click must fail with a dialog whose content carries the log line. The popup text is
        // passed as the assertion message so that a failure shows it.
        clickOn("#connectButton");
        WaitForAsyncUtils.waitForFxEvents();
        String popup = ((Label) lookup(".dialog-pane .content").query()).getText();
        assertTrue(popup.contains("Activating device: KO"), popup);
        // The dialog is closed first, because the panel state is read after it.
        clickOn("OK");

        assertEquals("Connect", ((Button) lookup("#connectButton").query()).getText());
        assertEquals("Not connected", text("#connectionState"));
        assertEquals("", text("#deviceId"));
        assertFalse(shown("#wb") || disabled("#interfaceBox"));
        // The same failure line must also reach the log area.
        assertTrue(((InlineCssTextArea) lookup("#flow").query()).getText().contains("Activating device: KO"));
    }
}
