/*
 * Shows the core registers read from the target in a two-column table and hosts the core command
 * buttons of cpuComponent. Each command from those buttons calls ReadCoreReg, so the table follows
 * the core state.
 */
package com.st.controllers;

import com.st.api.Programmer;
import com.st.registers.CPUManagerComponent;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

/**
 * Controller of the MCU core window: the core registers of the target, and the core commands.
 */
public class MCUCoreWindowController {

    /**
     * Row names in the order readCoreRegisters returns values: value i is shown under
     * REGISTERS[i].
     */
    private static final String[] REGISTERS = {"R0", "R1", "R2", "R3", "R4", "R5", "R6", "R7", "R8", "R9", "R10",
            "R11", "R12", "SP", "LR", "PC", "xPSR"};

    @FXML
    private HBox buttons;
    @FXML
    private TableView<String[]> registerTable;
    @FXML
    private TableColumn<String[], String> nameColumn, valueColumn;

    private final Programmer programmer = Programmer.getInstance();
    private final CPUManagerComponent cpuComponent = new CPUManagerComponent();
    private ConfigController configController;

    @FXML
    private void initialize() {
        // Each row is a two-string array: name at index 0, hex text at index 1.
        nameColumn.setCellValueFactory(row -> new ReadOnlyStringWrapper(row.getValue()[0]));
        valueColumn.setCellValueFactory(row -> new ReadOnlyStringWrapper(row.getValue()[1]));
        // Set before the buttons are added, so every command from them rereads the table.
        cpuComponent.onCommand = this::ReadCoreReg;
        cpuComponent.addCPUManagerComponent(buttons, Pos.CENTER_LEFT);
    }

    public void getInstance(ConfigController controller) {
        configController = controller;
    }

    /**
     * Disables the table along with the buttons; disableAllButtons leaves the table usable.
     */
    public void disableAll(boolean disable) {
        registerTable.setDisable(disable);
        disableAllButtons(disable);
    }

    public void disableAllButtons(boolean disable) {
        buttons.setDisable(disable);
    }

    @FXML
    private void readRegisters(ActionEvent event) {
        ReadCoreReg();
    }

    /** Shows the core registers read from the target. */
    public void ReadCoreReg() {
        // Cleared first, so a failed read (null) leaves the table empty instead of showing old
        // values.
        registerTable.getItems().clear();
        int[] values = programmer.readCoreRegisters();
        for (int i = 0; values != null && i < values.length; i++) {
            registerTable.getItems().add(new String[] {REGISTERS[i], String.format("0x%08X", values[i])});
        }
        cpuComponent.refresh();
    }
}
