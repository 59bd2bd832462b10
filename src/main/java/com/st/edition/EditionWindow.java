/*
 * Builds the memory and comparison view in code as one shared VBox around a tab pane. The first
 * tab reads size bytes at an address through the Programmer singleton into data and shows them in
 * a table whose items are row offsets, one per 16 bytes. Cell text is computed from data,
 * readAddress and the selected width at render time, so a new read only resets the items and
 * refreshes. Comparison results from MainWindowController arrive as differentDataValues arrays and
 * open in new closable tabs. Recent addresses and the data width live in static fields of
 * EditionController.
 */
package com.st.edition;

import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.controllers.ConfigController;
import com.st.controllers.EditionController;
import com.st.controllers.MainWindowController;

import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The memory and file editing view: its first tab reads the device memory and shows it by address
 * in the chosen data width, the other tabs list the differences found by comparisons.
 */
public class EditionWindow extends VBox {

    /** bytes on a table row */
    private static final int ROW = 16;
    /** recent addresses kept */
    private static final int MAX_ADDRESSES = 10;

    /**
     * Created lazily by getInstance; the private constructor makes every caller share this one
     * view.
     */
    private static EditionWindow instance;

    public TabPane tabs = new TabPane();

    private final ComboBox<String> addressBox = new ComboBox<>();
    /**
     * Parsed by number, so "0x400" reads 1024 bytes while "400" reads 400.
     */
    private final TextField sizeField = new TextField("0x400");
    private final ComboBox<String> widthBox = new ComboBox<>();
    private final Button readButton = new Button("Read");
    private final TableView<Integer> table = new TableView<>();

    private ConfigController configController;
    private MainWindowController mainController;

    /** the bytes of the last read, from readAddress, and those that changed since the read before */
    private byte[] data = new byte[0];
    /**
     * Parallel to data: true where a byte differs from the previous read at the same address.
     */
    private boolean[] changed = new boolean[0];
    private long readAddress;
    /**
     * compareOn is set through compareDataOn; readDisabled stops compareData and comes with a
     * disabled read button.
     */
    private boolean compareOn, readDisabled;

    private EditionWindow() {
        addressBox.setId("addressBox");
        addressBox.setEditable(true);
        addressBox.getItems().setAll(EditionController.addresses);
        // With no recent address, selectedAddress is shown; otherwise the newest one, which
        // readMainMemory keeps at index 0.
        addressBox.setValue(EditionController.addresses.isEmpty() ? EditionController.selectedAddress
                : EditionController.addresses.get(0));
        sizeField.setPrefColumnCount(8);
        widthBox.setId("widthBox");
        widthBox.getItems().addAll("8-bit", "16-bit", "32-bit");
        // Maps bits to the list index: 8/8=1 gives 0, 16/8=2 gives 1, 32/8=4 gives 2, matching the
        // order of the items.
        widthBox.getSelectionModel().select(Integer.numberOfTrailingZeros(EditionController.selectedDataWidth / 8));
        widthBox.getSelectionModel().selectedIndexProperty().addListener((o, old, index) -> {
            // The reverse mapping, e.g. index 2 gives 8<<2 = 32; columns are rebuilt because their
            // count depends on the width.
            EditionController.selectedDataWidth = 8 << index.intValue();
            showColumns();
        });
        readButton.setId("readButton");
        readButton.setOnAction(e -> readMainMemory());

        MenuButton menu = new MenuButton("Actions");
        menu.setId("memoryMenu");
        menu.getItems().addAll(item("Fill memory", () -> mainController.openFillMemoryWindow()),
                item("Blank check", () -> mainController.checkBlank()),
                item("Compare memory with a file", () -> {
                    try {
                        mainController.compareMemoryToFile();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag rather than dropping it.
                        Thread.currentThread().interrupt();
                    }
                }),
                item("Compare two files", () -> mainController.compareTwoFiles()));

        HBox bar = new HBox(8, new Label("Address"), addressBox, new Label("Size"), sizeField, new Label("Data width"),
                widthBox, readButton, menu);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(6));

        table.setId("memoryTable");
        table.setStyle("-fx-font-family: monospace;");
        table.setPlaceholder(new Label("Connect a target and read its memory"));
        showColumns();
        VBox memoryPane = new VBox(bar, table);
        VBox.setVgrow(table, Priority.ALWAYS);

        Tab memoryTab = new Tab("Device memory", memoryPane);
        memoryTab.setClosable(false);
        tabs.getTabs().add(memoryTab);
        VBox.setVgrow(tabs, Priority.ALWAYS);
        getChildren().add(tabs);
    }

    public static EditionWindow getInstance() {
        if (instance == null) {
            instance = new EditionWindow();
        }
        return instance;
    }

    public void setConfigController(ConfigController controller) {
        configController = controller;
    }

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }

    MainWindowController mainController() {
        return mainController;
    }

    /** Reads the memory at the address and size of the fields; while compareDataOn, marks the values that changed. */
    public void readMainMemory() {
        long address, size;
        try {
            // The address is always hex, with or without 0x; the size is hex only with 0x. Either
            // failing to parse shows one error and reads nothing.
            address = address(addressBox.getEditor().getText());
            size = number(sizeField.getText());
        } catch (NumberFormatException e) {
            showError("Wrong address or size");
            return;
        }
        // On success the address is moved to the front of the recent list: removing it first
        // avoids duplicates, so re-reading an address at index 3 brings it to index 0.
        if (read(address, (int) size, compareOn)) {
            String text = String.format("0x%08X", address);
            EditionController.selectedAddress = text;
            EditionController.addresses.remove(text);
            EditionController.addresses.add(0, text);
            while (EditionController.addresses.size() > MAX_ADDRESSES) {
                // Drops the oldest entries until ten remain.
                EditionController.addresses.remove(MAX_ADDRESSES);
            }
            addressBox.getItems().setAll(EditionController.addresses);
            addressBox.setValue(text);
        }
    }

    /** Reads the last read range again; while compareDataOn, marks the values that changed. */
    public void compareData() {
        // Nothing is re-read before a first successful read or after a failed one, since both
        // leave data empty.
        if (!readDisabled && data.length > 0) {
            // Same address and length, so with compareOn every byte that changed since the last
            // read gets marked.
            read(readAddress, data.length, compareOn);
        }
    }

    public void compareDataOn(boolean on) {
        compareOn = on;
    }

    /** Reading is disabled while an operation runs. */
    public void disableRead(boolean disable) {
        readDisabled = disable;
        readButton.setDisable(disable);
    }

    public void addCompareDeviceFileTab(Tab tab, String filePath, MainWindowController main, ConfigController config) {
        // The width from the main window drives both the comparison and the hex digits shown.
        int width = main.getSelectedDataWidth();
        showDifferences(tab, main.computeDifferentDataValues(width, filePath), "Device memory",
                new File(filePath).getName(), width);
    }

    public void addCompareTwoFilesTab(Tab tab, String firstFile, String secondFile, MainWindowController main,
            ConfigController config) {
        int width = main.getSelectedDataWidth();
        showDifferences(tab, main.computeDifferentFilesData(firstFile, secondFile, width), new File(firstFile).getName(),
                new File(secondFile).getName(), width);
    }

    /** An address: hex, with or without 0x. */
    static long address(String text) {
        // "0x20000000" and "20000000" both give 0x20000000; text that is not hex throws
        // NumberFormatException, which readMainMemory catches.
        return Long.parseLong(text.trim().replaceFirst("^0[xX]", ""), 16);
    }

    /** Hex with 0x, else decimal. */
    static long number(String text) {
        text = text.trim();
        return text.matches("0[xX].*") ? Long.parseLong(text.substring(2), 16) : Long.parseLong(text);
    }

    static void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR, message);
        alert.setHeaderText(null);
        // showAndWait blocks until the dialog is closed.
        alert.showAndWait();
    }

    private static MenuItem item(String text, Runnable action) {
        MenuItem item = new MenuItem(text);
        item.setOnAction(e -> action.run());
        return item;
    }

    private boolean read(long address, int size, boolean mark) {
        PointerByReference out = new PointerByReference();
        // The address is narrowed to its low 32 bits. A non-zero result means the read failed:
        // data and rows are cleared, so compareData won't re-read and stale rows disappear.
        if (Programmer.getInstance().ReadMemory((int) address, out, size) != 0) {
            data = new byte[0];
            table.getItems().clear();
            return false;
        }
        // Copies size bytes out of the buffer the library returned.
        byte[] bytes = out.getValue().getByteArray(0, size);
        boolean[] marks = new boolean[size];
        // Marks only when comparing the same start address, and only over the overlap: after 0x400
        // bytes, a read of 0x800 leaves bytes 0x400 and up unmarked.
        for (int i = 0; mark && address == readAddress && i < Math.min(size, data.length); i++) {
            marks[i] = bytes[i] != data[i];
        }
        data = bytes;
        changed = marks;
        readAddress = address;
        List<Integer> rows = new ArrayList<>();
        // One row per 16 bytes, the last possibly partial: a size of 20 gives offsets 0 and 16.
        for (int offset = 0; offset < size; offset += ROW) {
            rows.add(offset);
        }
        table.getItems().setAll(rows);
        // Rows may keep the same offsets as before, so refresh forces cells to render from the new
        // data.
        table.refresh();
        return true;
    }

    private void showColumns() {
        int width = EditionController.selectedDataWidth / 8;
        List<TableColumn<Integer, String>> columns = new ArrayList<>();
        // Items are byte offsets, so each row's address is readAddress plus its offset.
        columns.add(column("Address", row -> String.format("0x%08X", readAddress + row)));
        // 16 bytes split by width give 16, 8 or 4 value columns.
        for (int offset = 0; offset < ROW; offset += width) {
            columns.add(valueColumn(offset, width));
        }
        columns.add(column("ASCII", row -> {
            StringBuilder text = new StringBuilder();
            for (int i = row; i < Math.min(row + ROW, data.length); i++) {
                // Only 0x20 to 0x7E are shown as characters; bytes from 0x80 up are negative in
                // Java, fail the first test and show as '.'.
                text.append(data[i] >= 0x20 && data[i] < 0x7F ? (char) data[i] : '.');
            }
            return text.toString();
        }));
        columns.get(0).setPrefWidth(110);
        columns.get(columns.size() - 1).setPrefWidth(170);
        table.getColumns().setAll(columns);
    }

    private TableColumn<Integer, String> valueColumn(int offset, int width) {
        TableColumn<Integer, String> column = column(String.format("%X", offset), row -> {
            long value = 0;
            // A value running past the end of data is blank, which covers the partial last row.
            if (row + offset + width > data.length) {
                return "";
            }
            // Builds the value little-endian, from the highest byte down: bytes 78 56 34 12 at
            // width 4 give 12345678.
            for (int i = width - 1; i >= 0; i--) {
                value = value << 8 | (data[row + offset + i] & 0xFF);
            }
            // Two hex digits per byte, e.g. "%08X" for 32-bit values.
            return String.format("%0" + 2 * width + "X", value);
        });
        column.setPrefWidth(24 + 16 * width);
        column.setCellFactory(c -> new TableCell<Integer, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
                boolean marked = false;
                // The item index times 16 plus the column offset gives the value's first byte; the
                // cell is marked when any of its bytes changed, bounded by changed.length.
                for (int i = getIndex() * ROW + offset; !empty && i < getIndex() * ROW + offset + width
                        && i < changed.length; i++) {
                    marked |= changed[i];
                }
                // The style is set on every update because cells are reused across rows.
                setStyle(marked ? "-fx-text-fill: red;" : "");
            }
        });
        return column;
    }

    /**
     * Sorting is off so rows stay in address order; text is computed only when a cell is shown.
     */
    private static <T> TableColumn<T, String> column(String title, Function<T, String> text) {
        TableColumn<T, String> column = new TableColumn<>(title);
        column.setSortable(false);
        column.setCellValueFactory(c -> new ReadOnlyStringWrapper(text.apply(c.getValue())));
        return column;
    }

    private void showDifferences(Tab tab, IProgrammer.differentDataValues[] values, String first, String second,
            int width) {
        if (values == null) {
            return; // the library has logged why
        }
        // Bits divided by 4 give hex digits: 32-bit values print as 8 digits.
        String format = "%0" + width / 4 + "X";
        TableView<IProgrammer.differentDataValues> list = new TableView<>(FXCollections.observableArrayList(values));
        list.getColumns().add(column("Address", v -> String.format("0x%08X", v.address)));
        list.getColumns().add(column(first, v -> String.format(format, v.firstValue)));
        list.getColumns().add(column(second, v -> String.format(format, v.secondValue)));
        list.getColumns().forEach(c -> c.setPrefWidth(160));
        list.setPlaceholder(new Label("No difference found"));
        list.setStyle("-fx-font-family: monospace;");
        Label summary = new Label(values.length + " difference(s)");
        summary.setPadding(new Insets(6));
        VBox content = new VBox(summary, list);
        VBox.setVgrow(list, Priority.ALWAYS);
        tab.setContent(content);
        // Each call adds and selects a new tab; unlike the memory tab, it can be closed.
        tab.setClosable(true);
        tabs.getTabs().add(tab);
        tabs.getSelectionModel().select(tab);
    }
}
