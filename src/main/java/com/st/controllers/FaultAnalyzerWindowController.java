/*
 * Reads the target's fault status words with 4-byte memory reads and turns each set bit into a
 * line of text. analyze reads HFSR and CFSR first, and stops with a message when either read
 * fails. Otherwise it reports the HFSR flags, then the CFSR flags through the CFSR_BITS table,
 * then the fault address words whose valid bits are set. The secure status is read only while
 * secureHbox is a child of mainVbox, and each full run ends by refreshing cpuComponent.
 */
package com.st.controllers;

import com.st.api.Programmer;
import com.st.registers.CPUManagerComponent;
import com.sun.jna.ptr.PointerByReference;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Controller of the fault analyzer window: reads the fault status registers of the target and
 * explains the bits set. The secure section (Cortex-M33) is kept in mainVbox by the main window.
 */
public class FaultAnalyzerWindowController {

    private static final int CFSR = 0xE000ED28, HFSR = 0xE000ED2C, MMFAR = 0xE000ED34, BFAR = 0xE000ED38,
            SFSR = 0xE000EDE4, SFAR = 0xE000EDE8;

    /**
     * Indexed by CFSR bit number, 26 entries: null marks a bit with no text, and bits 26 to 31
     * have no entry, so explain prints nothing for them.
     */
    private static final String[] CFSR_BITS = {
        "IACCVIOL: instruction access violation (MemManage)",
        "DACCVIOL: data access violation (MemManage)", null,
        "MUNSTKERR: MemManage fault on unstacking for an exception return",
        "MSTKERR: MemManage fault on stacking for an exception entry",
        "MLSPERR: MemManage fault during the lazy floating-point state preservation", null,
        "MMARVALID: MMFAR holds the faulting address",
        "IBUSERR: instruction bus error", "PRECISERR: precise data bus error",
        "IMPRECISERR: imprecise data bus error",
        "UNSTKERR: bus fault on unstacking for an exception return",
        "STKERR: bus fault on stacking for an exception entry",
        "LSPERR: bus fault during the lazy floating-point state preservation", null,
        "BFARVALID: BFAR holds the faulting address",
        "UNDEFINSTR: undefined instruction (UsageFault)",
        "INVSTATE: invalid state, e.g. the Thumb bit cleared (UsageFault)",
        "INVPC: invalid PC load on an exception return (UsageFault)",
        "NOCP: no coprocessor (UsageFault)", "STKOF: stack overflow (UsageFault)", null, null, null,
        "UNALIGNED: unaligned access (UsageFault)", "DIVBYZERO: division by zero (UsageFault)"
    };
    /**
     * Indexed by SFSR bit number, bits 0 to 7; higher bits get no text.
     */
    private static final String[] SFSR_BITS = {
        "INVEP: invalid entry point into secure state", "INVIS: invalid integrity signature",
        "INVER: invalid exception return", "AUVIOL: attribution unit violation",
        "INVTRAN: invalid transition from secure to non-secure", "LSPERR: lazy state preservation error",
        "SFARVALID: SFAR holds the faulting address", "LSERR: lazy state error"
    };

    @FXML
    public VBox mainVbox;
    @FXML
    public HBox secureHbox, testmHBox;
    @FXML
    private Label faultResult, secureResult;
    public CPUManagerComponent cpuComponent = new CPUManagerComponent();

    private final Programmer programmer = Programmer.getInstance();
    private ConfigController configController;

    public void getInstance(ConfigController controller) {
        configController = controller;
    }

    public void setConfigController(ConfigController controller) {
        configController = controller;
    }

    /** Reads the fault status registers and explains the bits set. */
    @FXML
    private void analyze(ActionEvent event) {
        // Both words are read before anything is shown, so a failed read of either leaves only the
        // "No target connected" message and clears the secure result.
        Integer cfsr = read(CFSR), hfsr = read(HFSR);
        if (cfsr == null || hfsr == null) {
            faultResult.setText("No target connected");
            secureResult.setText("");
            return;
        }
        StringBuilder text = new StringBuilder(String.format("HFSR = 0x%08X, CFSR = 0x%08X", hfsr, cfsr));
        int[] core = programmer.readCoreRegisters();
        if (core != null) {
            // Index 15 is the PC, matching the register order of the MCU core window.
            text.append(String.format("\nCore %s, PC 0x%08X", programmer.getCoreState(), core[15]));
        }
        // Shift binds tighter than &, so these test single bits: 2 is bit 1, then bits 30 and 31.
        if ((hfsr & 2) != 0) {
            text.append("\nVECTTBL: bus fault on a vector table read");
        }
        if ((hfsr & 1 << 30) != 0) {
            text.append("\nFORCED: a configurable fault escalated to a hard fault");
        }
        if ((hfsr & 1 << 31) != 0) {
            text.append("\nDEBUGEVT: debug event");
        }
        explain(text, cfsr, CFSR_BITS);
        // Bit 7 and bit 15 say whether MMFAR and BFAR hold a faulting address, so those words are
        // read only then. Example: CFSR 0x82 gives the DACCVIOL and MMARVALID lines and one MMFAR
        // line.
        if ((cfsr & 1 << 7) != 0) {
            text.append(String.format("\nMMFAR = 0x%08X", read(MMFAR)));
        }
        if ((cfsr & 1 << 15) != 0) {
            text.append(String.format("\nBFAR = 0x%08X", read(BFAR)));
        }
        // "No fault detected" is added only when both words are zero; any set bit, even one with
        // no text, leaves it out.
        faultResult.setText(cfsr == 0 && hfsr == 0 ? text + "\nNo fault detected" : text.toString());

        if (mainVbox.getChildren().contains(secureHbox)) {
            int sfsr = read(SFSR);
            StringBuilder secure = new StringBuilder(String.format("SFSR = 0x%08X", sfsr));
            explain(secure, sfsr, SFSR_BITS);
            // Bit 6 says SFAR holds an address, so SFAR is read only then.
            if ((sfsr & 1 << 6) != 0) {
                secure.append(String.format("\nSFAR = 0x%08X", read(SFAR)));
            }
            secureResult.setText(sfsr == 0 ? secure + "\nNo secure fault detected" : secure.toString());
        }
        cpuComponent.refresh();
    }

    /**
     * Walks bit indexes from 0 to the table length and appends one line for each set bit that has
     * text, so the lines come out in bit order.
     */
    private static void explain(StringBuilder text, int value, String[] bits) {
        for (int i = 0; i < bits.length; i++) {
            if ((value & 1 << i) != 0 && bits[i] != null) {
                text.append('\n').append(bits[i]);
            }
        }
    }

    /** The word at address, null when it cannot be read. */
    private Integer read(int address) {
        // Gives the first 4 bytes of the buffer the library fills, as an int, or null when
        // ReadMemory returns nonzero.
        PointerByReference data = new PointerByReference();
        return programmer.ReadMemory(address, data, 4) == 0 ? data.getValue().getInt(0) : null;
    }
}
