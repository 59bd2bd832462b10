package com.st.mtt.bletooljavafxui;

import com.st.mtt.bletoolgenericui.ModelAbstract;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The model with its JavaFX properties. It is built before the JavaFX toolkit starts, so it creates
 * properties only.
 */
public class ModelFx extends ModelAbstract {

    /**
     * Name of the current transition, one of ModelAbstract.enumTransitions.
     */
    public static final StringProperty transitionPropty = new SimpleStringProperty();

    /**
     * Whether the main window is maximized.
     */
    public static final BooleanProperty maximizedProp = new SimpleBooleanProperty();
}
