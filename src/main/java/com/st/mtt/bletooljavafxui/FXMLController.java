package com.st.mtt.bletooljavafxui;

import com.st.mtt.bletoolgenericui.Controller;
import com.st.mtt.bletoolgenericui.ModelAbstract;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * Controller of Scene.fxml, the RF scene of one mode.
 */
public class FXMLController {

    @FXML
    private Label modeLabel;

    public void init(ModelFx model, Controller controller, ModelAbstract.ToolMode mode) {
        modeLabel.setText(mode + " mode");
    }
}
