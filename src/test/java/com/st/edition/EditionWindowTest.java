/*
 * Checks the memory view of the main window against target memory read and written through the
 * Programmer singleton. It covers reads and display width, fill, live update, blank check, mass
 * erase, and comparison with one or two files. openAndConnect starts the application, resets the
 * view's selected tab because EditionWindow is a singleton kept between tests, and then connects.
 * Tests seed memory with write, then read results from the memory table through cell, from the
 * selected compare tab through differences, and from pop-ups through answer. menu gives focus back
 * to the main window before each menu click.
 */
package com.st.edition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.app.Main;
import com.st.controllers.EditionController;

import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** The memory view as the main window opens it, connected to the WB target of the stand-in. */
class EditionWindowTest extends FxRobot {

    private static final int FLASH = 0x08000000;

    private final Programmer programmer = Programmer.getInstance();

    @TempDir
    Path dir;

    @BeforeEach
    void openAndConnect() throws Exception {
        FxToolkit.registerPrimaryStage();
        AnalyticsManager.setAnalyticsStatus("DISABLED");
        AnalyticsManager.setAskAgainStatus("true");
        FxToolkit.setupApplication(Main.class);
        interact(() -> EditionWindow.getInstance().tabs.getSelectionModel().select(0)); // the view outlives a test
        // Connects with whatever interface and probe the window selects by default.
        clickOn("#connectButton");
        WaitForAsyncUtils.waitForFxEvents();
    }

    @AfterEach
    void close() throws Exception {
        FxToolkit.cleanupStages();
    }

    private String cell(int row, int column) {
        TableView<?> table = lookup("#memoryTable").queryAs(TableView.class);
        // Column 0 is the row's address. With 32-bit width, columns 1 to 4 hold the words and
        // column 5 the row's text.
        return (String) table.getColumns().get(column).getCellData(row);
    }

    private void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, condition);
        // After the condition holds, the FX events it triggered are flushed too, so the next
        // lookup sees their effects.
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** the text of the pop-up that opens, closed with the given button */
    private String answer(ButtonType button) throws Exception {
        waitFor(() -> lookup(".dialog-pane").tryQuery().isPresent());
        DialogPane pane = lookup(".dialog-pane").queryAs(DialogPane.class);
        String text = pane.getContentText();
        clickOn(pane.lookupButton(button));
        WaitForAsyncUtils.waitForFxEvents();
        return text;
    }

    private void type(TextField field, String text) {
        interact(() -> field.setText(text));
    }

    private void menu(String item) {
        // no window manager gives the focus back to the main window when a pop-up closes
        interact(() -> lookup("#memoryMenu").query().getScene().getWindow().requestFocus());
        clickOn("#memoryMenu").clickOn(item);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** the list of the selected compare tab */
    private static TableView<?> differences() {
        Tab tab = EditionWindow.getInstance().tabs.getSelectionModel().getSelectedItem();
        // The differences table is child 1 of the tab's VBox; any other layout fails the casts.
        return (TableView<?>) ((VBox) tab.getContent()).getChildren().get(1);
    }

    private void write(int address, int... words) {
        // Each int is packed into 4 little-endian bytes; for example, 0x11223344 becomes 44 33 22
        // 11, as the 8-bit view later shows.
        ByteBuffer b = ByteBuffer.allocate(4 * words.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int w : words) {
            b.putInt(w);
        }
        assertEquals(0, programmer.WriteMemory(address, b.array()));
    }

    @Test
    void readsFillsAndLiveUpdatesTheMemory() throws Exception {
        // Six words from FLASH: the fifth, 0x11223344, sits at 0x08000010, the first word of row
        // 1, so each row holds 16 bytes.
        write(FLASH, -1, -1, -1, -1, 0x11223344, -1);
        clickOn("#readButton");
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("0x08000010", cell(1, 0));
        assertEquals("11223344", cell(1, 1));
        assertEquals("FFFFFFFF", cell(1, 2));
        // 0x44, 0x33 and 0x22 print as D, 3 and a quote; 0x11 and the following 0xFF bytes print
        // as dots.
        assertTrue(cell(1, 5).startsWith("D3\"...."));
        clickOn("#widthBox").clickOn("8-bit");
        // In 8-bit mode the word shows lowest byte first: 44 in column 1 through 11 in column 4.
        assertEquals("44", cell(1, 1));
        assertEquals("11", cell(1, 4));
        assertEquals(8, EditionController.selectedDataWidth);

        menu("Fill memory");
        // Fills 6 bytes at the view's address with 0xA5 at 16-bit width. That makes three
        // halfwords A5 00, so bytes 0, 2 and 4 are A5, bytes 1, 3 and 5 are 00, and byte 6 keeps
        // FF.
        type(lookup("#fillSize").queryAs(TextField.class), "0x6");
        type(lookup("#fillValue").queryAs(TextField.class), "0xA5");
        clickOn("#fillWidth").clickOn("16-bit").clickOn("#fillButton");
        WaitForAsyncUtils.waitForFxEvents();
        // The fill window closes once the fill is done.
        assertFalse(lookup("#fillButton").tryQuery().isPresent());
        assertEquals("A5", cell(0, 1));
        assertEquals("00", cell(0, 2));
        assertEquals("A5", cell(0, 5));
        assertEquals("FF", cell(0, 7));
        menu("Fill memory"); // it opens again once a fill closed it
        assertTrue(lookup("#fillButton").tryQuery().isPresent());
        interact(() -> lookup("#fillButton").query().getScene().getWindow().hide());

        // Typed without 0x, the address is shown and stored as 0x20000000 and put first in the
        // address history.
        type(lookup("#addressBox").queryAs(ComboBox.class).getEditor(), "20000000");
        clickOn("#readButton");
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("0x20000000", cell(0, 0));
        assertEquals(List.of("0x20000000", "0x08000000"), EditionController.addresses);
        assertEquals("0x20000000", EditionController.selectedAddress);

        clickOn("#live");
        // Written while live view is on; the 5A cell must turn red, and turning live off must
        // clear every red cell.
        write(0x20000004, 0x5A);
        waitFor(() -> lookup(".table-cell").match(n -> "5A".equals(((Labeled) n).getText())
                && n.getStyle().contains("red")).tryQuery().isPresent());
        clickOn("#live");
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(lookup(".table-cell").match(n -> n.getStyle().contains("red")).queryAll().isEmpty());
    }

    @Test
    void blankChecksAndErasesTheFullChip() throws Exception {
        // A single word at FLASH + 0x40 is enough to make flash non-blank.
        write(FLASH + 0x40, 0x12345678);
        menu("Blank check");
        assertTrue(answer(ButtonType.OK).startsWith("Flash memory is not blank"));

        clickOn("#massErase");
        // Cancelling the confirmation must leave memory as it was, which the read below checks.
        assertTrue(answer(ButtonType.CANCEL).contains("erase full chip"));
        PointerByReference out = new PointerByReference();
        programmer.ReadMemory(FLASH + 0x40, out, 4);
        assertEquals(0x12345678, out.getValue().getInt(0));

        clickOn("#massErase");
        // OK on the confirmation, then the second pop-up reports the result.
        answer(ButtonType.OK);
        assertEquals("Mass erase successfully achieved", answer(ButtonType.OK));
        // With 16-byte rows, row 4 starts at 0x08000040, where the word was written; its cell
        // reads FFFFFFFF once the view refreshes.
        waitFor(() -> "FFFFFFFF".equals(cell(4, 1)));

        menu("Blank check");
        assertEquals("Flash memory is blank", answer(ButtonType.OK));
    }

    @Test
    void comparesTheMemoryWithAFileAndTwoFiles() throws Exception {
        clickOn("#widthBox").clickOn("32-bit");
        write(FLASH, 1, 2, 3, 4, 5);
        Path bin = dir.resolve("app.bin");
        // File words 1, 7, 3, 4, 9 against memory words 1, 2, 3, 4, 5: words 1 and 4 differ, at
        // 0x08000004 and 0x08000010. That gives two rows, each with the memory value in column 1
        // and the file value in column 2.
        ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(7).putInt(3).putInt(4)
                .putInt(9);
        Files.write(bin, b.array());
        EditionWindow edition = EditionWindow.getInstance();
        interact(() -> edition.addCompareDeviceFileTab(new Tab("device"), bin.toString(), edition.mainController(),
                null));
        TableView<?> list = differences();
        assertEquals(2, list.getItems().size());
        assertEquals("0x08000004", list.getColumns().get(0).getCellData(0));
        assertEquals("00000002", list.getColumns().get(1).getCellData(0));
        assertEquals("00000007", list.getColumns().get(2).getCellData(0));
        assertEquals("0x08000010", list.getColumns().get(0).getCellData(1));

        Path other = dir.resolve("other.bin");
        // This file is 5 bytes: the word 1, then a lone 0x08. Against app.bin, the words at
        // offsets 4, 8, 12 and 16 all differ, giving four rows; the short word at offset 4 shows
        // as FFFFFF08, its missing bytes read as FF.
        Files.write(other, new byte[] {1, 0, 0, 0, 8});
        interact(() -> edition.addCompareTwoFilesTab(new Tab("files"), bin.toString(), other.toString(),
                edition.mainController(), null));
        list = differences();
        assertEquals(4, list.getItems().size());
        assertEquals("0x00000004", list.getColumns().get(0).getCellData(0));
        assertEquals("00000007", list.getColumns().get(1).getCellData(0));
        assertEquals("FFFFFF08", list.getColumns().get(2).getCellData(0));
    }
}
