package com.st.controllers;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller of the external loaders window.
 */
public class ExternalWindowController {

    public static List<String> selectedExtLoaders = new ArrayList<String>();
    public static String filterSearch = "";
    /** the chosen loader, null when none */
    public static String externalLoaderPath = null;

    private ProgrammingWindowController progController;
    private ConfigController configController;

    public void setProgrammingController(ProgrammingWindowController controller) {
        progController = controller;
    }

    public void setConfigController(ConfigController controller) {
        configController = controller;
    }
}
