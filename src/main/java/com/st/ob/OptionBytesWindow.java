package com.st.ob;

import com.st.api.IProgrammer;
import com.st.api.Programmer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The option bytes view of the connected target: each field with its value and description. The
 * values are edited in place and programmed with Apply; the view reads them again whenever it is
 * shown.
 */
public class OptionBytesWindow extends VBox {

    private final Programmer programmer = Programmer.getInstance();
    private final GridPane grid = new GridPane();
    private final Label status = new Label();
    private IProgrammer.optionByte[] fields = new IProgrammer.optionByte[0];
    private TextField[] values = new TextField[0];
    private boolean pending;

    public OptionBytesWindow() {
        setSpacing(8);
        setPadding(new Insets(8));
        grid.setHgap(12);
        grid.setVgap(4);
        Button read = new Button("Read");
        read.setOnAction(e -> read());
        Button apply = new Button("Apply");
        apply.setId("applyOb");
        apply.setOnAction(e -> apply());
        ScrollPane scroll = new ScrollPane(grid);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        getChildren().addAll(new HBox(6, read, apply, status), scroll);
        // shown again (once, although the split pane adds it twice): read again
        sceneProperty().addListener((o, old, scene) -> {
            if (scene != null && !pending) {
                pending = true;
                Platform.runLater(() -> {
                    pending = false;
                    read();
                });
            }
        });
    }

    /** Shows the option bytes of the connected target. */
    private void read() {
        grid.getChildren().clear();
        IProgrammer.optionByte[] list = programmer.getOptionBytes();
        fields = list == null ? new IProgrammer.optionByte[0] : list;
        values = new TextField[fields.length];
        status.setText(list == null ? "No target connected" : fields.length == 0 ? "The device has no option bytes" : "");
        for (int i = 0; i < fields.length; i++) {
            values[i] = new TextField(text(fields[i].value));
            values[i].setId("ob-" + fields[i].name);
            values[i].setPrefColumnCount(10);
            grid.addRow(i, new Label(fields[i].name), values[i], new Label(fields[i].description));
        }
    }

    /** Programs the edited values, then reads them back. */
    private void apply() {
        StringBuilder command = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (!values[i].getText().trim().equals(text(fields[i].value))) {
                command.append(fields[i].name).append('=').append(values[i].getText().trim()).append(' ');
            }
        }
        if (command.length() > 0) {
            programmer.setOptionBytes(command.toString());
        }
        read();
    }

    private static String text(int value) {
        return "0x" + Integer.toHexString(value).toUpperCase();
    }
}
