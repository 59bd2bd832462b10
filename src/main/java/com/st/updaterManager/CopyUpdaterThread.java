/*
 * Background copy of the updater tool. The thread first has the updater check window created on
 * the JavaFX thread and waits for it. It then copies every file of the folder named by
 * Updater/Folder in the ini into Utility.updaterFolder(), firing progress from 0 to 99 as bytes
 * are written. On success it sets updaterUpdateChecked and fires 100. Any IO, interrupt or
 * window-creation failure is printed, and the flag stays unset.
 */
package com.st.updaterManager;

import com.st.controllers.MainWindowController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

import org.apache.commons.lang3.SystemUtils;

/**
 * Copies the updater tool to the folder it is launched from, reporting the progress in percent on
 * MainWindowController.progressBarDialogSignal ("progress"), then marks the updater as ready.
 */
public class CopyUpdaterThread extends Thread {

    private final MainWindowController mainController;
    private int progress = 0;

    public CopyUpdaterThread(MainWindowController mainController, String name) {
        super(name);
        this.mainController = mainController;
        // Runs as a daemon, so an unfinished copy does not keep the JVM running.
        setDaemon(true);
    }

    @Override
    public void run() {
        FutureTask<Void> createWindow = new FutureTask<Void>(mainController::createUpdaterCheckWindow, null);
        Platform.runLater(createWindow);
        try {
            // Blocks until createUpdaterCheckWindow has run on the JavaFX thread, so copying
            // starts only after the window exists. An exception thrown there arrives here as an
            // ExecutionException.
            createWindow.get();
            copy(new File(FileManager.getUpdateIniParameter("Updater", "Folder")), Utility.updaterFolder());
            mainController.updaterUpdateChecked = true;
            signal(100);
        } catch (IOException | InterruptedException | ExecutionException e) {
            System.out.println("Unable to copy the updater tool: " + e);
        }
    }

    /** Copies the files of the tool's folder, the tool under the name it is launched by; up to 99 %. */
    private void copy(File from, File to) throws IOException {
        File[] files = from.listFiles();
        if (files == null) {
            throw new IOException(from + " not found");
        }
        // The total size of all files is the basis for the percentage.
        long total = 0, done = 0;
        for (File file : files) {
            total += file.length();
        }
        String tool = FileManager.getUpdateIniParameter("Updater", "Tool");
        to.mkdirs();
        byte[] buffer = new byte[64 * 1024];
        for (File file : files) {
            boolean isTool = file.getName().equals(tool);
            // The file named by Updater/Tool is stored under Updater/Executable, with ".exe" added
            // on Windows; every other file keeps its name.
            File target = new File(to, isTool ? FileManager.getUpdateIniParameter("Updater", "Executable")
                    + (SystemUtils.IS_OS_WINDOWS ? ".exe" : "") : file.getName());
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target)) {
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is scaled to 99 so that 100 is reached only after success; for
                    // example, 500 of 1000 bytes gives 49.
                    signal((int) (done * 99 / total));
                }
            }
            if (isTool) {
                target.setExecutable(true);
            }
        }
    }

    private void signal(int percent) {
        if (MainWindowController.progressBarDialogSignal != null) {
            MainWindowController.progressBarDialogSignal.firePropertyChange("progress", progress, percent);
        }
        // Keeps the last percent so that the next event carries both the old and the new value.
        progress = percent;
    }
}
