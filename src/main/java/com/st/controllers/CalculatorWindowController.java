/*
 * Converts one non-negative whole number between decimal, hexadecimal and binary, with one text
 * field per base. Each field's text listener passes its text and radix to convert, which rewrites
 * the other two fields. The updating flag stops the listeners that those writes fire from
 * converting again.
 */
package com.st.controllers;

import java.math.BigInteger;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

/**
 * Controller of the calculator window: converts a number between decimal, hexadecimal and binary.
 */
public class CalculatorWindowController {

    @FXML
    private TextField decimalField, hexField, binaryField;

    private ConfigController configController;
    private MainWindowController mainController;
    /**
     * True only while convert writes the fields, so the listeners those writes fire return at once
     * instead of converting back.
     */
    private boolean updating = false;

    @FXML
    private void initialize() {
        decimalField.textProperty().addListener((o, old, text) -> convert(text, 10));
        // A leading 0x or 0X is dropped before parsing, so the field's own "0xFF" form parses as
        // FF.
        hexField.textProperty().addListener((o, old, text) -> convert(text.replaceFirst("^0[xX]", ""), 16));
        binaryField.textProperty().addListener((o, old, text) -> convert(text, 2));
    }

    public void setConfigController(ConfigController controller) {
        configController = controller;
    }

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }

    /** Starts the calculator from zero. */
    public void initializeCalculator() {
        // Its listener fills the other fields: hexadecimal "0x0", binary "0".
        decimalField.setText("0");
    }

    /** Shows the number typed in one base in the other fields, emptied while it is no natural number. */
    private void convert(String text, int radix) {
        if (updating) {
            return;
        }
        BigInteger value;
        try {
            // Empty or malformed text throws NumberFormatException, so the other fields are
            // emptied; "255" in decimal gives hexadecimal "0xFF" and binary "11111111".
            value = new BigInteger(text.trim(), radix);
            // A negative number such as "-5" parses but is treated like invalid input.
            value = value.signum() < 0 ? null : value;
        } catch (NumberFormatException e) {
            value = null;
        }
        updating = true;
        if (radix != 10) {
            decimalField.setText(value == null ? "" : value.toString());
        }
        if (radix != 16) {
            hexField.setText(value == null ? "" : "0x" + value.toString(16).toUpperCase());
        }
        if (radix != 2) {
            binaryField.setText(value == null ? "" : value.toString(2));
        }
        updating = false;
    }
}
