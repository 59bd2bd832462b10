package com.st.controllers;

import com.st.updaterManager.CopyUpdaterThread;

/**
 * Controller of the proxy settings window of the updater.
 */
public class SettingsWindowController {

    private MainWindowController mainController;
    private CopyUpdaterThread copyThread;

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }

    public void setCopyUpdaterThread(CopyUpdaterThread thread) {
        copyThread = thread;
    }
}
