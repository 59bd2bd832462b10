package com.st.ob;

import javafx.scene.layout.VBox;

/**
 * The option bytes view of the connected target.
 */
public class OptionBytesWindow extends VBox {
}
