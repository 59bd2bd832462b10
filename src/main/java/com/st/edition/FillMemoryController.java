/*
 * Fills a range of target memory with one value repeated at a chosen width, then reads the main
 * memory view again and closes the window. initialize prefills the address from EditionController
 * and picks the width entry that matches its selected data width. fill parses the three fields,
 * builds the byte pattern and writes it through Programmer.
 */
package com.st.edition;

import com.st.api.Programmer;
import com.st.controllers.EditionController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

/**
 * The fill memory window: writes a value over a range of the target's memory, then reads the
 * memory view again.
 */
public class FillMemoryController implements Initializable {

    @FXML
    private TextField fillAddress, fillSize, fillValue;
    @FXML
    private ComboBox<String> fillWidth;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        fillAddress.setText(EditionController.selectedAddress);
        fillWidth.getItems().addAll("8-bit", "16-bit", "32-bit");
        // Bytes per element (1, 2 or 4) become the list index 0, 1 or 2; for example, 32 / 8 = 4
        // gives 2 trailing zeros, which selects "32-bit".
        fillWidth.getSelectionModel().select(Integer.numberOfTrailingZeros(EditionController.selectedDataWidth / 8));
    }

    @FXML
    private void fill(ActionEvent event) {
        long address, size, value;
        try {
            address = EditionWindow.address(fillAddress.getText());
            size = EditionWindow.number(fillSize.getText());
            value = EditionWindow.number(fillValue.getText());
        } catch (NumberFormatException e) {
            EditionWindow.showError("Wrong address, size or value");
            return;
        }
        // Index 0, 1 or 2 becomes a width of 1, 2 or 4 bytes.
        int width = 1 << fillWidth.getSelectionModel().getSelectedIndex();
        byte[] bytes = new byte[(int) size];
        for (int i = 0; i < bytes.length; i++) {
            // Byte i takes the low-order byte of the value first, cycling every width bytes; for
            // example, value 0x1234, width 2 and size 5 give 34 12 34 12 34.
            bytes[i] = (byte) (value >> 8 * (i % width));
        }
        // The memory view is refreshed and the window closed only on a zero return; any other
        // return leaves the window open with its inputs.
        if (Programmer.getInstance().WriteMemory((int) address, bytes) == 0) {
            EditionWindow.getInstance().readMainMemory();
            EditionWindow.getInstance().mainController().closeFillMemoryWindow();
        }
    }
}
