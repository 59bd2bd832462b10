/*
 * Launches Main on the main thread while a daemon thread acts as the user. Every 300 ms that
 * thread asks the FX thread, through a FutureTask, for the first showing window. On the consent
 * window it fires Accept and keeps polling. On any other window it runs the mode given in args[0],
 * fires a close request and stops. MainCloseTest reads the lines printed here from the child's
 * output.
 */
package com.st.app;

import com.st.controllers.ConfigController;
import com.st.controllers.EditionController;
import com.st.controllers.ExternalWindowController;
import com.st.controllers.MainWindowController;
import com.st.controllers.OtpWindowController;
import com.st.controllers.ProgrammingWindowController;
import com.st.controllers.SWVWindowController;
import com.st.controllers.SecurityWindowController;
import com.st.controllers.WBWindowController;
import com.st.registers.SvdWindow;

import java.io.File;
import java.util.concurrent.FutureTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Runs the programmer GUI in its own JVM for MainCloseTest (its close handler halts the JVM): accepts
 * the consent window if asked, then on the main window sets the saved statics and drags the
 * connection panel's divider ("set") or prints the lists saved empty and the external loader named
 * in the connection panel ("resave"), and closes it.
 */
public class MainChild {

    /**
     * args[0] is required: "set" applies setStatics and drags the divider, and any other value
     * prints.
     */
    public static void main(String[] args) throws Exception {
        Thread user = new Thread(() -> {
            while (true) {
                // A new task is built each round because a FutureTask runs only once; this thread
                // reads its result after the FX thread has run it.
                FutureTask<Stage> shown = new FutureTask<Stage>(() -> (Stage) Window.getWindows().stream()
                        .filter(Window::isShowing).findFirst().orElse(null));
                try {
                    Thread.sleep(300);
                    // Until the toolkit has started, runLater throws IllegalStateException; the
                    // catch below swallows it, so the loop simply tries again.
                    Platform.runLater(shown);
                    // Blocks until the FX thread has run the lookup; the result is null while no
                    // window is showing.
                    Stage stage = shown.get();
                    if (stage != null && "Usage statistics".equals(stage.getTitle())) {
                        System.out.println("consent asked");
                        // Finds buttons by style class and fires each one labelled Accept; the
                        // loop goes on, so a later round finds the main window.
                        Platform.runLater(() -> stage.getScene().getRoot().lookupAll(".button").stream()
                                .filter(b -> "Accept".equals(((Button) b).getText())).forEach(b -> ((Button) b).fire()));
                    } else if (stage != null) {
                        Platform.runLater(() -> {
                            if (args[0].equals("set")) {
                                setStatics();
                                // the user drags the connection panel's divider
                                ((SplitPane) stage.getScene().lookup("#configSplitPane")).setDividerPosition(0, 0.7);
                            } else {
                                // Printed as one line that the parent searches for; an empty list
                                // prints as [].
                                System.out.println("lists " + WBWindowController.filesList
                                        + SecurityWindowController.sfiLicenseFilesList
                                        + SecurityWindowController.RSSeFilesList
                                        + SecurityWindowController.sspLicenseFilesList
                                        + " loader " + ((Label) stage.getScene().lookup("#extLoaderName")).getText());
                            }
                            // Set on the FX thread before the close request, so the close handler
                            // runs with it true.
                            MainWindowController.isExternalWindowCreated = true;
                            // Firing WINDOW_CLOSE_REQUEST runs Main's close handler, which a plain
                            // stage.close() would not trigger.
                            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
                        });
                        // Ends polling once the main window has been handled.
                        return;
                    }
                } catch (IllegalStateException e) {
                    // the toolkit is not started yet
                } catch (Exception e) {
                    // Any other failure ends the thread, and the child then stays open until the
                    // parent's 60 s timeout.
                    e.printStackTrace();
                    return;
                }
            }
        });
        // Daemon, so this thread does not keep the JVM alive after the application ends.
        user.setDaemon(true);
        user.start();
        // Blocks the main thread while the application runs, which is why the polling thread is
        // started first.
        Application.launch(Main.class);
    }

    /** A value for every static Main saves; the WB, SFI licence, RSSe and SSP licence lists stay empty. */
    private static void setStatics() {
        ConfigController.lastInterface = 1;
        ConfigController.lastCOM = "/dev/ttySIM0";
        ConfigController.cMode = 1;
        ConfigController.rMode = 2;
        ConfigController.speedFlashing = 1800;
        ConfigController.accPort = 1;
        ConfigController.bRate = 57600;
        // Each list gets one entry and each path a value, so every key written at close has
        // content to compare.
        EditionController.addresses.add("0x08000100");
        ProgrammingWindowController.filesList.add("/fw/a.hex");
        ProgrammingWindowController.filePath = "/fw/a.hex";
        ProgrammingWindowController.AddressField = "0x08004000";
        // Chained assignments set two flags at once.
        ProgrammingWindowController.verifyCheck = ProgrammingWindowController.skipCheck = true;
        ProgrammingWindowController.resetCheck = ProgrammingWindowController.fullChipEraseCheck = true;
        ProgrammingWindowController.programmingOptionEnableCheck = ProgrammingWindowController.obEnableCheck = true;
        ProgrammingWindowController.obCommand = "RDP=0xAA";
        WBWindowController.wbStartAddressField = "0x080D0000";
        MainWindowController.lastOpenFileDir = new File("/fw/read");
        MainWindowController.lastOpenFileDirWB = new File("/fw/wb");
        MainWindowController.lastBinOpenFileDir = new File("/fw/bin");
        MainWindowController.lastFile = "/fw/bin/last.bin";
        MainWindowController.lastDir = new File("/fw/logs");
        SecurityWindowController.filePathLicense = "/sec/sfi.lic";
        SecurityWindowController.sfiFilesList.add("/sec/a.sfi");
        SecurityWindowController.filePathSFI = "/sec/a.sfi";
        SecurityWindowController.filePathRSSe = "/sec/rsse.bin";
        SecurityWindowController.sspFilePathLicense = "/sec/ssp.lic";
        SecurityWindowController.sspFilesList.add("/sec/a.ssp");
        SecurityWindowController.filePathSSP = "/sec/a.ssp";
        SecurityWindowController.tfaFilesList.add("/sec/tf-a.bin");
        SecurityWindowController.filePathTFA = "/sec/tf-a.bin";
        // Absolute path resolved from the working directory; the second run shows this file's name
        // in #extLoaderName.
        ExternalWindowController.selectedExtLoaders.add(new File("ExternalLoader/SIM_NOR_256K.ldr").getAbsolutePath());
        ExternalWindowController.filterSearch = "MX";
        SvdWindow.lastDeviceId = 0x482;
        SvdWindow.lastSvdDevice = "U5xx";
        SvdWindow.lastSelectedPeriph = 3;
        SWVWindowController.systemClock = 160;
        SWVWindowController.portValue = "0";
        SWVWindowController.activateColors = true;
        SWVWindowController.lastDir = new File("/swv");
        SWVWindowController.filePath = "/swv/trace.log";
        OtpWindowController.lastOtpDownloadPath = "/otp/a.bin";
        OtpWindowController.lastOtpDownloadStartID = "2";
        OtpWindowController.lastOtpLockChecked = "true";
    }
}
