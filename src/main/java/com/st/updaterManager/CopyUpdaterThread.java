package com.st.updaterManager;

import com.st.controllers.MainWindowController;

/**
 * Copies the updater tool to the folder it is launched from.
 */
public class CopyUpdaterThread extends Thread {

    private final MainWindowController mainController;

    public CopyUpdaterThread(MainWindowController mainController, String name) {
        super(name);
        this.mainController = mainController;
        setDaemon(true);
    }

    @Override
    public void run() {
    }
}
