package com.st.registers;

import javafx.geometry.Pos;
import javafx.scene.layout.HBox;

/**
 * The CPU manager component shared by the register viewer and the fault analyzer.
 */
public class CPUManagerComponent {

    public void addCPUManagerComponent(HBox box, Pos pos) {
    }
}
