/*
 * Launches the application, connects a probe from the serial combo and opens the secure
 * programming window. It then drives the window's tabs: RDP regression passwords, SFI, SSP, OBK
 * provisioning and debug authentication. Input files are built byte by byte in a temp directory
 * with le, id and cat: a four-letter tag, a 16-byte ID, a segment count, then typed segments of
 * address, size and data. Most actions end in one or two dialogs, and dialog() must be called once
 * per dialog in the order they appear, since it waits for the next one, reads it and closes it
 * with OK. Results are checked on the target by reading memory words through the Programmer
 * singleton.
 */
package com.st.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.app.Main;
import com.sun.jna.ptr.PointerByReference;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** The secure programming window as the main window opens it, on the stand-in's targets. */
class SecurityWindowTest extends FxRobot {

    /**
     * One directory is shared by all tests and never cleared, so a file of the same name is
     * overwritten from test to test.
     */
    private static final Path DIR = Path.of(System.getProperty("java.io.tmpdir"), "security");

    @BeforeEach
    void start() throws Exception {
        FxToolkit.registerPrimaryStage();
        AnalyticsManager.setAnalyticsStatus("DISABLED");
        AnalyticsManager.setAskAgainStatus("true");
        FxToolkit.setupApplication(Main.class);
        Files.createDirectories(DIR);
    }

    @AfterEach
    void stop() throws Exception {
        FxToolkit.cleanupStages();
    }

    @Test
    void rdpRegressionKeyChecksLockUnlockAndDisable() {
        open(0);
        // With both halves empty, the key length check is the first to fire.
        type("#PasswordRDP1First", "");
        type("#PasswordRDP1Second", "");
        clickOn("#LockRDP1");
        assertEquals("Your OEM1 key must be composed of 64 bits", dialog());
        // A first half of only "0x" is refused as an address, not for its length.
        type("#PasswordRDP1First", "0x");
        type("#PasswordRDP1Second", "0x9ABCDEF0");
        clickOn("#LockRDP1");
        assertEquals("Invalid address", dialog());
        // 0x1234 is shorter than the eight-digit second half, so the message goes on to report the
        // sizes of the two halves.
        type("#PasswordRDP1First", "0x1234");
        clickOn("#LockRDP1");
        assertTrue(dialog().startsWith("Your OEM1 key must be composed of 64 bits: first & Second Size"));
        // Two eight-digit halves make the 64-bit key. Locking answers with two dialogs, a notice
        // and then the confirmation.
        type("#PasswordRDP1First", "0x12345678");
        clickOn("#LockRDP1");
        assertEquals("Locking the RDP regression from level 1 with a password.", dialog());
        assertTrue(dialog().startsWith("OEM1 key set"));
        clickOn("Read OEM status");
        assertEquals("   active", text("#OEM1status"));
        clickOn("Read auth ID");
        assertTrue(text("#AuthID").matches("0x[0-9A-F]+"));
        // Unlock also gives two dialogs. The second reports the target at RDP level 0 rather than
        // 1.
        clickOn("#UnlockRDP1");
        dialog();
        assertTrue(dialog().contains("RDP level 0, not 1"));

        // The level 2 key: lock and disable each produce two dialogs, and the second dialog of the
        // disable pair confirms it.
        type("#PasswordRDP2First", "0x11111111");
        type("#PasswordRDP2Second", "0x22222222");
        clickOn("#LockRDP2");
        dialog();
        dialog();
        clickOn("#DisablePswdRDP2");
        dialog();
        assertTrue(dialog().contains("from level 2 disabled"));
        clickOn("Read OEM status");
        // After the status read, the first level 2 field is empty and the key shows as not active.
        assertEquals("", text("#PasswordRDP2First"));
        assertEquals("   not active", text("#OEM2status"));
    }

    @Test
    void sfiParseProgramWithLicenseAndHsmThenOem1Regression() throws Exception {
        Path sfi = write("fw.sfi", sfi("SIM-SFI-FW-0001"));
        // The license carries the same 16-byte firmware ID as the SFI file.
        Path license = write("lic.bin", cat("LIC1".getBytes(), le(0x78783555), id("SIM-SFI-FW-0001")));
        Path rsse = write("rsse.bin", cat("RSE1".getBytes(), le(0x482)));
        open(1);
        clickOn("SFI");
        // Before any file is chosen, programming asks for the SFI file.
        clickOn("#startSfiProgramming");
        assertEquals("Please select a proper sfi file", dialog());
        // A one-byte file fails to parse.
        choose("#selectSfiFile", write("bad.sfi", "x".getBytes()).toString());
        clickOn("Parse");
        assertEquals("Could not parse the file!", dialog());
        choose("#selectSfiFile", sfi.toString());
        clickOn("Parse");
        TableView<SecurityWindowController.ParsedInfoModel> segments = lookup("#ParsedSFIInfo").query();
        // The segments are listed in file order, with the option-byte segment last. The firmware
        // address is shown without leading zeros, as 0x8000000.
        assertEquals(3, segments.getItems().size());
        assertEquals("Option \n Bytes", segments.getItems().get(2).getType());
        assertEquals("0x8000000", segments.getItems().get(0).getAddress());

        choose("#sfiLicenseFile", license.toString());
        choose("#selectRSSeFile", rsse.toString());
        clickOn("#startSfiProgramming");
        assertTrue(dialog().startsWith("SFI programming successfully completed"));
        // The firmware bytes 0, 1, 2, 3 read back as the word 0x03020100.
        assertEquals(0x03020100, word(0x08000000));
        // Two rows hold a Get product ID button, and this picks the one beside the SFI HSM info
        // button.
        clickBeside("#hsmGetInfo", "Get product ID");
        assertEquals("U5xx", ((Text) lookup("#ProductId").query()).getText());

        clickOn("#sfiWithHsm");
        // Programming again with the HSM option ends in one dialog. The HSM info then lists the
        // firmware ID, and its second row is expected to read 9.
        clickOn("#startSfiProgramming");
        dialog();
        clickOn("#hsmGetInfo");
        TableView<SecurityWindowController.HsmModel> hsm = lookup("#hsmInfo").query();
        assertEquals("SIM-SFI-FW-0001", hsm.getItems().get(0).getInfo());
        assertEquals("9", hsm.getItems().get(1).getInfo());

        // the SFI file's option-byte segment set RDP level 1: the OEM1 key regresses it to level 0
        clickOn("RDP regression with password");
        type("#PasswordRDP1First", "0x0BADC0DE");
        type("#PasswordRDP1Second", "0x00000001");
        // Lock and unlock each give two dialogs. The second unlock dialog confirms the erase, and
        // the firmware word then reads -1, all bytes 0xFF.
        clickOn("#LockRDP1");
        dialog();
        dialog();
        clickOn("#UnlockRDP1");
        dialog();
        assertTrue(dialog().contains("RDP level 0, flash erased"));
        assertEquals(-1, word(0x08000000));
    }

    @Test
    void sfiOnAFirstUseProgramsWithTheBundledRsseImage() throws Exception {
        // The file has a single firmware segment, and no RSSe file is chosen. The window's
        // preselected bundled image, with the path checked below, is what gets used.
        Path sfi = write("first.sfi", cat("SFI1".getBytes(), id("SIM-SFI-FW-0001"), le(1), "F".getBytes(),
                le(0x08000000), le(4), new byte[] {4, 5, 6, 7}));
        Path license = write("lic.bin", cat("LIC1".getBytes(), le(0x78783555), id("SIM-SFI-FW-0001")));
        open(1);
        clickOn("SFI");
        assertTrue(lookup("#selectRSSeFile").queryComboBox().getValue().toString()
                .endsWith("/RSSe/U5/enc_signed_RSSe_sfi_U5_2M.bin"));
        choose("#selectSfiFile", sfi.toString());
        choose("#sfiLicenseFile", license.toString());
        clickOn("#startSfiProgramming");
        assertTrue(dialog().startsWith("SFI programming successfully completed"));
        // The bytes 4, 5, 6, 7 land at 0x08000000 as the word 0x07060504.
        assertEquals(0x07060504, word(0x08000000));
    }

    @Test
    void parseAndProgramWithNoFileChosenSayWhichFileToChoose() throws Exception {
        open(1);
        clickOn("SFI");
        // Parse with nothing chosen asks for the SFI file.
        clickOn("Parse");
        assertEquals("Please select a proper sfi file", dialog());
        choose("#selectSfiFile", write("fw.sfi", sfi("SIM-SFI-FW-0001")).toString());
        clickOn("#sfiWithHsm");
        // The SFI file is chosen, so with the HSM option and the RSSe selection cleared,
        // programming asks for the RSSe file instead.
        interact(() -> lookup("#selectRSSeFile").queryComboBox().getSelectionModel().select(null));
        clickOn("#startSfiProgramming");
        assertEquals("Please select a proper rsse file", dialog());
    }

    @Test
    void sspOnTheMpuUsesItsOwnSlotAndProductId() throws Exception {
        Path tfa = write("tfa.stm32", cat("TFA1".getBytes(), le(0x500)));
        // The SSP file holds one 4-byte segment for 0x10000000.
        Path ssp = write("s.ssp", cat("SSP1".getBytes(), id("SIM-SSP-FW-0002"), le(0x10000000), le(4), "SEC!".getBytes()));
        Path install = Files.createDirectories(DIR.resolve("install dir"));
        // A shell script under the tool's file name writes its arguments to a file beside it. That
        // lets the test see how the window launches the tool.
        Path tpc = write("install dir/STM32TrustedPackageCreator.exe", "#!/bin/sh\necho \"$@\" > \"$0.args\"\n".getBytes());
        tpc.toFile().setExecutable(true);
        Path args = Path.of(tpc + ".args");
        Files.deleteIfExists(args);
        String workingDirectory = System.getProperty("user.dir");
        // user.dir points at the install directory only while the application launches and opens
        // the window. It is restored in finally even if opening fails.
        System.setProperty("user.dir", install.toString());
        try {
            open(4);
        } finally {
            System.setProperty("user.dir", workingDirectory);
        }
        clickOn("SSP");
        clickOn("#sspTPCHypLink");
        // The tool runs asynchronously, so the appearance of its args file is the signal to go on.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> Files.exists(args));
        assertEquals("-tab ssp 0", Files.readString(args).trim());
        assertEquals("0x0", text("#sspActualPhase"));
        // A product ID request without a TF-A file is refused, and the field stays at "-".
        clickBeside("#sspHsmGetInfo", "Get product ID");
        assertTrue(dialog().contains("TF-A SSP file must be loaded"));
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("-", ((Text) lookup("#sspProductId").query()).getText());

        Spinner<Integer> slot = lookup("#sspHsmSlotID").query();
        // Slot 2 on the SSP side. The SSP and SFI HSM tables must hold separate lists, so filling
        // one leaves the other unchanged.
        interact(() -> slot.getValueFactory().setValue(2));
        TableView<SecurityWindowController.HsmModel> hsm = lookup("#sspHsmInfo").query();
        assertNotSame(lookup("#hsmInfo").queryAs(TableView.class).getItems(), hsm.getItems());
        clickOn("#sspHsmGetInfo");
        assertEquals("SIM-SSP-FW-0002", hsm.getItems().get(0).getInfo());
        choose("#selectTfaFile", tfa.toString());
        clickBeside("#sspHsmGetInfo", "Get product ID");
        // Once a TF-A file is chosen, the product ID request moves the phase to 0x1 and gives an
        // eight-character ID.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> "0x1".equals(text("#sspActualPhase")));
        assertEquals(8, text("#sspProductId").length());

        choose("#selectSspFile", ssp.toString());
        clickOn("#sspWithHsm");
        clickOn("#startSspProgramming");
        // A confirmation dialog comes first, then the result dialog.
        assertEquals("Start SSP...\nDo you confirm ?", dialog());
        assertTrue(dialog().startsWith("SSP successfully completed"));
        // After SSP the phase goes back to "-" and the HSM reports 9 in its second row. The
        // payload "SEC!" reads back at 0x10000000 as 0x21434553, its bytes taken low first.
        assertEquals("-", text("#sspActualPhase"));
        clickOn("#sspHsmGetInfo");
        assertEquals("9", hsm.getItems().get(1).getInfo());
        assertEquals(0x21434553, word(0x10000000));
    }

    @Test
    void obkProvisioningWritesTheKeyAtItsDestination() throws Exception {
        // The file holds the destination 0x0FFD0100, the length 4, a zero word and then the four
        // key bytes.
        Path obk = write("key.obk", cat(le(0x0FFD0100), le(4), le(0), "OBK1".getBytes()));
        open(2);
        clickOn("OBK provisioning");
        clickOn("Start provisioning");
        assertEquals("Please select a proper obk file", dialog());
        // pick adds the path without the browse button, so the browse step's effect is made by
        // hand below.
        pick("#obklist", obk.toString());
        // browsing the file would write its encrypt flag (0) where the library reads it
        Programmer.getInstance().getDiscoveryPointer().setInt(0, 0);
        clickOn("Start provisioning");
        assertTrue(dialog().startsWith("OBKey provisioning done: 4 bytes at 0x0FFD0100"));
        // The progress bar's style turns green on success, and the key bytes "OBK1" read back as
        // 0x314B424F.
        assertTrue(lookup("#progressBar").query().getStyle().contains("#BACB16"));
        assertEquals(0x314B424F, word(0x0FFD0100));
    }

    @Test
    void debugAuthenticationDiscoversThenAuthenticatesByPasswordAndCertificate() throws Exception {
        open(1);
        clickOn("Debug authentication");
        clickOn("#BD");
        // Discovery while the target is connected is refused.
        assertEquals("please disconnect and retry to discover !", dialog());
        // This click disconnects the target, which discovery needs.
        clickOn("#connectButton");
        clickOn("#BD");
        TableView<SecurityWindowController.parsed> found = lookup("#DiscoveryTab").query();
        assertEquals("Password", found.getItems().get(0).getValue());
        // Row 0 gives the authentication method and row 3 is expected to read 0x482.
        assertEquals("0x482", found.getItems().get(3).getValue());
        pick("#pwdlist", write("wrong.bin", "guess".getBytes()).toString());
        clickOn("#BP");
        assertTrue(dialog().contains("Wrong password"));

        // Each new attempt needs the target disconnected again before discovery.
        clickOn("#connectButton");
        clickOn("#BD");
        // A password file holding the probe's serial name and a newline is accepted.
        pick("#pwdlist", write("pwd.bin", "SIM-M33SFI-02\n".getBytes()).toString());
        clickOn("#BP");
        assertTrue(dialog().startsWith("Debug authentication successful on SIM-M33SFI-02"));
        clickOn("#connectButton");
        // After a successful authentication, discovery reports an open lifecycle in row 2 and the
        // password step is refused.
        clickOn("#BD");
        assertEquals("ST_LIFECYCLE_OPEN", found.getItems().get(2).getValue());
        clickOn("#BP");
        assertEquals("You Can't perform Debug authentication with an 'OPEN' target !", dialog());

        ComboBox<String> serial = lookup("#serialBox").query();
        // Probe 2 authenticates by certificate. It is connected, the window is reopened from the
        // menu, and the target is then disconnected for discovery.
        interact(() -> serial.getSelectionModel().select(2));
        clickOn("#connectButton");
        clickOn("#security");
        clickOn("#connectButton");
        clickOn("Debug authentication");
        pick("#pwdlist", write("pwd.bin", "SIM-M33SFI-02\n".getBytes()).toString());
        clickOn("#BD");
        found = lookup("#DiscoveryTab").query();
        assertEquals("Certificate", found.getItems().get(0).getValue());
        // The key and certificate files share the key name t-7, and the certificate also names a
        // device and permission bits.
        pick("#keylist", write("k.pem", "key t-7\n".getBytes()).toString());
        pick("#certlist", write("c.cert", "device 0x484\nkey t-7\npermissions 00010000\n".getBytes()).toString());
        clickOn("#BC");
        TableView<SecurityWindowController.permissions> check = lookup("#check").query();
        // The radio button in row 3 of the permissions table is selected before sending.
        RadioButton secureLevel1 = check.getItems().get(3).getSelect();
        interact(() -> secureLevel1.setSelected(true));
        clickOn("#BS");
        assertTrue(dialog().contains("secure intrusive debug level 1 opened"));
    }

    /** Connects the probe's target through the connection panel and opens the window. */
    private void open(int probe) {
        ComboBox<String> serial = lookup("#serialBox").query();
        interact(() -> serial.getSelectionModel().select(probe));
        clickOn("#connectButton");
        clickOn("#security");
    }

    /** Waits for a dialog, answers it with its OK button and gives its text. */
    private String dialog() {
        try {
            // Waits up to 15 seconds, since some dialogs open after background work. A timeout
            // becomes an AssertionError that says no dialog came.
            WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, () -> lookup(".dialog-pane").tryQuery().isPresent());
        } catch (Exception e) {
            throw new AssertionError("no dialog", e);
        }
        DialogPane pane = lookup(".dialog-pane").query();
        // The text is read before OK is clicked. The FX queue is then drained so the next call
        // does not find this same pane.
        String text = pane.getContentText();
        clickOn(pane.lookupButton(ButtonType.OK));
        WaitForAsyncUtils.waitForFxEvents();
        return text;
    }

    /** Clicks the button with that text in the row of the given node (both HSM rows hold one). */
    private void clickBeside(String node, String text) {
        clickOn(from(lookup(node).query().getParent()).lookup(text).queryButton());
    }

    private void type(String field, String text) {
        // Clears on the FX thread and then types, so the field holds only the new text.
        interact(((TextField) lookup(field).query())::clear);
        clickOn(field).write(text);
    }

    /** Pastes a path into an editable file combo. */
    private void choose(String combo, String path) {
        ComboBox<String> box = lookup(combo).query();
        interact(() -> box.getEditor().setText(path));
        // Enter commits the edited text as the combo's value, which is what the window reads.
        clickOn(box.getEditor()).type(KeyCode.ENTER);
    }

    /** Selects a file as its browse button would have added it to the list. */
    private void pick(String combo, String path) {
        ComboBox<String> box = lookup(combo).query();
        interact(() -> {
            // Added to the items and selected, without opening the browse button's dialog.
            box.getItems().add(path);
            box.getSelectionModel().select(path);
        });
    }

    private String text(String id) {
        Object node = lookup(id).query();
        // The node must be a Text or a TextField; anything else fails the cast.
        return node instanceof Text ? ((Text) node).getText() : ((TextField) node).getText();
    }

    private static int word(int address) {
        PointerByReference data = new PointerByReference();
        Programmer.getInstance().ReadMemory(address, data, 4);
        // getInt uses the platform byte order. Expectations such as 0x03020100 for bytes 0, 1, 2,
        // 3 take the low byte first.
        return data.getValue().getInt(0);
    }

    private static Path write(String name, byte[] bytes) throws Exception {
        // Overwrites any file of that name left by an earlier test.
        return Files.write(DIR.resolve(name), bytes);
    }

    /** SFI file: firmware, key and option-byte (RDP level 1) segments. */
    private static byte[] sfi(String firmwareId) {
        // Tag, 16-byte ID and a segment count of 3, then each segment as a one-letter type,
        // address, size and data. The last segment is one byte 0xBB at address 0.
        return cat("SFI1".getBytes(), id(firmwareId), le(3), "F".getBytes(), le(0x08000000), le(4), new byte[] {0, 1, 2, 3},
                "K".getBytes(), le(0x20000000), le(2), "KY".getBytes(), "C".getBytes(), le(0), le(1), new byte[] {(byte) 0xBB});
    }

    private static byte[] id(String id) {
        // ASCII bytes zero-padded to 16. An ID longer than 16 bytes throws
        // BufferOverflowException.
        return ByteBuffer.allocate(16).put(id.getBytes(StandardCharsets.US_ASCII)).array();
    }

    private static byte[] le(int value) {
        // Four bytes, least significant first: le(0x482) gives 82 04 00 00.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static byte[] cat(byte[]... parts) {
        // Joins the parts in argument order with no separators.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
