/*
 * Register viewer: parses the chosen SVD resource with DOM and lists its peripherals. Selecting a
 * peripheral lists its registers and reads all their values from the target in one memory block.
 * Selecting a register shows its bit fields, decoded from the value. Static fields remember the
 * device, file and peripheral, so a new window for the same device reopens them. CPU commands
 * reread the values through the component's onCommand hook.
 */
package com.st.registers;

import com.st.api.Programmer;
import com.st.controllers.ConfigController;
import com.st.controllers.MainWindowController;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The register viewer: the peripherals and registers of the SVD file of the connected device, with
 * their values read from the target.
 */
public class SvdWindow extends VBox {

    /** The device, SVD file and peripheral shown last (kept in config.properties). */
    public static short lastDeviceId = 0, lastSelectedPeriph = 0;
    /**
     * Resource name of the SVD file loaded last; load sets it even when parsing fails.
     */
    public static String lastSvdDevice = "";

    public CPUManagerComponent cpuComponent = new CPUManagerComponent();
    /**
     * Toolbar row whose last child is a growing spacer, so anything appended after it sits at the
     * right edge.
     */
    public HBox hbox = new HBox(6);

    private final Programmer programmer = Programmer.getInstance();
    private final ConfigController configController;
    private final ComboBox<String> files = new ComboBox<>();
    private final ListView<String> peripherals = new ListView<>();
    private final TableView<Register> registers = new TableView<>();
    private final Label fields = new Label();
    /**
     * Holds the same index as the peripherals list items, so a selected index picks its DOM
     * element here.
     */
    private final List<Element> peripheralNodes = new ArrayList<>();

    /** One register of the selected peripheral and its value (null when unread). */
    private static class Register {
        Element node;
        String name;
        long address;
        /**
         * Value stays null until a read succeeds and is then shown as "-".
         */
        Long value;
    }

    public SvdWindow(ConfigController configController, MainWindowController mainController, String[] svdFiles) {
        this.configController = configController;
        setSpacing(8);
        setPadding(new Insets(8));
        Button read = new Button("Read");
        read.setOnAction(e -> readValues());
        Region space = new Region();
        HBox.setHgrow(space, Priority.ALWAYS);
        hbox.getChildren().addAll(new Label("SVD file"), files, read, space);

        registers.getColumns().add(column("Register", r -> r.name));
        registers.getColumns().add(column("Address", r -> String.format("0x%08X", r.address)));
        registers.getColumns().add(column("Value", r -> r.value == null ? "-" : String.format("0x%08X", r.value)));
        registers.getColumns().add(column("Description", r -> text(r.node, "description")));
        registers.getSelectionModel().selectedItemProperty().addListener((o, old, r) -> showFields(r));
        fields.setWrapText(true);
        fields.setMinHeight(Region.USE_PREF_SIZE);
        // Each CPU command rereads the register values, because halting, stepping or resetting can
        // change them.
        cpuComponent.onCommand = this::readValues;
        peripherals.setId("peripherals");
        peripherals.setPrefWidth(180);
        VBox right = new VBox(8, registers, fields);
        VBox.setVgrow(registers, Priority.ALWAYS);
        HBox.setHgrow(right, Priority.ALWAYS);
        HBox body = new HBox(8, peripherals, right);
        VBox.setVgrow(body, Priority.ALWAYS);
        getChildren().addAll(hbox, body);

        // The order below matters. The file listener is added before setValue, so load fills the
        // peripherals before their count is checked. The peripheral listener is added after the
        // load, so the first readValues comes from select. lastDeviceId is updated last so that
        // the comparison uses the previous device.
        short deviceId = configController.device.deviceId;
        boolean sameDevice = deviceId == lastDeviceId;
        files.getItems().addAll(svdFiles);
        files.valueProperty().addListener((o, old, file) -> load(file));
        // The saved file is restored only for the same device and when it is still offered;
        // otherwise the first file is used, so svdFiles must hold at least one name.
        files.setValue(sameDevice && Arrays.asList(svdFiles).contains(lastSvdDevice) ? lastSvdDevice : svdFiles[0]);
        int periph = sameDevice && lastSelectedPeriph < peripherals.getItems().size() ? lastSelectedPeriph : 0;
        peripherals.getSelectionModel().selectedIndexProperty().addListener((o, old, index) -> {
            // Clearing the list in load gives index -1, which is stored as 0.
            lastSelectedPeriph = (short) Math.max(0, index.intValue());
            readValues();
        });
        peripherals.getSelectionModel().select(periph);
        lastDeviceId = deviceId;
    }

    private static TableColumn<Register, String> column(String title, java.util.function.Function<Register, String> text) {
        TableColumn<Register, String> column = new TableColumn<>(title);
        // The text is computed again whenever the cell is refreshed, so values assigned later show
        // after registers.refresh().
        column.setCellValueFactory(row -> new ReadOnlyStringWrapper(text.apply(row.getValue())));
        return column;
    }

    /** Lists the peripherals of the SVD file. */
    private void load(String file) {
        lastSvdDevice = file;
        peripheralNodes.clear();
        peripherals.getItems().clear();
        try {
            // The file name is an absolute resource path such as /svd/<series>.svd. A parse or
            // stream error is caught below and shown in the fields label.
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(getClass().getResourceAsStream(file)).getElementsByTagName("peripheral");
            for (int i = 0; i < list.getLength(); i++) {
                peripheralNodes.add((Element) list.item(i));
                peripherals.getItems().add(text((Element) list.item(i), "name"));
            }
        } catch (Exception e) {
            fields.setText("Could not read " + file + ": " + e.getMessage());
        }
    }

    /** Lists the registers of the selected peripheral with their values read from the target. */
    private void readValues() {
        registers.getItems().clear();
        int index = peripherals.getSelectionModel().getSelectedIndex();
        if (index < 0) {
            return;
        }
        // Long.decode accepts the SVD's hexadecimal "0x..." form as well as decimal.
        long base = Long.decode(text(peripheralNodes.get(index), "baseAddress"));
        NodeList list = peripheralNodes.get(index).getElementsByTagName("register");
        // end is the first byte after the highest 32-bit register. For example, base 0x40000000
        // with offsets 0x0 and 0x1C gives end 0x40000020, which means one 32-byte read.
        long end = base;
        for (int i = 0; i < list.getLength(); i++) {
            Register r = new Register();
            r.node = (Element) list.item(i);
            r.name = text(r.node, "name");
            r.address = base + Long.decode(text(r.node, "addressOffset"));
            end = Math.max(end, r.address + 4);
            registers.getItems().add(r);
        }
        PointerByReference data = new PointerByReference();
        // Values are filled only when connected and ReadMemory returns 0; otherwise the newly made
        // registers keep null and show "-".
        if (configController.isConnected && programmer.ReadMemory((int) base, data, (int) (end - base)) == 0) {
            Pointer p = data.getValue();
            for (Register r : registers.getItems()) {
                // Reads 4 bytes at the register's offset in the block and masks them to an
                // unsigned value; for example, int -1 becomes 0xFFFFFFFF.
                r.value = p.getInt(r.address - base) & 0xFFFFFFFFL;
            }
        }
        registers.refresh();
        cpuComponent.refresh();
    }

    /** Shows the fields of the register and their values. */
    private void showFields(Register r) {
        StringBuilder text = new StringBuilder();
        // With no register selected the list stays null, the loop is skipped and the label is
        // emptied.
        NodeList list = r == null ? null : r.node.getElementsByTagName("field");
        for (int i = 0; list != null && i < list.getLength(); i++) {
            Element field = (Element) list.item(i);
            int offset = Integer.decode(text(field, "bitOffset")), width = Integer.decode(text(field, "bitWidth"));
            // Shows the field as [msb:lsb]; for example, bitOffset 4 and bitWidth 3 give [6:4],
            // and the value is (v >> 4) & 7.
            text.append(String.format("%s [%d:%d]", text(field, "name"), offset + width - 1, offset));
            if (r.value != null) {
                text.append(" = ").append((r.value >> offset) & ((1L << width) - 1));
            }
            text.append("   ");
        }
        fields.setText(text.toString());
    }

    private static String text(Element node, String tag) {
        NodeList list = node.getElementsByTagName(tag);
        // Returns the trimmed text of the first matching descendant in document order, or "" when
        // there is none.
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }
}
