package com.st.mtt.bletooljavafxui;

import com.st.mtt.bletoolgenericui.Controller;
import com.st.mtt.bletoolgenericui.ModelAbstract;
import com.st.mtt.mttutils.MttExceptionHandler;

import java.awt.SplashScreen;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

public class RfStage extends Application {

    // first java version that is no longer supported
    static final JavaVersion MAX_VERSION = new JavaVersion("9.0.0_1");

    // key to address system properties
    public static final String CONFIGURATION_PATH = "configurationPath";
    public static final String LOGS_PATH = "logsPath";
    public static final String DATA_PATH = "BackupPath";

    public static final String VERSION_FILE_NAME = "STM32CubeMonitor-RF-version.txt";
    public static final String APPLICATION_NAME = "STM32CubeMonitor-RF";
    public static final String OS_MAC_LIBRARY = "Library";
    public static final String OS_MAC_PREFERENCES = "Preferences";

    public static final String DIRECTORY_LOGS = "Logs";
    public static final String DIRECTORY_CONFIGURATION_LOGS = "LogsConfiguration";
    public static final String DIRECTORY_USER_DATA = "Data";
    public static final String LOG4J2_FILE_NAME = "log4j2.xml";

    public static final String USER_HOME = "user.home";
    public static final String TMP_DIR = "java.io.tmpdir";

    public static final String VERSION_HEADER = "STM32CubeMonitor-RF version file";
    //Logger
    private Logger logger = LogManager.getLogger(RfStage.class.getName());

    // number of pixel for open stage positioning
    private static final int STEP = 50;
    private static int posx = 100;
    private static int posy = 0;
    /**
     * Number of open stages across the application. onClose exits the process when it reaches 0 or
     * less.
     */
    private static int opennedStage = 0;

    /**
     * One model and controller shared by every stage of the application.
     */
    public static final ModelFx model = new ModelFx();
    public static final Controller controller = new Controller();
    private Stage primaryStage;

    @Override
    public void start(Stage primaryStage) {

        try {

            // Must run first: it sets the path system properties and points log4j at its
            // configuration before anything below logs or reads those paths.
            initializePathsAndLog();
            // Critical Messages - this level is intended to define messages which represent critical events.
            Level criticalAppliLevel = Level.forName("APPLI", 50);
            // Newlines separate this run from the previous one in an appended log file.
            logger.log(criticalAppliLevel, "New application starts : \n\n\n\n\n\n");
            logger.log(criticalAppliLevel, "*****************************************************");
            logger.log(criticalAppliLevel, "*** STM32CubeMonitor-RF Starting");
            logger.log(criticalAppliLevel, "*****************************************************");

            Date verdictDate = new Date();
            final DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");

            logger.log(criticalAppliLevel, "Date : " + dateFormat.format(verdictDate));

            // Installed once logging is configured, so uncaught exceptions can be logged.
            Thread.setDefaultUncaughtExceptionHandler(new MttExceptionHandler());
            Parent root;
            FXMLLoader ld;

            //get about properties
            ResourceBundle rb = ResourceBundle.getBundle("about");
            JavaVersion minVersion;

            // check min version of java
            try {
                minVersion = new JavaVersion(rb.getString("tool.javaMinVersion"));
            } catch (Exception e) {
                // Assigned only so the compiler sees minVersion as definitely assigned.
                // System.exit ends the process before it is read.
                minVersion = null;
                logger.fatal("Min JRE version information not found (tool.javaMinVersion)" + e);
                System.exit(1);
            }

            JavaVersion javaVersion = new JavaVersion(System.getProperty("java.version"));

            // check jvm version
            if (!javaVersion.isGreaterOrEqualThan(minVersion)) {
                logger.fatal("Wrong JRE version" + javaVersion.getVersion());
                Alert alert = new Alert(Alert.AlertType.ERROR);
                // The dialog is at least as tall as its text needs.
                alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                alert.setResizable(false);
                alert.setHeaderText("Java version " + javaVersion.getVersion() + " is not compatible");
                alert.setContentText("Minimum version is " + minVersion.getVersion());
                alert.showAndWait();
                Platform.exit();
            } else {
                // Java version must be lower than max version
                if (javaVersion.isGreaterOrEqualThan(MAX_VERSION)) {
                    logger.fatal("Wrong JRE version" + javaVersion.getVersion());
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    alert.setResizable(false);
                    alert.setHeaderText("Java version " + javaVersion.getVersion() + " is not compatible");
                    alert.setContentText("Version 8 must be used");
                    alert.showAndWait();
                    Platform.exit();
                } else {
                    logger.info("JRE version " + javaVersion.getVersion());
                    logger.info("JRE vendor " + System.getProperty("java.vendor"));
                    //display information in the log4j file.
                    logger.log(criticalAppliLevel, "Tool version : " + rb.getString("tool.version") + "." + rb.getString("tool.internal.version"));
                    // if a mode is saved then open the scene in with this mode
                    if (getModeSetting() != null) {
                        ld = new FXMLLoader(getClass().getResource("/fxml/Scene.fxml"));
                        root = ld.load();
                        FXMLController myFXMLController = ld.<FXMLController>getController();
                        // Initiate model
                        controller.init(model);
                        // The controller is given the model before the FXML controller receives
                        // both.
                        myFXMLController.init(model, controller, getModeSetting());
                    } // otherwise, open the scene with start page
                    else {
                        ld = new FXMLLoader(getClass().getResource("/fxml/StartPage.fxml"));
                        root = ld.load();
                    }
                    Scene scene = new Scene(root);
                    this.primaryStage = primaryStage;
                    primaryStage.setTitle(APPLICATION_NAME);
                    primaryStage.setMinHeight(681);
                    primaryStage.setMinWidth(1024);
                    primaryStage.setScene(scene);
                    // posx/posy are shared by all stages; increasePosition moves the next one 50
                    // px right and down. For example, (100,0) becomes (200,100) after two calls.
                    primaryStage.setX(posx);
                    primaryStage.setY(posy);

                    // add st icon on all pane
                    primaryStage.getIcons().add(RfUtils.getSTIcon());

                    // Counted before showing, paired with the decrement in onClose.
                    increaseStage();
                    primaryStage.show();

                    primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                        @Override
                        public void handle(WindowEvent we) {
                            onClose();
                        }
                    });
                    // binding maximizeProperty to the model
                    primaryStage.maximizedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
                        // Mirrors the window's maximized state into the shared model property.
                        ModelFx.maximizedProp.setValue(newValue);
                    });

                    // getSplashScreen returns null when the JVM was started without a splash
                    // image.
                    splashScreen = SplashScreen.getSplashScreen();
                    if (splashScreen != null) {
                        splashScreen.close();
                    }
                }
            }
        } catch (Exception ex) {
            // if exception occur during fxml loading, close application
            logger.error("Initialization of FXML controller fails with error: " + ex);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            alert.setResizable(false);
            alert.setHeaderText("Initialization failed");
            // Shows the wrapped cause when there is one, otherwise the exception itself.
            alert.setContentText(ex.getCause() != null ? ex.getCause().toString() : ex.toString());
            alert.showAndWait();
            Platform.exit();
            // The process ends with status 0 even after a failed start.
            System.exit(0);
        }
    }

    @Override
    public void stop() {
        onClose();
    }

    private void onClose() {
        // The count is lowered before the check, so closing the last stage brings it to 0 and
        // shuts the process down. It may drop below 0 because onClose is reached from both the
        // close request and stop().
        decreaseStage();
        // if a device is connected, stop the running test and close it
        if (model.isDutOpenned()) {
            // if transmiiting, stop it
            if (ModelFx.transitionPropty.getValue().equals(ModelAbstract.enumTransitions.START_TX.name())) {
                controller.stopTx(model.getComPortSelected());
            }
            // if receiving, stop it
            if (ModelFx.transitionPropty.getValue().equals(ModelAbstract.enumTransitions.START_RX.name())) {
                controller.stopReceiverTest();
            }
            // if in tone mode, stop it
            if (ModelFx.transitionPropty.getValue().equals(ModelAbstract.enumTransitions.START_TONE.name())) {
                controller.stopTone();
            }
            // if in PER test mode, stop it
            if (ModelFx.transitionPropty.getValue().equals(ModelAbstract.enumTransitions.START_PER_TEST.name())) {
                controller.stopPerTest(model.getTesterComPort());
            }
            // if in next per mode, stop it
            if (ModelFx.transitionPropty.getValue().equals(ModelAbstract.enumTransitions.NEXT_PER_CHANNEL.name())) {
                // This state runs a receive test and transmission together, so both are stopped.
                // Transmission is stopped on the tester port, not the selected port.
                controller.stopReceiverTest();
                controller.stopTx(model.getTesterComPort());
            }
            // Closed only after the running test was stopped, since the stop commands are sent
            // through the open ports.
            controller.closeComPort(model.getComPortSelected());
        }

        if (model.isTesterOpenned()) {
            controller.closeComPort(model.getTesterComPort());
        }
        if (opennedStage <= 0) {
            logger.info("stopping data treatement");
            controller.closeDataTreatment();
            // The window is hidden first so the 2 s pause before exit happens with no visible
            // window. There is none when start refused the JRE.
            if (primaryStage != null) {
                primaryStage.hide();
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                logger.warn(ex);
            }
            logger.info("system.exit");

            System.exit(0);
        }
    }

    public static void increasePosition() {
        posx += STEP;
        posy += STEP;
    }

    public static void increaseStage() {
        opennedStage++;
    }

    public static void decreaseStage() {
        opennedStage--;
    }

    /**
     * Entry point, launches the JavaFX application.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        launch(args);
    }

    /**
     * used to initialize logger but also data path location
     */
    private void initializePathsAndLog() {

        // values below are default values
        if (SystemUtils.IS_OS_MAC) {
            System.setProperty(CONFIGURATION_PATH, Paths.get(System.getProperty(USER_HOME),
                    OS_MAC_LIBRARY, OS_MAC_PREFERENCES, APPLICATION_NAME).toString());
            System.setProperty(LOGS_PATH, Paths.get(System.getProperty(USER_HOME),
                    OS_MAC_LIBRARY, APPLICATION_NAME, DIRECTORY_LOGS).toString());
            System.setProperty(DATA_PATH, Paths.get(System.getProperty(USER_HOME),
                    OS_MAC_LIBRARY, APPLICATION_NAME, DIRECTORY_USER_DATA).toString());
        } else {
            System.setProperty(CONFIGURATION_PATH, Paths.get(System.getProperty(TMP_DIR),
                    APPLICATION_NAME, DIRECTORY_CONFIGURATION_LOGS).toString());
            System.setProperty(LOGS_PATH, Paths.get(System.getProperty(TMP_DIR),
                    APPLICATION_NAME, DIRECTORY_LOGS).toString());
            System.setProperty(DATA_PATH, Paths.get(System.getProperty(TMP_DIR),
                    APPLICATION_NAME, DIRECTORY_USER_DATA).toString());
        }

        // create backup path if it does not exist
        Path backupPath = Paths.get(System.getProperty(DATA_PATH));
        // Created before checkFilesVersion writes the version file into it. The result of mkdirs
        // is not checked.
        new File(backupPath.toString()).mkdirs();

        // check if current version is the old one
        checkFilesVersion();

        // initialize Logger the first time to store information until the setting file is created
        logger = LogManager.getLogger(RfStage.class.getName());

        // check if setting file exists in configuration path
        Path configFilePath = Paths.get(System.getProperty(CONFIGURATION_PATH), LOG4J2_FILE_NAME);
        File log4j2Destination = new File(configFilePath.toString());
        // if setting file does not exists, copy it from the resources
        if (!configFilePath.toFile().exists()) {
            InputStream log4j2Source
                    = this.getClass().getClassLoader().getResourceAsStream(LOG4J2_FILE_NAME);
            try {
                // Commons IO creates missing parent folders, so the configuration folder need not
                // exist yet.
                FileUtils.copyInputStreamToFile(log4j2Source, log4j2Destination);
            } catch (IOException ex) {
                logger.fatal(ex);
            }
        }
        // use the new log4j2 setting file
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // The path properties set above are already in place when log4j reloads from this file.
        context.setConfigLocation(log4j2Destination.toURI());
    }

    /**
     * Used to write and check the version file
     */
    private void checkFilesVersion() {

        // get the current version 
        ResourceBundle rb = ResourceBundle.getBundle("about");
        String internalVersion = rb.getString("tool.version") + "." + rb.getString("tool.internal.version");

        // check if version file exists
        Path versionFilePath = Paths.get(System.getProperty(DATA_PATH), VERSION_FILE_NAME);

        if (versionFilePath.toFile().exists()) {
            // read the version
            String version = readVersionFile();
            // is this current version ?
            if (!internalVersion.equalsIgnoreCase(version)) {
                // delete all data and configuration files
                try {
                    logger.warn("Incorrect version, clear all files in Data folder");
                    FileUtils.cleanDirectory(new File(System.getProperty(DATA_PATH)));
                    FileUtils.cleanDirectory(new File(System.getProperty(CONFIGURATION_PATH)));
                } catch (IOException ex) {
                    logger.error(ex);
                }
                // write the version
                writeVersionFile(internalVersion);
            }

        } else {
            logger.warn("Version file not found (first run), file is created");
            // write the version
            writeVersionFile(internalVersion);
        }
    }

    /**
     * used to write version into the file in User Data folder
     *
     * @param version to write in the file
     * @return true if success to write version in file, false otherwise
     */
    private boolean writeVersionFile(String version) {

        boolean status = false;
        BufferedWriter writer = null;
        try {
            File versionFile = new File(System.getProperty(DATA_PATH), VERSION_FILE_NAME);
            writer = new BufferedWriter(new FileWriter(versionFile));
            // File format is the header line, then the version with no trailing newline.
            // readVersionFile reads exactly these two lines.
            writer.write(VERSION_HEADER + "\n");
            writer.write(version);
            status = true;
        } catch (FileNotFoundException ex) {
            logger.warn("File not found error", ex);
        } catch (IOException ex) {
            logger.warn("File IO error", ex);
        } finally {

            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ex) {
                logger.error(ex);
            }
        }
        return status;
    }

    /**
     * used to get version from the file in User Data folder
     *
     * @return version read in the file, empty string if the file or its header is not valid
     */
    private String readVersionFile() {

        String version = "";
        BufferedReader reader = null;
        try {
            File versionFile = new File(System.getProperty(DATA_PATH), VERSION_FILE_NAME);
            reader = new BufferedReader(new FileReader(versionFile));
            // check the header
            String header = reader.readLine();
            // Any other first line leaves the result empty, which makes the caller treat the files
            // as stale.
            if (VERSION_HEADER.equals(header)) {
                // if OK, read the version
                version = reader.readLine();
            }

        } catch (FileNotFoundException ex) {
            logger.warn("File not found error", ex);
        } catch (IOException ex) {
            logger.warn("File IO error", ex);
        } finally {

            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                logger.error(ex);
            }
        }
        return version;
    }

    /**
     * used to get mode setting from preferences
     *
     * @return ToolMode if found, otherwise null
     */
    private ModelAbstract.ToolMode getModeSetting() {
        // get the mode setting (if it was saved)
        Preferences prefs = Preferences.userNodeForPackage(RfStage.class);
        // Stored codes are "1", "2" and "3". Any other value, including the "0" written for BLE,
        // gives BLE. No stored value gives null, meaning the start page.
        String mode = prefs.get("Mode", null);
        if (mode != null) {
            switch (mode) {
                case "1":
                    return ModelAbstract.ToolMode.IEEE_802_15_4;
                case "2":
                    return ModelAbstract.ToolMode.OPEN_THREAD;
                case "3":
                    return ModelAbstract.ToolMode.LORA;
                default:
                    return ModelAbstract.ToolMode.BLE;
            }
        }
        return null;
    }

    /**
     * used to set the Mode setting into the preferences
     *
     * @param mode mode to save, null removes the saved mode
     */
    public static void setModeSetting(ModelAbstract.ToolMode mode) {
        Preferences prefs = Preferences.userNodeForPackage(RfStage.class);
        if (mode != null) {
            String val;
            switch (mode) {
                case IEEE_802_15_4:
                    val = "1";
                    break;
                case OPEN_THREAD:
                    val = "2";
                    break;
                case LORA:
                    val = "3";
                    break;
                default:
                    // BLE and any other mode are stored as "0". These codes must stay in step with
                    // getModeSetting.
                    val = "0";
                    break;
            }
            prefs.put("Mode", val);
        } else {
            // With the key removed, the next start opens the start page.
            prefs.remove("Mode");
        }
    }

    private SplashScreen splashScreen;
}
