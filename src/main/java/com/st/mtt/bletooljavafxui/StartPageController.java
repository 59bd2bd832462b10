package com.st.mtt.bletooljavafxui;

import com.st.mtt.bletoolgenericui.ModelAbstract;

import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

/**
 * Controller of StartPage.fxml: offers the modes and opens the RF scene of the chosen one.
 */
public class StartPageController {

    @FXML
    private VBox modes;

    @FXML
    private void initialize() {
        for (ModelAbstract.ToolMode mode : ModelAbstract.ToolMode.values()) {
            Button button = new Button(mode.toString());
            button.setPrefWidth(200);
            button.setOnAction(e -> open(mode));
            modes.getChildren().add(button);
        }
    }

    /**
     * Saves the mode, so that the next start opens its scene directly, then opens the scene in this
     * stage as RfStage.start does for a saved mode.
     */
    private void open(ModelAbstract.ToolMode mode) {
        RfStage.setModeSetting(mode);
        FXMLLoader ld = new FXMLLoader(getClass().getResource("/fxml/Scene.fxml"));
        Parent root;
        try {
            root = ld.load();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        RfStage.controller.init(RfStage.model);
        ld.<FXMLController>getController().init(RfStage.model, RfStage.controller, mode);
        modes.getScene().setRoot(root);
    }
}
