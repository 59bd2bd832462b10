package com.st.app;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.controllers.ConfigController;
import com.st.controllers.EditionController;
import com.st.controllers.ExternalWindowController;
import com.st.controllers.MainWindowController;
import com.st.controllers.OtpWindowController;
import com.st.controllers.ProgrammingWindowController;
import com.st.controllers.SWVWindowController;
import com.st.controllers.SecurityWindowController;
import com.st.controllers.UsageStatisticsWindowController;
import com.st.controllers.WBWindowController;
import com.st.edition.EditionWindow;
import com.st.registers.SvdWindow;
import com.st.updaterManager.Utility;

import java.awt.SplashScreen;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.SystemUtils;

public class Main extends Application {
    private FXMLLoader usageStatisticsLoader;
    private Parent usageStatistics;

    private void openUsageStatisticsWindow(Stage mainStage) throws Exception {
        this.usageStatisticsLoader = new FXMLLoader(this.getClass().getResource("/fxml/UsageStatisticsWindow.fxml"));
        Image settingsImage = new Image(this.getClass().getResourceAsStream("/images/Icon24.png"));

        try {
            this.usageStatistics = this.usageStatisticsLoader.load();

            UsageStatisticsWindowController UsageStatisticsController = this.usageStatisticsLoader.getController();

            if (SystemUtils.IS_OS_MAC) {
                String sPropertyListFile = SystemUtils.USER_HOME + "/Library/Preferences/" + "com.st.library.plist";
                File tempFile = new File(sPropertyListFile);
                if (!tempFile.exists()) {
                    try {
                        AnalyticsManager.createPropertylistFile();
                        AnalyticsManager.initAnalytics();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            String sNotAskAgain = UsageStatisticsController.notAskAgainStatus();

            Stage stage = new Stage();
            stage.setTitle("Usage statistics");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setAlwaysOnTop(true);
            stage.setScene(new Scene(this.usageStatistics));
            stage.setResizable(false);
            stage.getIcons().add(settingsImage);

            if (sNotAskAgain != null && (sNotAskAgain.compareToIgnoreCase("remindme") == 0 || sNotAskAgain.isEmpty())) {

                if (SystemUtils.IS_OS_MAC) {
                    if (!AnalyticsManager.isAnalyticsEnabled()) {
                        AnalyticsManager.initAnalytics();
                    }
                }
                stage.show();

                stage.getScene().getWindow().setOnHiding(event -> {
                    try {
                        openCubeProgrammmerWindow(mainStage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } else {
                openCubeProgrammmerWindow(mainStage);
            }
        } catch (IOException e) {
            System.out.println("Unable to load UsageStatisticsWindow.fxml");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start(Stage stage) throws Exception {
        if (SystemUtils.IS_OS_MAC) {
            MainWindowController.services = getHostServices();
            openCubeProgrammmerWindow(stage);
        } else {
            /* First time Request */
            MainWindowController.services = getHostServices();
            String sAskAgainStatus = AnalyticsManager.askAgainStatus();

            if (!AnalyticsManager.isAnalyticsEnabledKeyExists()) {
                AnalyticsManager.setAnalyticsStatus("ENABLED");
                openUsageStatisticsWindow(stage);
                AnalyticsManager.setAskAgainStatus("true");
            } else if (AnalyticsManager.isAnalyticsEnabledKeyExists() && sAskAgainStatus.isEmpty()) {
                AnalyticsManager.setAnalyticsStatus("ENABLED");
                openUsageStatisticsWindow(stage);
                AnalyticsManager.setAskAgainStatus("true");
            } else {
                openCubeProgrammmerWindow(stage);
            }
        }
        /* end of first time Request */
    }

    public void openCubeProgrammmerWindow(Stage stage) throws Exception {
        Parent root = FXMLLoader.load(getClass().getResource("/fxml/MainWindow.fxml"));
        Scene scene = new Scene(root, 1200, 665);
        scene.getStylesheets().add(getClass().getResource("/styles/root.css").toExternalForm());
        stage.getIcons().addAll(
                new Image("/images/Icon16.png"),
                new Image("/images/Icon24.png"),
                new Image("/images/Icon32.png"),
                new Image("/images/Icon48.png"),
                new Image("/images/Icon64.png"),
                new Image("/images/Icon128.png"),
                new Image("/images/Icon256.png"));
        stage.setScene(scene);
        stage.setTitle("STM32CubeProgrammer");
        stage.setMinHeight(700);
        stage.setMinWidth(1024);

        MainWindowController.services = getHostServices();
        EditionWindow editionWindow = EditionWindow.getInstance();
        scene.onKeyPressedProperty().bind(editionWindow.tabs.getSelectionModel().getSelectedItem().getContent().onKeyPressedProperty());
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent we) {
                try {
                    if (MainWindowController.UpdaterProcess != null) {
                        MainWindowController.UpdaterProcess.exitValue();
                    }
                } catch (IllegalThreadStateException e) {
                    System.out.println("Updater tool process is still running");
                    Utility.showMsg("Exit STM32CubePRG", "\'Updater Tool\' window is open.\n" + "Please close it (or cancel current operation)\n" + "before exiting STM32CubePRG.");
                    we.consume();
                    return;
                }

                Properties prop = new Properties();
                OutputStream output = null;
                Programmer.getInstance().cancel();
                try {

                    if (SystemUtils.IS_OS_WINDOWS) {
                        new File(System.getProperty("user.home") + "/STMicroelectronics/STM32CubeProgrammer").mkdirs();
                        output = new FileOutputStream(
                                System.getProperty("user.home") + "/STMicroelectronics/STM32CubeProgrammer/config.properties");
                    } else {
                        new File(System.getProperty("user.home") + "/.STM32CubeProgrammer").mkdirs();
                        output = new FileOutputStream(System.getProperty("user.home") + "/.STM32CubeProgrammer/config.properties");
                    }

                    // set the properties value
                    prop.setProperty("interface", Integer.toString(ConfigController.lastInterface));

                    String iniAddresses = "";
                    for (int i = 0; i < EditionController.addresses.size(); i++) {
                        iniAddresses += (iniAddresses.isEmpty() ? "" : ",") + (EditionController.addresses.get(i));
                    }
                    prop.setProperty("addresses", iniAddresses);

                    String iniDownloadFile = "";
                    String iniWBDownloadFile = "";
                    for (int i = 0; i < ProgrammingWindowController.filesList.size(); i++) {
                        iniDownloadFile += (iniDownloadFile.isEmpty() ? "" : ",") + (ProgrammingWindowController.filesList.get(i));
                    }
                    prop.setProperty("downloadFileList", iniDownloadFile);
                    for (int i = 0; i < WBWindowController.filesList.size(); i++) {
                        iniWBDownloadFile += (iniWBDownloadFile.isEmpty() ? "" : ",") + (WBWindowController.filesList.get(i));
                    }
                    if (ProgrammingWindowController.filePath != null) {
                        prop.setProperty("lastDownloadFile", ProgrammingWindowController.filePath);
                    }
                    prop.setProperty("downloadFileWB", iniWBDownloadFile);
                    String iniLastWbStack = "";
                    if (WBWindowController.filesList != null) {
                        for (int i = 0; i < WBWindowController.filesList.size(); i++) {
                            iniLastWbStack += (iniLastWbStack.isEmpty() ? "" : ",") + (WBWindowController.filesList.get(i));
                        }
                        prop.setProperty("lastWbStack", iniLastWbStack);
                    }
                    if (!WBWindowController.wbStartAddressField.isEmpty()) {
                        prop.setProperty("lastWbStackLoadAddress", WBWindowController.wbStartAddressField);
                    }

                    if (MainWindowController.lastOpenFileDir != null) {
                        prop.setProperty("readFileLastPath", MainWindowController.lastOpenFileDir.getAbsolutePath());
                    }

                    if (MainWindowController.lastOpenFileDirWB != null) {
                            prop.setProperty("readFileLastPathWB", MainWindowController.lastOpenFileDirWB.getAbsolutePath());

                    }
                    String iniSFILicense = "";
                    String iniSFIFiles = "";
                    String iniRSSeFile = "";
                    for (int i = 0; i < SecurityWindowController.sfiLicenseFilesList.size(); i++) {
                        iniSFILicense += (iniSFILicense.isEmpty() ? "" : ",") + (SecurityWindowController.sfiLicenseFilesList.get(i));
                    }
                    prop.setProperty("SFILicense", iniSFILicense);
                    if (SecurityWindowController.filePathLicense != null) {
                        prop.setProperty("lastLicensePath", SecurityWindowController.filePathLicense);
                    }
                    for (int i = 0; i < SecurityWindowController.sfiFilesList.size(); i++) {
                        iniSFIFiles += (iniSFIFiles.isEmpty() ? "" : ",") + (SecurityWindowController.sfiFilesList.get(i));
                    }
                    prop.setProperty("SFIFiles", iniSFIFiles);
                    if (SecurityWindowController.filePathSFI != null) {
                        prop.setProperty("lastSFIPath", SecurityWindowController.filePathSFI);
                    }

                    for (int i = 0; i < SecurityWindowController.RSSeFilesList.size(); i++) {
                        iniRSSeFile += (iniRSSeFile.isEmpty() ? "" : ",") + (SecurityWindowController.RSSeFilesList.get(i));
                    }
                    prop.setProperty("RSSeFiles", iniRSSeFile);
                    if (SecurityWindowController.filePathRSSe != null) {
                        prop.setProperty("lastRSSePath", SecurityWindowController.filePathRSSe);
                    }


                    String iniSSPLicense = "";
                    String iniSSPFiles = "";
                    String iniTFAFile = "";
                    for (int i = 0; i < SecurityWindowController.sspLicenseFilesList.size(); i++) {
                        iniSSPLicense += (iniSSPLicense.isEmpty() ? "" : ",") + (SecurityWindowController.sspLicenseFilesList.get(i));
                    }
                    prop.setProperty("SSPLicense", iniSSPLicense);
                    if (SecurityWindowController.sspFilePathLicense != null) {
                        prop.setProperty("sspLastLicensePath", SecurityWindowController.sspFilePathLicense);
                    }
                    for (int i = 0; i < SecurityWindowController.sspFilesList.size(); i++) {
                        iniSSPFiles += (iniSSPFiles.isEmpty() ? "" : ",") + (SecurityWindowController.sspFilesList.get(i));
                    }
                    prop.setProperty("SSPFiles", iniSSPFiles);
                    if (SecurityWindowController.filePathSSP != null) {
                        prop.setProperty("lastSSPPath", SecurityWindowController.filePathSSP);
                    }
                    for (int i = 0; i < SecurityWindowController.tfaFilesList.size(); i++) {
                        iniTFAFile += (iniTFAFile.isEmpty() ? "" : ",") + (SecurityWindowController.tfaFilesList.get(i));
                    }
                    prop.setProperty("TFAFiles", iniTFAFile);
                    if (SecurityWindowController.filePathTFA != null) {
                        prop.setProperty("lastTFAPath", SecurityWindowController.filePathTFA);
                    }


                    if (MainWindowController.lastBinOpenFileDir != null) {
                        prop.setProperty("readBinDirLastPath", MainWindowController.lastBinOpenFileDir.toString());
                    }
                    if (MainWindowController.lastFile != null) {
                        prop.setProperty("readLastOpenFile", MainWindowController.lastFile);
                    }
                    if (!ProgrammingWindowController.AddressField.isEmpty()) {
                        prop.setProperty("lastAddress", ProgrammingWindowController.AddressField);
                    }
                    if (ConfigController.lastCOM != null) {
                        prop.setProperty("lastCOM", ConfigController.lastCOM);
                    }
                    String sExtLoaders = "";
                    for (int iIdx = 0; iIdx < ExternalWindowController.selectedExtLoaders.size(); iIdx++) {
                        sExtLoaders += (sExtLoaders.isEmpty() ? "" : ",") + (ExternalWindowController.selectedExtLoaders.get(iIdx));
                    }
                    prop.setProperty("SelectedExtLoaders", sExtLoaders);
                    if (MainWindowController.lastDir != null) {
                        prop.setProperty("logLastPath", MainWindowController.lastDir.getAbsolutePath());
                    }
                    prop.setProperty("connectionMode", Integer.toString(ConfigController.cMode));
                    prop.setProperty("resetMode", Integer.toString(ConfigController.rMode));
                    prop.setProperty("speed", Integer.toString(ConfigController.speedFlashing));
                    prop.setProperty("accessPort", Integer.toString(ConfigController.accPort));
                    prop.setProperty("baudrate", Integer.toString(ConfigController.bRate));

                    prop.setProperty("verify", Boolean.toString(ProgrammingWindowController.verifyCheck));
                    prop.setProperty("skip", Boolean.toString(ProgrammingWindowController.skipCheck));

                    prop.setProperty("reset", Boolean.toString(ProgrammingWindowController.resetCheck));

                    prop.setProperty("fullChipErase", Boolean.toString(ProgrammingWindowController.fullChipEraseCheck));

                    prop.setProperty("downloadOptions", Boolean.toString(ProgrammingWindowController.programmingOptionEnableCheck));

                    prop.setProperty("obEnable", Boolean.toString(ProgrammingWindowController.obEnableCheck));
                    if (ProgrammingWindowController.obCommand != null) {
                        prop.setProperty("obCommands", ProgrammingWindowController.obCommand);
                    }
                    prop.setProperty("ConfigSize", MainWindowController.configSize);
                    prop.setProperty("LogSize", MainWindowController.logSize);

                    if(MainWindowController.isExternalWindowCreated){
                        if (ExternalWindowController.filterSearch != null) {
                            prop.setProperty("LoadersFilter", ExternalWindowController.filterSearch);
                        }
                    }

                    prop.setProperty("lastDeviceId", String.valueOf(SvdWindow.lastDeviceId));
                    prop.setProperty("lastSvdDevice", SvdWindow.lastSvdDevice);
                    prop.setProperty("lastSvdPeriph", String.valueOf(SvdWindow.lastSelectedPeriph));

                    // SWV
                    prop.setProperty("SWVFreq", Double.toString(SWVWindowController.systemClock));
                    if (!SWVWindowController.portValue.equals("")) {
                        prop.setProperty("SWVPort", SWVWindowController.portValue);
                    }
                    prop.setProperty("SWVActivateColor", Boolean.toString(SWVWindowController.activateColors));
                    if (SWVWindowController.lastDir != null) {
                        prop.setProperty("lastSWVDir", SWVWindowController.lastDir.getAbsolutePath());
                    }
                    if (!SWVWindowController.filePath.equals("default")) {
                        prop.setProperty("lastSWVLogPath", SWVWindowController.filePath);
                    }

                    // OTP
                    if (!OtpWindowController.lastOtpDownloadPath.equals("")) {
                        prop.setProperty("lastOtpDownloadPath", OtpWindowController.lastOtpDownloadPath);
                    }

                    if (!OtpWindowController.lastOtpDownloadStartID.equals("")) {
                        prop.setProperty("lastOtpDownloadStartID", OtpWindowController.lastOtpDownloadStartID);
                    }
                    if (!OtpWindowController.lastOtpLockChecked.equals("")) {
                        prop.setProperty("lastOtpLockCheck", OtpWindowController.lastOtpLockChecked);
                    }

                    // save properties to the config file in the user's home folder
                    prop.store(output, null);

                } catch (IOException io) {
                    System.out.println("Unable to save properties file");
                    io.printStackTrace();
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
                if (SystemUtils.IS_OS_MAC) {
                    try {
                        Main.super.stop();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    Runtime.getRuntime().halt(0);
                    Runtime.getRuntime().exit(0);
                    System.exit(0);
                }

                String sOsArch = Utility.getOsArch();

                // Send the Analytics
                if (Utility.getProgrammerVersion(Utility.cubePrgPath()).contains("-RC") || !(Utility.getProgrammerVersion(Utility.cubePrgPath()).contains("-"))) {
                    AnalyticsManager.sendGuiRequest("tool version", Utility.getProgrammerVersion(Utility.cubePrgPath()),false);
                } else {
                    AnalyticsManager.sendGuiRequest("tool version", Utility.getProgrammerVersion(Utility.cubePrgPath()).split("-")[0],false);
                    AnalyticsManager.sendGuiRequest("ReleaseNumber", Utility.getProgrammerVersion(Utility.cubePrgPath()),false);
                }
                String series = Programmer.getInstance().getSeries();
                if (!series.isEmpty()) {
                    series = series.replace("\u0000", "");
                    AnalyticsManager.sendGuiRequest("series", series,false);
                }

                AnalyticsManager.sendGuiRequest("CubePRG_GI_PRGMode", "GUI",false);

                if (!Utility.getOs().isEmpty()) {
                    AnalyticsManager.sendGuiRequest("os", Utility.getOs(),false);
                }

                ExecutorService executor = Executors.newCachedThreadPool();
                Callable<Object> task = new Callable<Object>() {
                    public Object call() {

                        AnalyticsManager.sendGuiRequestNonStatic("CubePRG_GI_OSArchitecture", sOsArch, true);
                        return null;
                    }
                };

                Future<Object> future = executor.submit(task);
                try {
                    future.get(5, TimeUnit.SECONDS);
                } catch (TimeoutException ex) {
                    System.out.println("Connection Timeout => Exit");
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                } finally {
                    future.cancel(true);
                }
                AnalyticsManager.setAskAgainStatus("true");

                try {
                    Main.super.stop();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                Runtime.getRuntime().halt(0);
                Runtime.getRuntime().exit(0);
                System.exit(0);
            }
        });
        stage.show();
        if (SystemUtils.IS_OS_WINDOWS) {
            SplashScreen splash = SplashScreen.getSplashScreen();
            if (splash != null) {
                splash.close();
            }
        }
    }

    public static void main(String[] args) {
        launch(args);
    }
}
