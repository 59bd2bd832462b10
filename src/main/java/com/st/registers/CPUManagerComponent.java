package com.st.registers;

import com.st.api.Programmer;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * The CPU manager component shared by the register viewer, the fault analyzer and the MCU core
 * window: the core state and the run, halt, step and reset commands of the connected target.
 */
public class CPUManagerComponent {

    private final Programmer programmer = Programmer.getInstance();
    private final Label state = new Label();
    private final HBox controls = new HBox(6);

    /** Run after each command, e.g. to show the registers again. */
    public Runnable onCommand;

    public CPUManagerComponent() {
        String[] names = {"Halt", "Run", "Step", "Reset"};
        for (int i = 0; i < names.length; i++) {
            int command = i;
            Button button = new Button(names[i]);
            button.setOnAction(e -> command(command));
            controls.getChildren().add(button);
        }
        state.setId("coreState");
        controls.getChildren().add(0, state);
        controls.setAlignment(Pos.CENTER_LEFT);
    }

    /** Puts the controls into box at pos, once, and shows the core state. */
    public void addCPUManagerComponent(HBox box, Pos pos) {
        if (!box.getChildren().contains(controls)) {
            box.getChildren().add(controls);
        }
        box.setAlignment(pos);
        refresh();
    }

    private void command(int command) {
        programmer.coreCommand(command);
        refresh();
        if (onCommand != null) {
            onCommand.run();
        }
    }

    /** Shows the core state of the connected target. */
    public void refresh() {
        String text = programmer.getCoreState();
        state.setText(text.isEmpty() ? "Core: no target" : "Core: " + text);
    }
}
