package com.st.mtt.bletooljavafxui;

import javafx.scene.image.Image;

public class RfUtils {

    /**
     * @return the icon shown on the windows
     */
    public static Image getSTIcon() {
        return new Image(RfUtils.class.getResourceAsStream("/images/icon.png"));
    }
}
