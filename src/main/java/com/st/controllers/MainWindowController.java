/*
 * Runs the main window: it routes the native programmer's log, progress and progress-reset
 * callbacks into the styled log area and progress bar, restores saved preferences into static
 * fields of the other controllers at startup, and swaps feature panes into the left slot of
 * splitPane when side-menu buttons are pressed. Each show handler resets the static is...WinOpen
 * flags, sets its own flag, may connect through the ConfigController first, and then calls a
 * display method. That method loads the pane's FXML, links the controllers to each other, puts the
 * pane at item 0 of splitPane and re-highlights the menu. Mass erase, blank check and live memory
 * refresh run on daemon threads and return to the JavaFX thread through Platform.runLater or
 * Task.succeeded. Updater support starts a copy thread at startup and later launches the copied
 * tool as an external process.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.edition.EditionWindow;
import com.st.ob.OptionBytesWindow;
import com.st.registers.SvdAdapter;
import com.st.registers.SvdWindow;
import com.st.updaterManager.CopyUpdaterThread;
import com.st.updaterManager.FileManager;
import com.st.updaterManager.UpdateManager;
import com.st.updaterManager.Utility;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Desktop;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.animation.RotateTransition;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.apache.commons.lang3.SystemUtils;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.InlineCssTextArea;

public class MainWindowController implements Initializable {

    @FXML
    public Hyperlink LgHypLink, FbHypLink, YtHypLink, TwHypLink, CmHypLink, UpdHypLink;

    /**
     * Built in code by createMenuButtons rather than injected; each one is added to or removed
     * from SubMenu together with its button by the visibility methods.
     */
    private Separator wbSeparator, sigfoxSeparator, svdSeparator;
    @FXML
    private Separator eraseSeparator, helpSeparator, elSeparator, calculatorSeparator, swvSeparator, otpSeparator,
            progSeparator, securitySeparator, obSeparator;
    @FXML
    private Button hamburger;
    @FXML
    private Canvas color;
    @FXML
    private Label connectionState, windowName;
    @FXML
    public StackPane stackPane;
    @FXML
    public SplitPane splitPane,configSplitPane;
    @FXML
    public VBox sideMenu;
    @FXML
    private CheckMenuItem betaServices;
    @FXML
    private RadioButton verbo1, verbo2, verbo3;
    @FXML
    public HBox mainPane;
    @FXML
    public ProgressBar progressBar;
    @FXML
    public Label percent;
    @FXML
    private VBox newMenu, SubMenu;
    @FXML
    public Button memEdit, prog, ob, core;

    /**
     * Built by createMenuButtons, not by FXML; it only enters SubMenu when activateWB,
     * setWbVisibility or activateOtpMPU(false) adds it.
     */
    public Button wb;

    @FXML
    public Button swv, otp, el, faultAnalyzer, cal, security;

    @FXML
    MenuItem PreferencesItem;

    /**
     * Both are built by createMenuButtons and reach SubMenu only through setSigfoxVisibility,
     * setSvdVisibility or activateOtpMPU.
     */
    public Button sigfox, svd;

    /**
     * Worker thread of the live memory refresh started by liveUpdate; it is static so the same
     * thread can be found and stopped when the box is unchecked.
     */
    public static Thread readMemoryThread = null;
    @FXML
    private CheckBox live;
    public static boolean liveCheck=false;

    @FXML
    public Button massErase;

    @FXML
    private MenuButton help;
    @FXML
    private Button cancel;

    @FXML
    private Hyperlink STHypLink;

    @FXML
    public MenuItem settingsItem;
  
    @FXML
    public MenuItem updatesItem;
   
    /**
     * 2D context of the color canvas, which serves as the connection LED: each state change fills
     * a 19 by 19 circle over the previous one.
     */
    private GraphicsContext graph;
    private Parent config, program;
    public Parent Core, fault, calculator, WB, SWV, OTP, SigFOX;
    private Parent extern, settings, updaterCheck, userPreference, secure, fillMemParent;
    /**
     * Background thread created and started in initialize only when the updater is enabled in the
     * ini file; otherwise it stays null and settings windows receive null.
     */
    public CopyUpdaterThread copyThread = null;
    /**
     * Chooses the path of startUpdaterWindow: false opens the check window, true launches the
     * updater tool directly. Nothing in this class sets it to true.
     */
    public boolean updaterUpdateChecked = false;
    private Stage fillMemStage;
    /**
     * Groups the three verbosity radio buttons so only one level is selected; the log callback and
     * addLogMessage read which one it is.
     */
    private ToggleGroup togo;
    private FXMLLoader configLoader, programmingWindowLoader, MCUCoreWindowLoader, FaultAnalyzerWindowLoader,
            CalculatorWindowLoader, WBWindowLoader, SWVWindowLoader, OTPWindowLoader, externalWindowLoader,
            settingsWindowLoader, securityWindowLoader, sigfoxWindowLoader, fillMemoryLoader, updaterWindowLoader, userPrefsLoader;

    /**
     * Controller of Config.fxml, obtained in initialize. Nearly every handler here dereferences it
     * without a null check, so they rely on initialize having loaded that FXML.
     */
    private ConfigController configLayout;
    private ProgrammingWindowController progController;
    public MCUCoreWindowController MCUCoreController;
    public FaultAnalyzerWindowController FaultAnalyzerController;
    public CalculatorWindowController CalculatorController;
    public WBWindowController WBController;
    public SWVWindowController SWVController;
    public OtpWindowController OTPController;
    private ExternalWindowController externController;
    private SecurityWindowController securityController;
    private SigFoxWindowController sigfoxController;
    private SettingsWindowController settingsWdController;
    private UpdaterCheckWindowController UpdaterCheckWndController;

    private Programmer programmer;
    public EditionWindow editWindow;
    public IProgrammer.debugConnectParameters dbg = new IProgrammer.debugConnectParameters();
    public OptionBytesWindow optionBytes = null;
    public SvdWindow svdWindow = null;
    /**
     * hamburgerOn records whether the side menu is expanded, so handlers can collapse it by firing
     * the button; eventFiltered makes sure the scene-wide mouse filter is added only once.
     */
    private boolean hamburgerOn = false, eventFiltered = false;

    /**
     * One flag per feature pane, read by highlightCurrentButton in a fixed priority order. Show
     * handlers reset all of them and set only their own, except isAddServicesSelect, which mirrors
     * the beta services check item and widens setWbVisibility.
     */
    public static boolean isMcuCoreWinOpen = false, isFaultAnalyzeWinOpen = false, isCalWinOpen = false,
            isWBWinOpen = false, isSigFoxWinOpen = false, isOBWinOpen = false, isSWVWinOpen = false,
            isOTPWinOpen = false, isSvdWinOpen = false, isProgWinOpen = false, isElWinOpen = false,
            isSecurityWinOpen = false, isAddServicesSelect = false ;

    /**
     * Result of the last MassErase call; written on the erase worker thread and read in
     * Task.succeeded on the JavaFX thread, where 0 triggers a memory re-read and anything else the
     * failure styling.
     */
    int eraseStatus = 0;

    /**
     * Incremented on the JavaFX thread for each line appended to the log area.
     */
    private int msgCounter = 0;
    private String sSelectedFile;
    /**
     * Last directories and entries restored from config.properties in initialize; other
     * controllers read and update them through these static fields.
     */
    public static File lastOpenFileDirWB = null;
    public static File lastDir = null, lastOpenFileDir = null, lastBinOpenFileDir = null;
    public static String lastFile = null, lastWbStack=null, lastWbStackLoadAddress=null,lastAddress=null;

    public static File lastOpenFileSFIlicense = null, lastOpenFileSFI = null, lastOpenFileRSSe = null, lastOpenFileTFA=null;
    public static ArrayList<String> filesList = new ArrayList<String>();
    public static File lastOpenFileSSPlicense = null, lastOpenFileSSP = null;
    /**
     * Divider positions stored as strings; initialize seeds them from the properties (defaults
     * "0.83" and "0.65") and divider listeners keep them current.
     */
    public static String logSize, configSize;

    /**
     * The loaded config.properties; it stays available after initialize, which reads ConfigSize
     * and LogSize from it after the try block.
     */
    public Properties prop;

    public double normalMainWindowSize = 1160;

    static final int MAXfirstGlicherepeat = 100;
    public static int firstGlicherepeat = MAXfirstGlicherepeat;
    /**
     * Must be assigned before any link is clicked on systems other than Linux and macOS, because
     * those handlers call services.showDocument directly.
     */
    public static HostServices services;
    @FXML
    private HBox hboxWeb;

    /**
     * Plain-text copy of everything appended to the log, without styling or the two-space indent;
     * saveLog writes this string and clearLog empties it.
     */
    private String logMsg = "";
    @FXML
    public InlineCssTextArea flow;
    @FXML
    public VirtualizedScrollPane sp;

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

    /**
     * Created on the first openUpdaterCheckWindow call and reused, so later calls re-show the same
     * window and scene.
     */
    Stage updaterStage = null;
    /**
     * Menu index passed to the last openUpdaterCheckWindow call, exposed through
     * getMenuUpdaterIdx; it stays -1 until that window is first opened.
     */
    int iMenuUpdaterIdx = -1;

    /**
     * Set once the external loaders pane has been shown at least once; it is never reset here.
     */
    public static boolean isExternalWindowCreated = false;
    private boolean bConnectStatus = false;

    public static Thread blankCheckThread = null;
    /**
     * Shared change-notification source created on the first createUpdaterCheckWindow call; each
     * such call registers that call's updater check controller as a listener on it.
     */
    public static PropertyChangeSupport progressBarDialogSignal = null;

    /**
     * Handle of the last updater process started by launchUpdaterTool; its exit state decides
     * whether a new process may be started.
     */
    public static Process UpdaterProcess = null;

    /**
     * Loads the updater check FXML and gives its controller a back-reference to this window. If
     * loading fails, updaterCheck is not assigned, so a later openUpdaterCheckWindow only logs and
     * returns.
     */
    public void createUpdaterCheckWindow() {
        updaterWindowLoader = new FXMLLoader(getClass().getResource("/fxml/UpdaterCheckWindow.fxml"));
        try {
            updaterCheck = updaterWindowLoader.load();
            UpdaterCheckWndController = updaterWindowLoader.getController();
            UpdaterCheckWndController.setMainController(this);

        } catch (IOException e) {
            System.out.println("Unable to load UpdaterCheckWindow.fxml");
        }
        // Created with this controller as the event source; because the field is static, every
        // call after the first reuses the same object and adds one more listener.
        if (progressBarDialogSignal == null)
            progressBarDialogSignal = new PropertyChangeSupport(this);
        // PropertyChangeSupport takes no action for a null listener, so a failed FXML load that
        // left the controller null adds nothing here.
        if (progressBarDialogSignal != null)
            progressBarDialogSignal.addPropertyChangeListener(UpdaterCheckWndController);

    }

    /**
     * Shows the updater check window; createUpdaterCheckWindow must have run first to build
     * updaterCheck. The stage and its scene are made once, so repeated calls bring back the same
     * window with its current state.
     */
    private void openUpdaterCheckWindow(int iMenuIdx) {
        if (updaterCheck == null) {
            System.out.println("Unable to open Updater Check Window");
            return;
        }

        // The icon is loaded on every call but used only when the stage is first built.
        Image settingsImage = new Image(getClass().getResourceAsStream("/images/Icon24.png"));

        if (updaterStage == null) {
            updaterStage = new Stage();
            updaterStage.setTitle("Updater download");
            updaterStage.setResizable(false);
            updaterStage.getIcons().add(settingsImage);
            updaterStage.setScene(new Scene(updaterCheck));
        }
        if (UpdaterCheckWndController != null) {
            // The index is stored before updateProgressBar runs, so anything reading
            // getMenuUpdaterIdx during or after that call sees the caller's index.
            iMenuUpdaterIdx = iMenuIdx;
            UpdaterCheckWndController.updateProgressBar();
        }
        updaterStage.show();
    }

    int getMenuUpdaterIdx() {
        return iMenuUpdaterIdx;
    }

    /**
     * Method use to open the updater Check Window or lauch update tool after the copy
     */
    public void startUpdaterWindow() {

        if (copyThread != null) {
            System.out.println("Start Updater => is Copy thread running : " + copyThread.isAlive());
            System.out.println("CopyThread Id => " + copyThread);
        }
        if (!updaterUpdateChecked) {
            openUpdaterCheckWindow(1);
            if (copyThread != null && copyThread.isAlive()) {
                System.out.println("Copy Thread is running please wait");
            }
        } else {
            launchUpdaterTool();

        }
    }

    /**
     * method use to launch the updater tool
     */
    public void launchUpdaterTool() {
        try {
            if (SystemUtils.IS_OS_LINUX) {
                Runtime rt = Runtime.getRuntime();
                // Running through bash -c lets the export set the library search path for the
                // updater child process alone; the tool and its libraries are expected under
                // /tmp/updater.
                String[] cmd = { "/bin/bash", "-c", "export LD_LIBRARY_PATH=/tmp/updater; /tmp/updater/STM32CubePrgUpd" };
                try {
                    if (UpdaterProcess == null || (UpdaterProcess != null && UpdaterProcess.exitValue() == 0)) {
                        UpdaterProcess = rt.exec(cmd);
                        System.out.println("Updater process start running!");
                        AnalyticsManager.sendGuiRequest("CubePRG_PF_Updater", "true", false);
                    } else{
                        System.out.println("Updater tool is already opened");
                        }

                } catch (IllegalThreadStateException e) {
                    System.out.println("Updater tool process is still running");
                }

            } else if (SystemUtils.IS_OS_MAC) {
                Runtime rt = Runtime.getRuntime();
                // Same launch as on Linux, except that macOS reads DYLD_LIBRARY_PATH for the
                // dynamic libraries.
                String[] cmd = { "/bin/bash", "-c", "export DYLD_LIBRARY_PATH=/tmp/updater; /tmp/updater/STM32CubePrgUpd" };
                try {
                    if (UpdaterProcess == null || (UpdaterProcess != null && UpdaterProcess.exitValue() == 0)) {
                        UpdaterProcess = rt.exec(cmd);
                        System.out.println("Updater process start running!");
                        AnalyticsManager.sendGuiRequest("CubePRG_PF_Updater","true",false);
                    } else{
                        System.out.println("Updater tool is already opened");
                        }
                } catch (IllegalThreadStateException e) {
                    System.out.println("Updater tool process is still running");
                }
                // Runs after the launch attempt in every case, including when the process was
                // still running or the catch was taken; pkill -f matches the pattern against full
                // command lines, not only process names.
                String[] cmdkill = {"/bin/bash","-c", "pkill -f STM32CubeProgrammer"};
                rt.exec(cmdkill);
                System.out.println("Kill old STM32CubeProgrammer!");
                
            } else {

                // On Windows the tool lives under java.io.tmpdir/updater and is started through
                // cmd.exe /C with ProcessBuilder; here an earlier exit code of 1 also allows a new
                // start.
                ProcessBuilder processBuilder = new ProcessBuilder();
                File execFile = new File(SystemUtils.getJavaIoTmpDir() + "/updater/STM32CubePrgUpd.exe");
                String[] commands = {"cmd.exe", "/C", String.valueOf(execFile)};
                processBuilder.command(commands);
                System.out.println(String.valueOf(execFile));
                try {
                    if (UpdaterProcess == null || (UpdaterProcess != null && (UpdaterProcess.exitValue() == 0
                            || UpdaterProcess.exitValue() == 1))) {
                        UpdaterProcess = processBuilder.start();
                        System.out.println("Updater process start running!");
                        AnalyticsManager.sendGuiRequest("CubePRG_PF_Updater","true",false);
                    } else{
                        System.out.println("Updater tool is already opened");
                        }

                } catch (IllegalThreadStateException e) {
                    System.out.println("Updater tool process is still running");
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    /**
     * enable the bootloader features of the WB window
     */
    public void mainEnableWbForBootloader() {
        if (WBController != null) {
            WBController.enableWbForBootloader();
        }
    }

    /**
     * Open the hyperlink on Linux OS
     */
    public void openHyperLinkLinux(String urlString) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            new Thread(() -> {
                try {
                    Desktop.getDesktop().browse(new URL(urlString).toURI());
                } catch (IOException | URISyntaxException e) {
                    addLogMessage(e.getMessage());
                }
            }).start();
        }
    }

    /**
     * Every change is posted with Platform.runLater, so any thread may call this; msgCounter and
     * logMsg are then only touched on the JavaFX thread and lines keep the order in which they
     * were posted. The area line gets a two-space indent and a 9pt fill style, logMsg gets the
     * bare text, and requestFollowCaret keeps the newest line in view.
     */
    private void append_(String msg, String fillColor) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {

                String id = "id" + Integer.toString(msgCounter++);
                String newId = "id" + Integer.toString(msgCounter);
                String style = "-fx-fill:" + fillColor + "; -fx-font-size: 9pt;";
                flow.append("  " + msg + "\n", style);
                logMsg += msg + "\n";
                flow.requestFollowCaret();
            }
        });
    }

    /**
     * Empty body; calling it has no effect.
     */
    public void refreshGlitchesMonitor() {
    }

    /**
     * Builds the code-made menu buttons with 25 by 25 icons scaled without ratio preservation or
     * smoothing, a shared transparent style and a 300 px width, and attaches their handlers; it
     * does not place them in any menu. Must run before any visibility method, all of which
     * dereference these fields, which is why initialize calls it early. otp is assigned here too,
     * so the button used afterwards is this one.
     */
    private void createMenuButtons() {
        String sStyle = "-fx-background-color: transparent; -fx-border-color: transparent;-fx-text-fill: white;-fx-font-size: 15;-fx-cursor:hand;-fx-padding: 5 5;";

        Image sigfoxImage = new Image(getClass().getResourceAsStream("/images/sigfox.png"), 25, 25, false, false);
        sigfox = new Button("", new ImageView(sigfoxImage));
        sigfox.setId("sigfox");
        sigfox.setStyle(sStyle);
        sigfox.setPrefWidth(300);
        sigfoxSeparator = new Separator();
        sigfoxSeparator.getStylesheets().add("/styles/MainWindow.css");

        sigfox.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                showSigFoxWindow(e);
            }
        });

        Image wbImage = new Image(getClass().getResourceAsStream("/images/wb.png"), 25, 25, false, false);
        wb = new Button("", new ImageView(wbImage));
        wb.setId("wb");
        wb.setPrefWidth(300);
        wb.setStyle(sStyle);
        wb.setAlignment(Pos.TOP_LEFT);
        wbSeparator = new Separator();
        wbSeparator.getStylesheets().add("/styles/MainWindow.css");

        wb.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                showWBWindow(e);
            }
        });

        Image svdImage = new Image(getClass().getResourceAsStream("/images/svdBeta.png"), 25, 25, false, false);
        svd = new Button("", new ImageView(svdImage));
        svd.setId("svd");
        svd.setPrefWidth(300);
        svd.setStyle(sStyle);
        svd.setAlignment(Pos.TOP_LEFT);
        svdSeparator = new Separator();
        svdSeparator.getStylesheets().add("/styles/MainWindow.css");

        svd.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                showSvdWindow(e);
            }
        });

        Image otpImage = new Image(getClass().getResourceAsStream("/images/otp.png"), 25, 25, false, false);
        otp = new Button("", new ImageView(otpImage));
        otp.setId("otp");
        otp.setPrefWidth(300);
        otp.setStyle(sStyle);
        otp.setAlignment(Pos.TOP_LEFT);
        otpSeparator = new Separator();
        otpSeparator.getStylesheets().add("/styles/OtpWindow.css");

        otp.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                showOTPWindow(e);
            }
        });

        // security comes from FXML; only its click handler is attached here.
        security.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                showSecurityWindow(e);
            }
        });

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        AnalyticsManager.initAnalytics();
        // The two analytics requests run on a daemon thread so startup does not wait for them and
        // they cannot keep the JVM alive at exit.
        Runnable r = new Runnable() {
            public void run() {
                AnalyticsManager.sendCliRequest();
                AnalyticsManager.sendBackupRequest();
            }
        };

        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();

        createMenuButtons();

        flow.setEditable(false);

        newMenu.toFront(); // new Menu buttons

        programmer = Programmer.getInstance();
        // External loaders are looked up relative to the process working directory.
        programmer.setLoadersPath(System.getProperty("user.dir"));

        prop = new Properties();
        InputStream input = null;
        // The settings file sits in a per-user folder whose name depends on the OS. Every
        // assignment below happens only when the file opens; if it is missing, FileInputStream
        // throws FileNotFoundException, the catch logs it, and the static fields keep their own
        // initial values.
        try {
            if (SystemUtils.IS_OS_WINDOWS)
                input = new FileInputStream(
                        System.getProperty("user.home") + "/STMicroelectronics/STM32CubeProgrammer/config.properties");
            else
                input = new FileInputStream(System.getProperty("user.home") + "/.STM32CubeProgrammer/config.properties");

            prop.load(input);
            // set the properties value
            String lastInterface = prop.getProperty("interface");
            if (lastInterface != null) {
                ConfigController.lastInterface = Integer.valueOf(lastInterface);
            }
            String sExternalLoaders = prop.getProperty("SelectedExtLoaders");
            if (sExternalLoaders != null) {
                // Comma-separated lists skip empty entries; String.split also drops trailing empty
                // strings, so "a,,b," yields a and b, and an empty value yields one empty entry
                // that is skipped.
                String extLoadersList[] = sExternalLoaders.split(",");
                for (String extLoader : extLoadersList) {
                    if (!extLoader.isEmpty())
                        ExternalWindowController.selectedExtLoaders.add(extLoader);
                }
            }
            String savedFilter = prop.getProperty("LoadersFilter");
            if (savedFilter != null) {
                ExternalWindowController.filterSearch = savedFilter;
            }

            String iniAddresses = prop.getProperty("addresses");
            if (iniAddresses != null) {
                String addresses[] = iniAddresses.split(",");
                for (String address : addresses) {
                    if (!address.isEmpty())
                        EditionController.addresses.add(address);
                }
            }

            String iniDownloadFile = prop.getProperty("downloadFileList");
            if (iniDownloadFile != null) {
                String files[] = iniDownloadFile.split(",");
                for (String file : files) {
                    if (!file.isEmpty())
                        ProgrammingWindowController.filesList.add(file);
                }
            }

            // The remaining keys are read up front and each is applied below only when present, so
            // a missing key leaves its target field unchanged.
            String iniLastDownloadFile = prop.getProperty("lastDownloadFile");

            String iniReadPath = prop.getProperty("readFileLastPath");

            String iniBinReadPath = prop.getProperty("readBinDirLastPath");

            String iniLastOpenFile = prop.getProperty("readLastOpenFile");

            String iniLastCOM = prop.getProperty("lastCOM");

            String iniLastWbStack = prop.getProperty("lastWbStack");
            
            String iniLastLicensePath = prop.getProperty("lastLicensePath");

            String iniSFILicense = prop.getProperty("SFILicense");

            String iniLastSFIPath = prop.getProperty("lastSFIPath");

            String iniSFIFiles = prop.getProperty("SFIFiles");

            String iniLastRSSePath = prop.getProperty("lastRSSePath");

            String iniRSSeFile = prop.getProperty("RSSeFiles");

            String iniLastSvdDevice = prop.getProperty("lastSvdDevice");

            String iniLastSvdPeriph = prop.getProperty("lastSvdPeriph");

            String iniLastDeviceId = prop.getProperty("lastDeviceId");

            String iniSWVFreq = prop.getProperty("SWVFreq");

            String iniSWVPort = prop.getProperty("SWVPort");

            String iniSWVActivateColor = prop.getProperty("SWVActivateColor");

            String iniLastSWVDir = prop.getProperty("lastSWVDir");

            String iniLastSWVLogPath = prop.getProperty("lastSWVLogPath");

            String iniLastOtpDownloadPath = prop.getProperty("lastOtpDownloadPath");

            String iniLastOtpStartWordID = prop.getProperty("lastOtpDownloadStartID");

            String iniLastOtpLockCheck = prop.getProperty("lastOtpLockCheck");
            
            String iniLastLicensePathSSP = prop.getProperty("sspLastLicensePath");
            
            String iniSSPLicense = prop.getProperty("SSPLicense");

            String iniLastSSPPath = prop.getProperty("lastSSPPath");

            String iniSSPFiles = prop.getProperty("SSPFiles");

            String iniLastTFAPath = prop.getProperty("lastTFAPath");

            String iniTFAFile = prop.getProperty("TFAFiles");


            if (iniLastDownloadFile != null) {
                ProgrammingWindowController.filePath = prop.getProperty("lastDownloadFile");
            }

            if (iniLastWbStack != null) {
                String files[] = iniLastWbStack.split(",");
                for (String file : files) {
                    if (!file.isEmpty())
                        WBController.filesList.add(file);
                }
            }

            String iniLastWbStackLoadAddress = prop.getProperty("lastWbStackLoadAddress");
            if (iniLastWbStackLoadAddress != null) {
                WBController.wbStartAddressField=iniLastWbStackLoadAddress;
            }

            if (iniReadPath != null) {
                lastOpenFileDir = new File(iniReadPath);
            }

            String iniReadPathWB = prop.getProperty("readFileLastPathWB");
            if (iniReadPathWB != null) {
                lastOpenFileDirWB = new File(iniReadPathWB);
            }

            if (iniBinReadPath != null) {
                lastBinOpenFileDir = new File(iniBinReadPath);
            }

            if (iniLastOpenFile != null) {
                lastFile = iniLastOpenFile;
            }

            String iniLastAddress = prop.getProperty("lastAddress");
            if (iniLastAddress != null) {
                ProgrammingWindowController.AddressField=iniLastAddress;
            }

            if (iniLastCOM != null) {
                ConfigController.lastCOM = iniLastCOM;
            }

            if (iniLastWbStack != null) {
                lastWbStack = iniLastWbStack;
            }

            if (iniLastWbStackLoadAddress != null) {
                lastWbStackLoadAddress = iniLastWbStackLoadAddress;
            }

            // The security lists follow the same pattern as above: one key holds the
            // comma-separated file list, another the last path used for that kind of file.
            if (iniSFILicense != null) {
                String filesSFILicense[] = iniSFILicense.split(",");
                for (String file : filesSFILicense) {
                    if (!file.isEmpty())
                        securityController.sfiLicenseFilesList.add(file);
                }
            }

            if (iniLastLicensePath != null) {
                securityController.filePathLicense = prop.getProperty("lastLicensePath");
            }

            if (iniSFIFiles != null) {
                String filesSFI[] = iniSFIFiles.split(",");
                for (String file : filesSFI) {
                    if (!file.isEmpty())
                        securityController.sfiFilesList.add(file);
                }
            }

            if (iniLastSFIPath != null) {
                securityController.filePathSFI = prop.getProperty("lastSFIPath");
            }

            if (iniRSSeFile != null) {
                String filesRSSe[] = iniRSSeFile.split(",");
                for (String file : filesRSSe) {
                    if (!file.isEmpty())
                        securityController.RSSeFilesList.add(file);
                }
            }

            if (iniLastRSSePath != null) {
                securityController.filePathRSSe = prop.getProperty("lastRSSePath");
            }
             if (iniSSPLicense != null) {
                String filesSSPLicense[] = iniSSPLicense.split(",");
                for (String file : filesSSPLicense) {
                    if (!file.isEmpty())
                        securityController.sspLicenseFilesList.add(file);
                }
            }

            if (iniLastLicensePathSSP != null) {
                securityController.sspFilePathLicense = prop.getProperty("sspLastLicensePath");
            }

            if (iniSSPFiles != null) {
                String filesSSP[] = iniSSPFiles.split(",");
                for (String file : filesSSP) {
                    if (!file.isEmpty())
                        securityController.sspFilesList.add(file);
                }
            }

            if (iniLastSSPPath != null) {
                securityController.filePathSSP = prop.getProperty("lastSSPPath");
            }

            if (iniTFAFile != null) {
                String filesTFA[] = iniTFAFile.split(",");
                for (String file : filesTFA) {
                    if (!file.isEmpty())
                        securityController.tfaFilesList.add(file);
                }
            }
            if (iniLastTFAPath != null) {
                securityController.filePathTFA = prop.getProperty("lastTFAPath");
            }

            if(iniLastSvdDevice != null) {
                SvdWindow.lastSvdDevice = iniLastSvdDevice;
            }

            if(iniLastSvdPeriph != null) {
                // Both values are parsed as decimal shorts, which limits them to -32768..32767.
                SvdWindow.lastSelectedPeriph = Short.valueOf(iniLastSvdPeriph);
            }

            if (iniLastDeviceId != null) {
                SvdWindow.lastDeviceId = Short.valueOf(iniLastDeviceId);
            }

            if (iniSWVFreq != null) {
                // The saved clock is parsed as a double, and the color flag with Boolean.valueOf,
                // which gives true only for "true" in any letter case.
                SWVWindowController.systemClock = Double.valueOf(iniSWVFreq);
            }

            if (iniSWVPort != null) {
                SWVWindowController.portValue = iniSWVPort;
            }
            if (iniSWVActivateColor != null) {
                SWVWindowController.activateColors = Boolean.valueOf(iniSWVActivateColor);
            }

            if (iniLastSWVDir != null) {
                SWVWindowController.lastDir = new File(iniLastSWVDir);
            }

            if (iniLastSWVLogPath != null) {
                SWVWindowController.filePath = iniLastSWVLogPath;
            }

            if (iniLastOtpDownloadPath != null) {
                OTPController.lastOtpDownloadPath = iniLastOtpDownloadPath;
            }
            if (iniLastOtpStartWordID != null) {
                OTPController.lastOtpDownloadStartID = iniLastOtpStartWordID;
            }
            if (iniLastOtpLockCheck != null) {
                OTPController.lastOtpLockChecked = iniLastOtpLockCheck;
            }

            String iniLogPath = prop.getProperty("logLastPath");

            if (iniLogPath != null) {
                lastDir = new File(iniLogPath);
            }

            String connectionMode = prop.getProperty("connectionMode");
            // Integer.decode accepts decimal, 0x or # hex and a leading 0 for octal, so "0x1"
            // gives 1 and "010" gives 8; a missing or unparsable value leaves 0.
            int cmode = 0;
            int rmode = 0;
            if (connectionMode != null) {
                try {
                    cmode = Integer.decode(connectionMode);
                } catch (NumberFormatException e) {
                    System.out.println("No connection mode");
                }
            }

            String resetMode = prop.getProperty("resetMode");
            if (resetMode != null) {
                try {
                    rmode = Integer.decode(resetMode);
                } catch (NumberFormatException e) {
                    System.out.println("No reset mode");
                }
            }

            ConfigController.cMode = cmode;
            ConfigController.rMode = rmode;

            String accessPort = prop.getProperty("accessPort");
            int aPort = 0;
            if (accessPort != null) {
                try {
                    aPort = Integer.decode(accessPort);
                } catch (NumberFormatException e) {
                    System.out.println("No access port");
                }
            }
            ConfigController.accPort = aPort;

            // Unlike the modes above, a parse failure here writes nothing, so speedFlashing keeps
            // whatever value it already had.
            String speed = prop.getProperty("speed");
            if (speed != null) {
                try {
                    ConfigController.speedFlashing = Integer.decode(speed);
                } catch (NumberFormatException e) {
                    System.out.println("No speed");
                }
            }

            // Three outcomes: a missing key gives 115200, a parsable value gives that value, and
            // an unparsable one gives 0 because bRate was initialised to 0.
            int bRate = 0;
            String baudrate = prop.getProperty("baudrate");
            if (baudrate != null) {
                try {
                    bRate = Integer.decode(baudrate);
                } catch (NumberFormatException e) {
                    System.out.println("No baudrate");
                }
            } else {
                bRate = 115200;
            }
            ConfigController.bRate = bRate;

            // Boolean.valueOf(null) is false, so a missing key unchecks its option; obCommand
            // instead becomes null when its key is missing.
            ProgrammingWindowController.verifyCheck = Boolean.valueOf(prop.getProperty("verify"));
            ProgrammingWindowController.skipCheck = Boolean.valueOf(prop.getProperty("skip"));
            ProgrammingWindowController.resetCheck = Boolean.valueOf(prop.getProperty("reset"));
            ProgrammingWindowController.fullChipEraseCheck = Boolean.valueOf(prop.getProperty("fullChipErase"));

            ProgrammingWindowController.programmingOptionEnableCheck = Boolean.valueOf(prop.getProperty("downloadOptions"));
            ProgrammingWindowController.obEnableCheck = Boolean.valueOf(prop.getProperty("obEnable"));
            ProgrammingWindowController.obCommand = prop.getProperty("obCommands");

            prop.getProperty("nbLoadersSelected");

            prop.getProperty("loaderIndex");

        } catch (IOException ex) {
            // Reached when the file is missing or unreadable; the finally block still closes any
            // stream that was opened.
            System.out.println("No properties file found");
            ex.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        editWindow = EditionWindow.getInstance();

        // The native layer may invoke these callbacks from worker threads, so each one only posts
        // its UI work with Platform.runLater; this one resets the bar to empty.
        programmer.callbacks.initProgressBar = new IProgrammer.displayCallBacks.InitPB() {

            @Override
            public void invoke() {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(0.0);
                    }
                });
            }
        };

        // Initialization of callback for Log
        programmer.callbacks.logMessage = new IProgrammer.displayCallBacks.logM() {
            // Turns one native log message into a timestamped, colored line and, for some types, a
            // modal popup; all of it runs later on the JavaFX thread.
            @Override
            public void invoke(int msgType, WString text) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // The verbosity selection is read when the line is displayed, not when it
                        // was emitted: level 1 gives seconds precision, the others add
                        // milliseconds.
                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat sdf;
                        if (verbo1.isSelected())
                            sdf = new SimpleDateFormat("HH:mm:ss");
                        else
                            sdf = new SimpleDateFormat("HH:mm:ss:SSS");
                        String msgText = text.toString();

                        // Non-verbosity types always pass. A verbosity message passes only when
                        // its ordinal is at or below the ordinal of the level currently selected,
                        // checking each of the three radio buttons in turn.
                        if ((msgType == IProgrammer.MSGTYPE.Verbosity_1.ordinal()
                                || msgType == IProgrammer.MSGTYPE.Verbosity_2.ordinal()
                                || msgType == IProgrammer.MSGTYPE.Verbosity_3.ordinal())
                                && ((msgType <= IProgrammer.MSGTYPE.Verbosity_1.ordinal() && verbo1.isSelected())
                                        || (msgType <= IProgrammer.MSGTYPE.Verbosity_2.ordinal() && verbo2.isSelected())
                                        || (msgType <= IProgrammer.MSGTYPE.Verbosity_3.ordinal() && verbo3.isSelected()))
                                || !(msgType == IProgrammer.MSGTYPE.Verbosity_1.ordinal()
                                        || msgType == IProgrammer.MSGTYPE.Verbosity_2.ordinal()
                                        || msgType == IProgrammer.MSGTYPE.Verbosity_3.ordinal())) {
                            // Newlines are stripped so each message stays on one line, and an
                            // empty result is not logged. Error types use the same fill as the
                            // disconnected LED, green info the same fill as the connected LED,
                            // LogGuiNoDisplay is dropped from the log, and any other type is
                            // written in blue.
                            msgText = text.toString().replace("\n", "");
                            if (!msgText.isEmpty()) {
                                if (msgType == IProgrammer.MSGTYPE.Error.ordinal()
                                        || msgType == IProgrammer.MSGTYPE.ErrorNoPopup.ordinal())
                                    append_(sdf.format(cal.getTime()) + " : " + msgText, "#AE0158");

                                else if (msgType == IProgrammer.MSGTYPE.GreenInfo.ordinal()
                                        || msgType == IProgrammer.MSGTYPE.GreenInfoNoPopup.ordinal())
                                    append_(sdf.format(cal.getTime()) + " : " + msgText, "#BACB16");
                                else if (msgType == IProgrammer.MSGTYPE.Warning.ordinal()
                                        || msgType == IProgrammer.MSGTYPE.WarningNoPopup.ordinal())
                                    append_(sdf.format(cal.getTime()) + " : " + msgText, "orange");
                                else if (msgType == IProgrammer.MSGTYPE.Verbosity_3.ordinal())
                                    append_(sdf.format(cal.getTime()) + " : " + msgText, "#506987");
                                else if (msgType == IProgrammer.MSGTYPE.Verbosity_2.ordinal())
                                    append_(sdf.format(cal.getTime()) + " : " + msgText, "#1E90FF");
                                else if (msgType == IProgrammer.MSGTYPE.Title.ordinal())
                                    append_(sdf.format(cal.getTime()) + " : " + msgText, "#e20dcd");
                                else if (msgType == IProgrammer.MSGTYPE.LogGuiNoDisplay.ordinal())
                                    //do nothing
                                    ;
                                else
                                    append_(sdf.format(cal.getTime()) + " : " + msgText, "blue");
                            }
                        }

                        // Popups are decided apart from the verbosity filter: GreenInfo and
                        // Warning always open one, Error only when the operation was not canceled,
                        // and the NoPopup types never do. showAndWait holds this runnable until
                        // the user closes the dialog.
                        Alert message = null;
                        if (msgType == IProgrammer.MSGTYPE.GreenInfo.ordinal()) {
                            message = new Alert(AlertType.INFORMATION, msgText);
                            message.setHeaderText(null);
                            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                            message.showAndWait();
                        }

                        if (msgType == IProgrammer.MSGTYPE.Warning.ordinal()) {
                            message = new Alert(AlertType.WARNING, msgText);
                            message.setHeaderText(null);
                            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                            message.showAndWait();
                        }
                        if (msgType == IProgrammer.MSGTYPE.Error.ordinal() && !(programmer.isCanceled())) {
                            message = new Alert(AlertType.ERROR, msgText);
                            message.setHeaderText(null);
                            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                            message.showAndWait();
                        }
                    }

                });

            }

        };
        // Reports x out of y as a fraction for the bar and a clamped whole percentage; z is
        // ignored. Examples: x=3, y=4 gives 0.75 and "75%"; x=5, y=0 gives Infinity, which casts
        // to Integer.MAX_VALUE and clamps to "100%"; x=0, y=0 gives NaN, which casts to 0 and
        // shows "0%".
        programmer.callbacks.loadBar = new IProgrammer.displayCallBacks.loadB() {
            @Override
            public void invoke(int x, int y, int z) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {

                        progressBar.setStyle("-fx-accent: #BACB16");
                        progressBar.setProgress((double)x / (double)y);
                        double percentValue = ((double)x / (double)y);
                        percentValue *= 100.0;
                        int per = (int) percentValue;
                        if(per > 100){
                            per = 100;
                        }
                        if(per < 0){
                            per = 0;
                        }
                        percent.setText(per + "%");
                       
                    }
                });
            }
        };

        // Called after all three callback fields above are assigned.
        programmer.setDisplayCallbacks();

        // The side menu from the FXML is taken out of the stack; newMenu is the menu actually
        // used.
        stackPane.getChildren().remove(sideMenu);

        // to set the initial color
        graph = color.getGraphicsContext2D();
        // Starts in the disconnected state, drawn exactly as setConnectedLed(false) draws it.
        graph.setFill(Color.valueOf("#AE0158"));
        graph.fillOval(0, 0, 19, 19);

        // Adding the edition pane and swapping it to index 0 sets up the layout every display
        // method relies on: the feature pane at index 0 and the log at index 1.
        splitPane.getItems().add(editWindow);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);

        togo = new ToggleGroup();
        verbo1.setToggleGroup(togo);
        verbo2.setToggleGroup(togo);
        verbo3.setToggleGroup(togo);
        // fire selects level 1 as the starting verbosity.
        verbo1.fire();

        // hide the divider
        splitPane.getDividers().get(0).setPosition(1);

        // configLayout comes from this loader, and nearly everything afterwards uses it.
        configLoader = new FXMLLoader(getClass().getResource("/fxml/Config.fxml"));

        try {

            System.out.println(configLoader.getLocation());

            config = configLoader.load();
        } catch (IOException e) {
            System.out.println("Could not load Config.fxml");
            e.printStackTrace();
        }
       // The config pane sits next to the whole feature/log split inside configSplitPane.
       configSplitPane.getItems().addAll(splitPane,config);

        configLayout = configLoader.getController();
        highlightCurrentButton(memEdit);
        configLayout.setMainController(this);
        editWindow.setConfigController(configLayout);
        editWindow.setMainController(this);

        // The saved divider positions override the position set a few lines above; the defaults
        // apply when the properties lack the keys.
        configSize = prop.getProperty("ConfigSize", "0.83");

        logSize = prop.getProperty("LogSize", "0.65");

        configSplitPane.setDividerPosition(0,Double.valueOf(configSize));
        splitPane.setDividerPosition(0, Double.valueOf(logSize));

        cancel.setDisable(true);

        // These listeners keep logSize and configSize in step with every divider move.
        splitPane.getDividers().get(0).positionProperty()
                .addListener(observable -> logSize = Double.toString(splitPane.getDividerPositions()[0]));

        configSplitPane.getDividers().get(0).positionProperty().addListener(observable -> configSize = Double
                .toString(configSplitPane.getDividerPositions()[0]));

        STHypLink.setTooltip(new Tooltip("Go to ST home page"));

        // Each footer link uses HostServices on systems other than Linux and macOS and
        // openHyperLinkLinux on those two; the remaining links below follow the same rule.
        STHypLink.setOnAction((event) -> {
            if (!SystemUtils.IS_OS_LINUX && !SystemUtils.IS_OS_MAC)
                services.showDocument("www.st.com");
            else
                openHyperLinkLinux("www.st.com");
        });

        CmHypLink.setTooltip(new Tooltip("Go to ST Community Forum"));

        CmHypLink.setOnAction((event) -> {
            if (!SystemUtils.IS_OS_LINUX && !SystemUtils.IS_OS_MAC)
                services.showDocument("https://community.st.com");
            else
                openHyperLinkLinux("https://community.st.com");
        });

        TwHypLink.setTooltip(new Tooltip("Go to ST Twitter profile"));

        TwHypLink.setOnAction((event) -> {
            if (!SystemUtils.IS_OS_LINUX && !SystemUtils.IS_OS_MAC)
                services.showDocument("https://twitter.com/st_world");
            else
                openHyperLinkLinux("https://twitter.com/st_world");
        });

        YtHypLink.setTooltip(new Tooltip("Go to ST Youtube channel"));

        YtHypLink.setOnAction((event) -> {
            if (!SystemUtils.IS_OS_LINUX && !SystemUtils.IS_OS_MAC)
                services.showDocument("https://www.youtube.com/playlist?list=PLnMKNibPkDnGZb0NkLeSRkTY79bvP7vzY");
            else
                openHyperLinkLinux("https://www.youtube.com/playlist?list=PLnMKNibPkDnGZb0NkLeSRkTY79bvP7vzY");
        });

        FbHypLink.setTooltip(new Tooltip("Go to ST Facebook profile"));

        FbHypLink.setOnAction((event) -> {
            if (!SystemUtils.IS_OS_LINUX && !SystemUtils.IS_OS_MAC)
                services.showDocument("www.facebook.com/STMicroelectronics.NV");
            else
                openHyperLinkLinux("www.facebook.com/STMicroelectronics.NV");
        });

        LgHypLink.setTooltip(new Tooltip("Go to ST Product Longevity Commitment page"));
        LgHypLink.setOnAction((event) -> {
            if (!SystemUtils.IS_OS_LINUX && !SystemUtils.IS_OS_MAC)
                services.showDocument("www.st.com/content/st_com/en/support/resources/product-longevity.html");
            else
                openHyperLinkLinux("www.st.com/content/st_com/en/support/resources/product-longevity.html");
        });
        // read updater configuration from ini file
        Utility.setIniParameters();
        // config update
        String enableUpdater = FileManager.getUpdateIniParameter("Programmer", "EnableUpdater");
        // The updater only activates when the ini value is exactly "true". The one-second sleep
        // before the copy thread starts runs on the JavaFX thread inside initialize, so the
        // window's startup waits for it.
        if (enableUpdater != null && enableUpdater.equals("true")) {
            updatesItem.setVisible(true);
            settingsItem.setVisible(true);

            // copy thread
            copyThread = new CopyUpdaterThread(this, "CopyUpdater");
            System.out.println("CopyThread Id" + copyThread);

            System.out.println("### Main Before => is Copy thread running : "+ copyThread.isAlive()); 
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            copyThread.start();
            System.out.println("### Main After => is Copy thread running : "+ copyThread.isAlive());
           
        }
        // Hidden until setConnectionStatus learns of a newer version; not focus-traversable so
        // keyboard focus skips it.
        UpdHypLink.setFocusTraversable(false);
        UpdHypLink.setVisible(false);
        UpdHypLink.setTooltip(new Tooltip("Install updates"));
        UpdHypLink.setOnAction((event) -> {
            startUpdaterWindow();

        });
    }

    void setProgrammingController(ProgrammingWindowController prgCtrl) {
        this.progController = prgCtrl;
    }

    /**
     * Redraws the LED circle over the same 19 by 19 area, so the new color fully replaces the old
     * one; being a canvas update, it belongs on the JavaFX thread. When connected, the window
     * title is only printed.
     */
    void setConnectedLed(boolean isConnected) {
        if (isConnected) {

            connectionState.setText("Connected");
            graph.setFill(Color.valueOf("#BACB16"));
            graph.fillOval(0, 0, 19, 19);

            String windowTitle = windowName.getText();

            System.out.println("window name = " + windowTitle);

        } else {
            connectionState.setText("Not connected");
            graph.setFill(Color.valueOf("#AE0158"));
            graph.fillOval(0, 0, 19, 19);
        }
    }

    /**
     * When not connected the box is unchecked first, so the else branch then runs and stops any
     * live refresh. Otherwise a daemon task sleeps one second, ends once configLayout reports a
     * disconnect, and else posts editWindow.compareData to the JavaFX thread, repeating until
     * then.
     */
    @FXML
    private void liveUpdate(ActionEvent event) {
        if (!configLayout.isConnected) {

            live.setSelected(false);
        }

        if(live.isSelected()) {
        final Task<Void> LiveUp = new Task<Void>() {
            @Override
            protected Void call() {

                while (true)
                {
                    try{
                        Thread.sleep(1000);
                    }catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    if (!configLayout.isConnected)
                        break;

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            editWindow.compareData();
                        }
                    });
                }
                return null;
            }
        };

        readMemoryThread = new Thread(LiveUp, "LIVE UPDATE memory");
        readMemoryThread.setDaemon(true);
        readMemoryThread.start();
        // The edition view enters compare mode right after the worker starts.
        editWindow.compareDataOn(true);
        }

        else {
            // Unchecking stops the worker if one exists, turns compare mode off and runs one last
            // comparison.
            if(readMemoryThread != null)
                readMemoryThread.stop();
            editWindow.compareDataOn(false);
            editWindow.compareData();
        }
    }

    /**
     * Both the styled area and its plain-text copy are cleared, so a later save matches what is
     * shown.
     */
    @FXML
    private void clearLog(ActionEvent event) {
        logMsg = "";
        flow.clear();

    }

    /**
     * The dialog opens in the last log folder if it still exists; cancelling returns without
     * saving, and a successful choice remembers the chosen file's folder for next time.
     */
    @FXML
    private void saveLog(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();

        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Log files (*.log)", "*.log");
        fileChooser.getExtensionFilters().add(extFilter);
        if (lastDir != null && lastDir.exists()) {
            fileChooser.setInitialDirectory(lastDir);
        }

        File file = fileChooser.showSaveDialog(flow.getScene().getWindow());
        if (file == null)
            return;
        SaveFile(logMsg, file);
        lastDir = file.getParentFile();
    }

    /**
     * FileWriter replaces any existing file and writes in the platform default charset; a write
     * failure shows an error alert, and the writer is closed in finally either way.
     */
    private void SaveFile(String content, File file) {
        FileWriter fileWriter = null;

        try {
            fileWriter = new FileWriter(file);
            fileWriter.write(content);

        } catch (IOException ex) {
            Alert message = new Alert(AlertType.ERROR, "Could not save log file!");
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @FXML
    public void cancelProgress(ActionEvent event) {
        cancelProgress();
    }

    /**
     * Asks the native layer to cancel and logs that. When progController.isAutoMode is false,
     * cancelling also sets it back to true, restores the start button's label and color,
     * re-enables the config components and disconnects.
     */
    public void cancelProgress() {
        programmer.cancel();
        this.addLogMessage("aborting on going operation...");

        if (progController != null && progController.isAutoMode == false) {
            progController.isAutoMode = true;
            progController.startAutomaticMode.setText("Start automatic mode");
            progController.startAutomaticMode.setStyle("-fx-background-color: #3AA8DB;");
            if (configLayout != null) {
                configLayout.disableAllConfigComponents(false);
                configLayout.disconnect();
            }
        }
    }

    /**
     * Collapses the side menu first, then asks for a flash-only erase.
     */
    @FXML
    private void massErase(ActionEvent event) {
        if (hamburgerOn) {
            hamburger.fire();
        }
        massErase(false);
    }

    /**
     * The button's rotation gives the menu state: 0 expands, 90 collapses, and any other angle
     * means an animation is still running, so the click only cancels its new timer. Expanding
     * grows the width by 15 px every 10 ms on a Timer thread until it reaches 240, about 13 steps
     * from 50, and then sets the labels; collapsing clears the labels first and shrinks by 15
     * until the width is 50 or less.
     */
    @FXML
    private void showSideMenu(ActionEvent event) {

        RotateTransition rot = new RotateTransition(Duration.millis(250), hamburger);
        Timer animTimer = new Timer();

        if (hamburger.getRotate() == 0) {
            rot.setByAngle(90);
            rot.setCycleCount(1);
            rot.play();

            animTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    if (newMenu.getWidth() < 240)
                        Platform.runLater(() -> newMenu.setMaxWidth(newMenu.getWidth() + 15));
                    else {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                memEdit.setText("Memory & file editing");
                                prog.setText("Erasing & programming");
                                security.setText("Secure Programming");
                                ob.setText("Option bytes");
                                core.setText("MCU core");
                                sigfox.setText("Sigfox Credentials");
                                wb.setText("Firmware Upgrade Services");
                                swv.setText("Serial Wire Viewer");
                                otp.setText("OTP MPU");
                                svd.setText("Registers - BETA");
                                faultAnalyzer.setText("Fault Analyzer - BETA");
                                cal.setText("Calculator");
                                el.setText("External loaders");
                                massErase.setText("Full chip erase");
                                help.setText("Help");
                            }
                        });

                        // Both the task and its timer are cancelled so the Timer thread stops once
                        // the target width is reached.
                        cancel();
                        animTimer.cancel();

                    }
                }
            }, 0, 10);

            hamburgerOn = true;
        } else if (hamburger.getRotate() == 90) {
            rot.setByAngle(-90);
            rot.setCycleCount(1);
            rot.play();

            memEdit.setText(null);
            prog.setText(null);
            ob.setText(null);
            el.setText(null);
            faultAnalyzer.setText(null);
            cal.setText(null);
            core.setText(null);
            wb.setText(null);
            swv.setText(null);
            otp.setText(null);
            svd.setText(null);
            security.setText(null);
            massErase.setText(null);
            help.setText(null);
            sigfox.setText(null);

            animTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    if (newMenu.getWidth() > 50)
                        Platform.runLater(() -> newMenu.setMaxWidth(newMenu.getWidth() - 15));
                    else {

                        cancel();
                        animTimer.cancel();

                    }
                }
            }, 0, 10);

            hamburgerOn = false;
        } else {
            animTimer.cancel();
        }

        // Added once to the scene: while the menu is expanded, any mouse press right of x=245 or
        // above y=50 in scene coordinates fires the hamburger and collapses it.
        if (eventFiltered == false) {
            newMenu.getScene().addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
                public void handle(MouseEvent mouseEvent) {
                    if (hamburgerOn) {
                        if (mouseEvent.getX() > 245 || mouseEvent.getY() < 50) {
                            hamburger.fire();
                        }
                    }
                }
            });
            eventFiltered = true;
        }

    }

    /**
     * Clearing every flag makes highlightCurrentButton fall through to memEdit. The edition pane
     * goes to index 0 and the log stays at index 1.
     */
    @FXML
    public void showMemoryEditionTab(ActionEvent event) {
        if (hamburgerOn) {
            hamburger.fire();
        }

        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen =false;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen = false;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isSvdWinOpen = false;
        isCalWinOpen=false;

        this.windowName.setText("Memory & File editing");
        // The divider position is saved before the items change and set again afterwards, so the
        // log split stays where the user left it.
        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(editWindow);
        ObservableList<Node> nodes = splitPane.getItems();

        Collections.swap(nodes, 0, 1);

        splitPane.getDividers().get(0).setPosition(pos);
        highlightCurrentButton(memEdit);

    }

    /**
     * Same as showMemoryEditionTab but needs no event, for callers outside FXML.
     */
    public void goToMemoryEditionTab() {
        if (hamburgerOn) {
            hamburger.fire();
        }

        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen =false;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen = false;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isSvdWinOpen = false;
        isCalWinOpen=false;

        this.windowName.setText("Memory & File editing");
        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(editWindow);
        ObservableList<Node> nodes = splitPane.getItems();

        Collections.swap(nodes, 0, 1);

        splitPane.getDividers().get(0).setPosition(pos);
        highlightCurrentButton(memEdit);

    }

    /**
     * Loads ProgrammingWindow.fxml once and keeps it; the connection monitor is paused around the
     * first load and restarted only after the controllers are linked, so a load failure returns
     * with it still paused. The controller is taken from the kept loader and re-linked on every
     * call.
     */
    private void displayProgrammingWindow() {
        this.windowName.setText("Erasing & Programming");

        if (program == null) {
            configLayout.stopConnectionMonitor();
            programmingWindowLoader = new FXMLLoader(getClass().getResource("/fxml/ProgrammingWindow.fxml"));

            try {
                program = programmingWindowLoader.load();
            } catch (Exception e) {
                System.out.println("Unable to load ProgrammingWindow.fxml");
                return;
            }
        }
        progController = programmingWindowLoader.getController();
        progController.setMainController(this);
        progController.setConfigController(configLayout);
        progController.setEditionWindow(editWindow);

        progController.initExternalSectors(false);

        configLayout.setProgrammingController(progController);
        configLayout.startConnectionMonitor();
        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(program);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);

        highlightCurrentButton(prog);

    }

    /**
     * The sector table is refilled only for non-MPU targets when already connected and the pane
     * has been loaded before; on the first open progController may still be null.
     */
    @FXML
    private void showProgrammingWindow(ActionEvent event) {

        if (hamburgerOn) {
            hamburger.fire();
        }

        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen = false;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen = false;
        isProgWinOpen = true;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isSvdWinOpen = false;
        isCalWinOpen = false;

        if (!programmer.isMPU && progController != null && configLayout.isConnected) {
            progController.fillSectorTable();
        }

        displayProgrammingWindow();

    }

    /**
     * optionBytes is built elsewhere; while it is null this logs and returns after the title has
     * already changed.
     */
    public void displayOptionBytesWindow() {
        this.windowName.setText("Option bytes");

        if (optionBytes == null) {
            System.out.println("OB null");
            return;
        }

        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(optionBytes);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        highlightCurrentButton(ob);

    }

    /**
     * When not connected it starts a connection and defers the display to a waitForConnection
     * listener. The listener resets the flag to false and removes itself, so later connection
     * changes do not reopen the pane.
     */
    @FXML
    private void showOptionBytesWindow(ActionEvent event) {
        if (hamburgerOn) {
            hamburger.fire();
        }

        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = true;
        isElWinOpen = false;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen = false;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isSvdWinOpen = false;
        isCalWinOpen=false;
        
        if (configLayout.isConnected == false ) {
            configLayout.connect();
            ConfigController.waitForConnection.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    displayOptionBytesWindow();
                    ConfigController.waitForConnection.set(false);
                    ConfigController.waitForConnection.removeListener(this);
                }
            });
        } else {
            displayOptionBytesWindow();

        }
    }

    /**
     * Same as showOptionBytesWindow but needs no event, so other code can open the pane.
     */
    @FXML
    public void showOptionBytesWindowNoEvent() {
        if (hamburgerOn) {
            hamburger.fire();
        }

        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = true;
        isElWinOpen = false;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen = false;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isSvdWinOpen = false;
        isCalWinOpen =false;
        
        if (configLayout.isConnected == false) {
            configLayout.connect();
            ConfigController.waitForConnection.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    displayOptionBytesWindow();
                    ConfigController.waitForConnection.set(false);
                    ConfigController.waitForConnection.removeListener(this);

                }
            });
        } else {
            displayOptionBytesWindow();

        }

    }

    /**
     * Loads MCUCoreWindow.fxml once, then on each call links the core controller and configLayout
     * in both directions and restarts the connection monitor before placing the pane.
     */
    public void displayMCUCoreWindow() {
        this.windowName.setText("MCU core");
        if (Core == null) {
            configLayout.stopConnectionMonitor();
            MCUCoreWindowLoader = new FXMLLoader(getClass().getResource("/fxml/MCUCoreWindow.fxml"));

            try {
                Core = MCUCoreWindowLoader.load();
            } catch (IOException e) {
                System.out.println("Unable to load MCUCore Window");
                return;
            }
        }

        MCUCoreController = MCUCoreWindowLoader.getController();
        configLayout.setInstance(MCUCoreController);
        configLayout.setMainController(this);
        MCUCoreController.getInstance(configLayout);

        configLayout.startConnectionMonitor();

        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(Core);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        highlightCurrentButton(core);
    }

    /**
     * Shows an error and stops when neither configLayout.isStlinkTarget() nor isStlinkPort()
     * holds; the throw only routes that case into the catch. A running SWV reception is stopped
     * first. For MPU targets the flags change but no pane is shown.
     */
    @FXML
    private void showMCUCoreWindow(ActionEvent event) {

        try {
            if (!configLayout.isStlinkTarget() && !configLayout.isStlinkPort()) {
                throw new Exception();
            }
         } catch (Exception e) {
            Alert message = new Alert(AlertType.ERROR, "MCU core window requires ST-LINK connection");
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        if (hamburgerOn) {
            hamburger.fire();
        }

        isMcuCoreWinOpen = true;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen = false;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen = false;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isSvdWinOpen = false;
        isCalWinOpen = false;

        if (SWVWindowController.swvRunning) {
            SWVController.stopReception(null);
            isSWVWinOpen = false;
        }
        if (!programmer.isMPU) {
            if (!configLayout.isConnected) {
                configLayout.connect();

            }

            // connect is not awaited, so the pane may appear while still disconnected; live
            // refresh is then disabled and core registers are read only when the connection is
            // already up.
            this.displayMCUCoreWindow();

            if (MCUCoreController != null) {
                if (!configLayout.isConnected)
                    live.setDisable(true);
                MCUCoreController.disableAll(false);
                MCUCoreController.disableAllButtons(false);

                if (configLayout.isConnected) {
                    MCUCoreController.ReadCoreReg();
                }

            }
        }

    }

    /**
     * Loaded once like the other panes; the CPU manager component is added to the pane's header
     * box on every display.
     */
    public void displayFaultAnalyzerWindow() {
        this.windowName.setText("Fault Analyzer - BETA");
        if (fault == null) {
            configLayout.stopConnectionMonitor();
            FaultAnalyzerWindowLoader = new FXMLLoader(getClass().getResource("/fxml/FaultAnalyzerWindow.fxml"));

            try {
                fault = FaultAnalyzerWindowLoader.load();
            } catch (IOException e) {
                System.out.println("Unable to load Fault Analyzer Window");
                return;
            }
        }

        FaultAnalyzerController = FaultAnalyzerWindowLoader.getController();
        configLayout.setFaultAnalyzerInstance(FaultAnalyzerController);
        configLayout.setMainController(this);
       
        FaultAnalyzerController.getInstance(configLayout);
        FaultAnalyzerController.setConfigController(configLayout);

        configLayout.startConnectionMonitor();

        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(fault);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        FaultAnalyzerController.cpuComponent.addCPUManagerComponent(FaultAnalyzerController.testmHBox, Pos.TOP_RIGHT);
        highlightCurrentButton(faultAnalyzer);
    }

    /**
     * Same probe check and SWV stop as the MCU core pane. The secure box is removed first and
     * added back only when the device CPU name matches the compared string ignoring case; removing
     * first stops the same node from being added twice, which JavaFX rejects as a duplicate child.
     * With no device structure the name stays empty and the box stays out.
     */
    @FXML
    public void showFaultAnalyzerWindow(ActionEvent event) {
        try {
            if (!configLayout.isStlinkTarget() && !configLayout.isStlinkPort()) {
                throw new Exception();
            }
        } catch (Exception e) {
            Alert message = new Alert(AlertType.ERROR, "Fault Analyzer window requires ST-LINK connection");
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        if (hamburgerOn) {
            hamburger.fire();
        }
        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen = false;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen = true;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isSvdWinOpen = false;
        isCalWinOpen = false;

        if (SWVWindowController.swvRunning) {
            SWVController.stopReception(null);
            isSWVWinOpen = false;
        }
        if (!programmer.isMPU) {
            if (!configLayout.isConnected) {
                configLayout.connect();
            }
            this.displayFaultAnalyzerWindow();

            String cpu = "";
            if (configLayout != null) {
                configLayout.device= programmer.GetDeviceStructure();
                if(configLayout.device != null) {
                    cpu = Programmer.byteArrayToString(configLayout.device.cpu);
                }

                if(cpu.compareToIgnoreCase("Cortex-M33") != 0) {
                    FaultAnalyzerController.mainVbox.getChildren().remove(FaultAnalyzerController.secureHbox);
                } else {
                    FaultAnalyzerController.mainVbox.getChildren().remove(FaultAnalyzerController.secureHbox);
                    FaultAnalyzerController.mainVbox.getChildren().add(FaultAnalyzerController.secureHbox);
                }
            }
        }
    }

    /**
     * Loaded once; the calculator controller is linked and initialised again on every display.
     * This path pauses the connection monitor on the first load but does not restart it.
     */
    public void displayCalculatorWindow() {
        this.windowName.setText("Calculator");

        if (calculator == null) {
            configLayout.stopConnectionMonitor();
            CalculatorWindowLoader = new FXMLLoader(getClass().getResource("/fxml/CalculatorWindow.fxml"));

            try {
                calculator = CalculatorWindowLoader.load();
            } catch (IOException e) {
                System.out.println("Unable to load Calculator Window");
                return;
            }
        }
        CalculatorController = CalculatorWindowLoader.getController();
        CalculatorController.setConfigController(configLayout);
        CalculatorController.setMainController(this);
        CalculatorController.initializeCalculator();

        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(calculator);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        highlightCurrentButton(cal);
    }

    /**
     * Needs no connection, so no connect or probe check comes first.
     */
    @FXML
    public void showCalculatorWindow(ActionEvent event) {
        if (hamburgerOn) {
            hamburger.fire();
        }
        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen = false;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen = false;
        isProgWinOpen =false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isSvdWinOpen = false;
        isCalWinOpen =true;
        this.displayCalculatorWindow();
    }

    /**
     * After linking, the interface type chooses which WB controls stay usable; both branches
     * disable the user key.
     */
    public void displayWBWindow() {
        this.windowName.setText("Firmware Upgrade Services");

        if (WB == null) {
            configLayout.stopConnectionMonitor();
            WBWindowLoader = new FXMLLoader(getClass().getResource("/fxml/WBWindow.fxml"));

            try {
                WB = WBWindowLoader.load();
            } catch (IOException e) {
                System.out.println("Unable to load WB Window");
                return;
            }
        }
        WBController = WBWindowLoader.getController();

        WBController.setMainController(this);

        configLayout.setInstanceWB(WBController);
        configLayout.setMainController(this);
        WBController.getInstance(configLayout);

        configLayout.startConnectionMonitor();

     if(configLayout.isSTLINKInterface) {
        WBController.disableWbForStlink();
        WBController.disableUserKey();
     } else {
        WBController.NotdisableWbForStlink();
        WBController.disableUserKey();
        WBController.disableWbForBootloader();
    }

        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(WB);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        highlightCurrentButton(wb);
    }

    /**
     * Unlike the other panes, the FXML is loaded again on every call, so each display gets a fresh
     * controller; the open flag is set only if that load succeeds.
     */
    public void displaySigFoxWindow() {
        if (SigFOX != null) {
            SigFOX = null;
            configLayout.stopConnectionMonitor();
        }
        sigfoxWindowLoader = new FXMLLoader(getClass().getResource("/fxml/SigFoxWindow.fxml"));

        try {
            SigFOX = sigfoxWindowLoader.load();
            this.windowName.setText("Sigfox Credentials");
            isSigFoxWinOpen = true;
        } catch (IOException e) {
            System.out.println("Unable to load SigFox Window");
            isSigFoxWinOpen = false;
            return;
        }
        sigfoxController = sigfoxWindowLoader.getController();
        sigfoxController.setMainController(this);
        configLayout.setInstanceSigFox(sigfoxController);
        configLayout.setMainController(this);
        configLayout.startConnectionMonitor();

        sigfoxController.getInstance(configLayout);

        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(SigFOX);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = true;
        isOBWinOpen = false;
        isElWinOpen = false;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen = false;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isSvdWinOpen = false;
        isCalWinOpen =false;
        highlightCurrentButton(sigfox);
    }

    /**
     * Connects if needed but does not collapse the side menu.
     */
    @FXML
    private void showSigFoxWindow(ActionEvent event) {
        if (!configLayout.isConnected) {
            configLayout.connect();
        }
        this.displaySigFoxWindow();
    }

    /**
     * Displays the WB pane whether or not a connection was already up; for MPU targets nothing is
     * shown.
     */
    @FXML
    private void showWBWindow(ActionEvent event) {
        if (hamburgerOn) {
            hamburger.fire();
        }

        isMcuCoreWinOpen = false;
        isWBWinOpen = true;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen = false;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen = false;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isSvdWinOpen = false;
        isCalWinOpen = false;

        if (!programmer.isMPU) {
            if (!configLayout.isConnected) {
                configLayout.connect();
                this.displayWBWindow();
            }
            else{this.displayWBWindow();}
        }
    }

    /**
     * Loaded once; the SWV controller and configLayout are linked in both directions on every
     * call.
     */
    public void displaySWVWindow() {
        this.windowName.setText("Serial Wire Viewer");
        if (SWV == null) {
            configLayout.stopConnectionMonitor();
            SWVWindowLoader = new FXMLLoader(getClass().getResource("/fxml/SWVWindow.fxml"));

            try {
                SWV = SWVWindowLoader.load();
            } catch (IOException e) {
                System.out.println("Unable to load SWV Window");
                return;
            }
        }
        SWVController = SWVWindowLoader.getController();
        SWVController.setMainController(this);
        configLayout.setInstanceSWV(SWVController);
        configLayout.setMainController(this);
        SWVController.getInstance(configLayout);

        configLayout.startConnectionMonitor();

        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(SWV);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        highlightCurrentButton(swv);
    }

    /**
     * Same probe check as the MCU core pane. The pane is shown, and the flags changed, only when
     * programmer.swvIsSupported() returns 1, either at once or after waitForConnection changes;
     * otherwise nothing visible happens.
     */
    @FXML
    private void showSWVWindow(ActionEvent event) {
        try {
            if (!configLayout.isStlinkTarget() && !configLayout.isStlinkPort()) {
                throw new Exception();
            }
        } catch (Exception e) {
            Alert message = new Alert(AlertType.ERROR, "Serial Wire Viewer window requires ST-LINK connection");
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }
        if (hamburgerOn) {
            hamburger.fire();
        }

        if (!configLayout.isConnected) {
            configLayout.connect();
            ConfigController.waitForConnection.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    ConfigController.waitForConnection.set(false);
                    ConfigController.waitForConnection.removeListener(this);
                    if (programmer.swvIsSupported() == 1) {
                        displaySWVWindow();
                        isMcuCoreWinOpen = false;
                        isWBWinOpen = false;
                        isSigFoxWinOpen = false;
                        isOBWinOpen = false;
                        isElWinOpen = false;
                        isSecurityWinOpen = false;
                        isFaultAnalyzeWinOpen = false;
                        isProgWinOpen = false;
                        isSWVWinOpen = true;
                        isOTPWinOpen = false;
                        isSvdWinOpen = false;
                        isCalWinOpen = false;
                    }
                }
            });
        } else if (programmer.swvIsSupported() == 1) {
            isMcuCoreWinOpen = false;
            isWBWinOpen = false;
            isSigFoxWinOpen = false;
            isOBWinOpen = false;
            isElWinOpen = false;
            isSecurityWinOpen = false;
            isFaultAnalyzeWinOpen = false;
            isProgWinOpen = false;
            isSWVWinOpen = true;
            isOTPWinOpen = false;
            isSvdWinOpen = false;
            isCalWinOpen = false;
            displaySWVWindow();
        }

    }

    /**
     * Needs configLayout.device to be set, because the device series picks the compatible SVD
     * files; none found gives an error alert. The SvdWindow is built once from the first file list
     * and reused afterwards.
     */
    public void displaySvdWindow() {
        String svdFiles[] = SvdAdapter.getCompatibleSvdFiles(new String(configLayout.device.series));
        if(svdFiles == null || svdFiles.length == 0){
                Alert message = new Alert(AlertType.ERROR, "Register Viewer is not yet supported on this device");
                message.setHeaderText(null);
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
        }

        if(svdWindow == null) {
            svdWindow = new SvdWindow(configLayout, this, svdFiles);
            if(svdWindow == null) {
                System.out.println("SVD null");
                return;
            }
        }

        this.windowName.setText("Registers - BETA");

        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(svdWindow);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        svdWindow.cpuComponent.addCPUManagerComponent(svdWindow.hbox, Pos.TOP_RIGHT);
        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen = false;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen = false;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isSvdWinOpen = true;
        isCalWinOpen = false;
        highlightCurrentButton(svd);
    }

    /**
     * Starts connecting but displays at once without waiting for the connection.
     */
    @FXML
    private void showSvdWindow(ActionEvent event) {
        if(!configLayout.isConnected)
            configLayout.connect();

        if (hamburgerOn) {
            hamburger.fire();
        }
        displaySvdWindow();
    }

    /**
     * When the OTP pane was already the current one, it is highlighted and re-initialised with the
     * existing controller before the usual linking. The FXML is loaded once; each call links the
     * controllers, places the pane and initialises it again.
     */
    public void displayOTPWindow() {
        this.windowName.setText("OTP MPU");

        
        if(isOTPWinOpen){
            highlightCurrentButton(otp);
            OTPController.initializeWindow();
        }

        if (OTP == null) {
            configLayout.stopConnectionMonitor();
            OTPWindowLoader = new FXMLLoader(getClass().getResource("/fxml/OtpWindow.fxml"));
            try {
                OTP = OTPWindowLoader.load();
            } catch (Exception e) {
                System.out.println("Unable to load OTP MPU Window");
                return;
            }
        }

        OTPController = OTPWindowLoader.getController();

        configLayout.setInstanceOTP(OTPController);
        configLayout.setMainController(this);
        OTPController.getInstance(configLayout);
        OTPController.setConfigController(configLayout);

        OTPController.setMainController(this);

        configLayout.startConnectionMonitor();

        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(OTP);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        highlightCurrentButton(otp);
        OTPController.initializeWindow();
    }

    /**
     * Displays at once when connected, else after waitForConnection changes; the OTP flag is set
     * only after the display call.
     */
    @FXML
    private void showOTPWindow(ActionEvent event) {
        if (hamburgerOn) {
            hamburger.fire();
        }
        if (!configLayout.isConnected) {
            configLayout.connect();
            ConfigController.waitForConnection.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    ConfigController.waitForConnection.set(false);
                    ConfigController.waitForConnection.removeListener(this);
                    displayOTPWindow();
                    isMcuCoreWinOpen = false;
                    isWBWinOpen = false;
                    isSigFoxWinOpen = false;
                    isOBWinOpen = false;
                    isElWinOpen = false;
                    isSecurityWinOpen = false;
                    isFaultAnalyzeWinOpen = false;
                    isProgWinOpen = false;
                    isSWVWinOpen = false;
                    isOTPWinOpen = true;
                    isSvdWinOpen = false;
                    isCalWinOpen = false;
                }
            });
        } else {
            displayOTPWindow();
            isMcuCoreWinOpen = false;
            isWBWinOpen = false;
            isSigFoxWinOpen = false;
            isOBWinOpen = false;
            isElWinOpen = false;
            isSecurityWinOpen = false;
            isFaultAnalyzeWinOpen = false;
            isProgWinOpen = false;
            isSWVWinOpen = false;
            isOTPWinOpen = true;
            isSvdWinOpen = false;
            isCalWinOpen = false;
        }

    }

    /**
     * Values up to 1 go straight to the bar, and a negative value such as -1 is JavaFX's
     * indeterminate mode, which massErase uses while it runs. Values above 1, such as 2 after a
     * failed erase, fill the bar completely in the error color. The percent label is reset to "0%"
     * in every case.
     */
    public void setProgress(double progress) {
        if (progress <= 1) {
            progressBar.setStyle("-fx-accent: #BACB16");
            progressBar.setProgress(progress);
            percent.setText("0%");
        } else {
            progressBar.setProgress(1);
            if (programmer.isCanceled()) {
                progressBar.setStyle("-fx-accent: #AE0158");
                percent.setText("0%");
            } else {

                progressBar.setStyle("-fx-accent: #AE0158");

                percent.setText("0%");
            }
        }

    }

    /**
     * Uses the same timestamp precision rule as the native log callback, then appends in blue
     * through append_.
     */
    public void addLogMessage(String message) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf;
        if (verbo1.isSelected())
            sdf = new SimpleDateFormat("HH:mm:ss");
        else
            sdf = new SimpleDateFormat("HH:mm:ss:SSS");

        this.append_(sdf.format(cal.getTime()) + " : " + message, "blue");
    }

    /**
     * Any result other than the CANCEL button, including an empty one, goes on to erase. The erase
     * runs on a daemon thread while connection, memory reads and the connection monitor are held
     * off, and Task.succeeded puts them back on the JavaFX thread.
     */
    public void massErase(boolean isExternalLoaderConsiedered) {

        String message;
        if (isExternalLoaderConsiedered) {
            message = "Are you sure you want to erase full chip flash memory?"
                    + "\nExternal memory full erase may take few minutes";
        } else {
            message = "Are you sure you want to erase full chip flash memory?";
        }

        // Set the message text
        Alert alert = new Alert(AlertType.CONFIRMATION, message);
        alert.setHeaderText(null);
        alert.initOwner((massErase.getScene().getWindow()));
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);

        // show the dialog
        Optional<ButtonType> result = alert.showAndWait();

        // stop here if the user cancelled, otherwise erase
        if (result.isPresent() && result.get() == ButtonType.CANCEL) {
            return;
        } else {
            AnalyticsManager.sendGuiRequest("CubePRG_PF_Programming_MassErase", "true", false);
            setProgress(-1);
            configLayout.disableConnection(true);
            editWindow.disableRead(true);
            configLayout.stopConnectionMonitor();

            Task<Void> massEraseTask = new Task<Void>() {
                @Override
                protected Void call() throws Exception {

                    if (progController != null) {
                        progController.setDisableFunctionalComponents(true);
                    }

                    // An external erase without a selected loader only shows an error alert and
                    // does not write eraseStatus.
                    if (isExternalLoaderConsiedered) {
                        if (ExternalWindowController.externalLoaderPath == null) {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    Alert message = new Alert(AlertType.ERROR,
                                            "Please select external loader before performing external full chip erase");
                                    message.setHeaderText(null);
                                    message.initOwner(massErase.getScene().getWindow());
                                    message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                    message.showAndWait();
                                }
                            });
                        } else {
                            eraseStatus = programmer.MassErase(ExternalWindowController.externalLoaderPath);
                        }
                    } else {

                        // For a flash-only erase with a loader selected, the loader is removed
                        // before MassErase and set again afterwards with a fresh
                        // PointerByReference; with none selected an empty path is passed.
                        if (ExternalWindowController.externalLoaderPath != null) {

                            programmer.removeExternalLoader(ExternalWindowController.externalLoaderPath);
                            eraseStatus = programmer.MassErase(ExternalWindowController.externalLoaderPath);
                            programmer.setExternalLoaderPath(ExternalWindowController.externalLoaderPath,
                                    new PointerByReference());
                        } else {
                            eraseStatus = programmer.MassErase("");
                        }
                    }

                    if (progController != null) {
                        progController.setDisableFunctionalComponents(false);

                    }
                    return null;
                }

                @Override
                protected void succeeded() {
                    configLayout.startConnectionMonitor();
                    if (eraseStatus == 0) {
                        editWindow.readMainMemory();
                    } else {
                        setProgress(2);
                    }

                    configLayout.disableConnection(false);
                    editWindow.disableRead(false);
                }

            };
            Thread massEraseThread = new Thread(massEraseTask, "Mass erase");
            massEraseThread.setDaemon(true);
            massEraseThread.start();
        }

    }

    /**
     * Disable state and visibility change together, and the separator follows the button.
     */
    public void activateSecurity(boolean activate) {
        if (activate) {
            this.security.setDisable(false);
            this.security.setVisible(true);
            this.securitySeparator.setVisible(true);
        } else {
            this.security.setDisable(true);
            this.security.setVisible(false);
            this.securitySeparator.setVisible(false);
        }
    }

    /**
     * The contains checks avoid adding a node twice, which JavaFX rejects; the button and
     * separator are appended at the end of SubMenu.
     */
    public void activateWB(boolean activate) {
        if (activate) {
            this.wb.setDisable(false);
            if (!this.SubMenu.getChildren().contains(this.wb))
                this.SubMenu.getChildren().add(this.wb);
            if (!this.SubMenu.getChildren().contains(this.wbSeparator))
                this.SubMenu.getChildren().add(this.wbSeparator);
        } else {
            this.wb.setDisable(true);
            if (this.SubMenu.getChildren().contains(this.wb))
                this.SubMenu.getChildren().remove(this.wb);
            if (this.SubMenu.getChildren().contains(this.wbSeparator))
                this.SubMenu.getChildren().remove(this.wbSeparator);
        }
    }

    public void activateSWV(boolean activate) {
        if (activate) {
            this.swv.setDisable(false);
        } else
            this.swv.setDisable(true);
    }

    /**
     * The help documents open with HostServices on systems other than Linux and macOS and with
     * openHyperLinkLinux on those two; the next two handlers follow the same rule.
     */
    @FXML
    private void showAN2606(ActionEvent event) {
        if (!SystemUtils.IS_OS_LINUX && !SystemUtils.IS_OS_MAC)
            services.showDocument(
                    "https://www.st.com/content/ccc/resource/technical/document/application_note/b9/9b/16/3a/12/1e/40/0c/CD00167594.pdf/files/CD00167594.pdf/jcr:content/translations/en.CD00167594.pdf");
        else
            openHyperLinkLinux(
                    "https://www.st.com/content/ccc/resource/technical/document/application_note/b9/9b/16/3a/12/1e/40/0c/CD00167594.pdf/files/CD00167594.pdf/jcr:content/translations/en.CD00167594.pdf");

    }

    @FXML
    private void showReleaseNote(ActionEvent event) {
        if (!SystemUtils.IS_OS_LINUX && !SystemUtils.IS_OS_MAC)
            services.showDocument(
                    "https://www.st.com/content/ccc/resource/technical/document/release_note/group0/0e/66/57/b4/f9/ee/4f/73/DM00441049/files/DM00441049.pdf/jcr:content/translations/en.DM00441049.pdf");
        else
            openHyperLinkLinux(
                    "https://www.st.com/content/ccc/resource/technical/document/release_note/group0/0e/66/57/b4/f9/ee/4f/73/DM00441049/files/DM00441049.pdf/jcr:content/translations/en.DM00441049.pdf");

    }

    @FXML
    private void showUserManual(ActionEvent event) {
        if (!SystemUtils.IS_OS_LINUX && !SystemUtils.IS_OS_MAC)
            services.showDocument(
                    "https://www.st.com/content/ccc/resource/technical/document/user_manual/group0/76/3e/bd/0d/cf/4d/45/25/DM00403500/files/DM00403500.pdf/jcr:content/translations/en.DM00403500.pdf");
        else
            openHyperLinkLinux(
                    "https://www.st.com/content/ccc/resource/technical/document/user_manual/group0/76/3e/bd/0d/cf/4d/45/25/DM00403500/files/DM00403500.pdf/jcr:content/translations/en.DM00403500.pdf");

    }

    /**
     * The single OK button carries CANCEL_CLOSE data, which also lets the window's close button
     * dismiss the dialog; the dialog is owned by the config pane's window and blocks the whole
     * application.
     */
    @FXML
    private void showAbout(ActionEvent event) throws IOException {
        Dialog<ButtonType> dialog = new Dialog<ButtonType>();

        HBox stBox = new HBox();
        stBox.setId("about");

        ImageView stImage = new ImageView(new Image(getClass().getResource("/images/ProgrammerAbout.png").toString()));

        Text stLabel = new Text("STM32CubeProgrammer v2.13.0\n      STMicroelectronics\n");
        stLabel.setId("aboutLabel");
        Label dummy = new Label("     ");
        stBox.getChildren().addAll(stImage, dummy, stLabel);

        dialog.getDialogPane().setContent(stBox);

        dialog.getDialogPane().getButtonTypes().add(new ButtonType("OK", ButtonBar.ButtonData.CANCEL_CLOSE));

        dialog.initOwner(config.getScene().getWindow());
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("About");
        dialog.showAndWait();

    }

    public void disableCancel(boolean isDisabled) {
        cancel.setDisable(isDisabled);
    }

    /**
     * Loads ExternalWindow.fxml again on every call, so each display gets a fresh controller;
     * progController is null here if the programming pane was never opened.
     */
    @FXML
    private void showExternalWindow(ActionEvent actionEvent) {
        if (hamburgerOn) {
            hamburger.fire();
        }
        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen =true;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen = false;
        isProgWinOpen =false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isSvdWinOpen = false;
        isCalWinOpen =false;

        this.windowName.setText("External loaders");

        externalWindowLoader = new FXMLLoader(getClass().getResource("/fxml/ExternalWindow.fxml"));

        try {
            extern = externalWindowLoader.load();
        } catch (IOException e) {
            System.out.println("Unable to load ExternalWindow.fxml");
        }

        externController = externalWindowLoader.getController();
        externController.setProgrammingController(progController);
        externController.setConfigController(configLayout);
        configLayout.setExternalController(externController);
        configLayout.setExternalLoaderName();
        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(extern);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        isExternalWindowCreated = true;
        highlightCurrentButton(el);
    }

    /**
     * Loads SecurityWindow.fxml again on every call and then runs the controller's initialisers in
     * a fixed order before linking it back to this window.
     */
    @FXML
    public void showSecurityWindow(ActionEvent actionEvent) {
        if (hamburgerOn) {
            hamburger.fire();
        }
        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen =false;
        isSecurityWinOpen = true;
        isFaultAnalyzeWinOpen = false;
        isProgWinOpen =false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isSvdWinOpen = false;
        isCalWinOpen = false;

        this.windowName.setText("Secure programming ");

        securityWindowLoader = new FXMLLoader(getClass().getResource("/fxml/SecurityWindow.fxml"));

        try {
            secure = securityWindowLoader.load();
        } catch (IOException e) {
            System.out.println("Unable to load SecurityWindow.fxml");
        }
        securityController = securityWindowLoader.getController();
        securityController.getInstance(configLayout);
        securityController.initializeRDPRegwithPasssword();
        securityController.initializeSFIinterface();
        securityController.initializeSSPinterface();
        securityController.initializeProvisionningInterface();
        securityController.setConfigController(configLayout);
        securityController.setMainWindowController(this);
        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(secure);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        highlightCurrentButton(security);
    }

    /**
     * Shown only when state is true and the device is a WB family member or beta services are
     * enabled. Here the separator is added before the button, while activateWB adds the button
     * first. The highlight is re-applied through the open flags.
     */
    public void setWbVisibility(boolean state) {
        boolean isWbFamily = configLayout.isWBfamily(programmer) || isAddServicesSelect;
        if (isWbFamily && state) {
            wb.setDisable(false);
            if (!this.SubMenu.getChildren().contains(wbSeparator)) {
                this.SubMenu.getChildren().add(wbSeparator);
            }
            if (!this.SubMenu.getChildren().contains(wb)) {
                this.SubMenu.getChildren().add(wb);
            }
        } else {
            wb.setDisable(true);
            if (this.SubMenu.getChildren().contains(wbSeparator)) {
                this.SubMenu.getChildren().remove(wbSeparator);
            }
            if (this.SubMenu.getChildren().contains(wb)) {
                this.SubMenu.getChildren().remove(wb);
            }
        }

        wbSeparator.setVisible(isWbFamily && state);
        wb.setVisible(isWbFamily && state);
        highlightCurrentButton(memEdit);

    }

    /**
     * Uses the same add-or-remove pattern for the sigfox button, keyed on
     * configLayout.isBeeDevice.
     */
    public void setSigfoxVisibility(boolean bState) {
        boolean bIsBeeDevice = configLayout.isBeeDevice(programmer);
        if (bIsBeeDevice && (bState)) {
            if (!this.SubMenu.getChildren().contains(sigfoxSeparator))
                this.SubMenu.getChildren().add(sigfoxSeparator);
            if (!this.SubMenu.getChildren().contains(sigfox))
                this.SubMenu.getChildren().add(sigfox);
        } else {
            if (this.SubMenu.getChildren().contains(sigfoxSeparator))
                this.SubMenu.getChildren().remove(sigfoxSeparator);
            if (this.SubMenu.getChildren().contains(sigfox))
                this.SubMenu.getChildren().remove(sigfox);
        }
        highlightCurrentButton(memEdit);

        sigfox.setVisible(bIsBeeDevice && (bState));
    }

    /**
     * Shown only for targets where isStlinkTarget holds; every call also stops the connection
     * monitor.
     */
    public void setSvdVisibility(boolean state) {
        boolean isStlinkInterface = configLayout.isStlinkTarget();
        if (isStlinkInterface && state) {
            if (!this.SubMenu.getChildren().contains(svdSeparator))
                this.SubMenu.getChildren().add(svdSeparator);
            if (!this.SubMenu.getChildren().contains(svd))
                this.SubMenu.getChildren().add(svd);
        } else {
            if (this.SubMenu.getChildren().contains(svdSeparator))
                this.SubMenu.getChildren().remove(svdSeparator);
            if (this.SubMenu.getChildren().contains(svd))
                this.SubMenu.getChildren().remove(svd);
        }
        highlightCurrentButton(memEdit);
        svd.setVisible(isStlinkInterface && state);
        configLayout.stopConnectionMonitor();
    }

    /**
     * Despite the names, these setters disable their button when state is true:
     * setObVisibility(true) greys out the option bytes button.
     */
    public void setObVisibility(boolean state) {
        ob.setDisable(state);
    }

    public void setProgVisibility(boolean state) {
        prog.setDisable(state);
    }

    public void setElVisibility(boolean state) {
        el.setDisable(state);
    }

    public void setFaultAnalyzerisibility(boolean state) {
        faultAnalyzer.setDisable(state);
    }

    public void setMassEraseVisibility(boolean state) {
        massErase.setDisable(state);
    }

    public void setMCUCoreVisibility(boolean state) {
        core.setDisable(state);
    }

    /**
     * Passing true disables swv and also hides wbSeparator.
     */
    public void setSwvVisibility(boolean state) {
        swv.setDisable(state);
        wbSeparator.setVisible(!state);
    }

    /**
     * activate or desactivate the additional beta services
     * @param event
     * action event on click button
     */
    @FXML
    private void showAddBetaServices(ActionEvent event) {
        isAddServicesSelect = betaServices.isSelected();
        boolean isWbFamily = configLayout.isWBfamily(programmer);
        if (isAddServicesSelect) {
            betaServices.setText("Additional Beta services (Enable)");
            activateWB(true);
            wbSeparator.setVisible(true);
            wb.setVisible(true);
            wb.setDisable(false);
            help.getItems().removeAll();
        } else {
            betaServices.setText("Additional Beta services (Disable)");
            if (!isWbFamily) {
                activateWB(false);
                wbSeparator.setVisible(false);
                wb.setVisible(false);
                wb.setDisable(true);
            }
        }

    }

    @FXML
    private void showSettingsWindow(ActionEvent actionEvent) {
        openProxySettingsWindow();
    }

    /**
     * Builds a fresh modal settings window on every call and blocks until it closes; the copy
     * thread passed in is null when the updater is disabled.
     */
    public void openProxySettingsWindow() {

        settingsWindowLoader = new FXMLLoader(getClass().getResource("/fxml/SettingsWindow.fxml"));
        Image settingsImage = new Image(getClass().getResourceAsStream("/images/Icon24.png"));
        try {
            settings = settingsWindowLoader.load();
            settingsWdController = settingsWindowLoader.getController();
            settingsWdController.setMainController(this);
            settingsWdController.setCopyUpdaterThread(copyThread);

            Stage stage = new Stage();
            stage.setTitle("Proxy settings");
            stage.setScene(new Scene(settings));
            stage.setResizable(false);
            stage.getIcons().add(settingsImage);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();
        } catch (IOException e) {
            System.out.println("Unable to load SettingsWindow.fxml");
        }
    }

    @FXML
    private void showUpdaterWindow(ActionEvent actionEvent) {
        startUpdaterWindow();
    }

    @FXML
    private void showUserPreferenceWindow(ActionEvent actionEvent) {
        openUserPreference();
    }


    /**
     * Builds a fresh modal preferences window on every call and blocks until it closes.
     */
    private void openUserPreference() {
        userPrefsLoader = new FXMLLoader(getClass().getResource("/fxml/UserPreferenceWindow.fxml"));
        Image settingsImage = new Image(getClass().getResourceAsStream("/images/Icon24.png"));

        try {
            userPreference = userPrefsLoader.load();
            Stage stage = new Stage();
            stage.setTitle("User preferences");
            stage.setScene(new Scene(userPreference));
            stage.setResizable(false);
            stage.getIcons().add(settingsImage);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();

        } catch (IOException e) {
            System.out.println("Unable to load UserPreferenceWindow.fxml");
        }

    }
    /**
     * Clearing the loader is what lets openFillMemoryWindow create a window again.
     */
    public void closeFillMemoryWindow() {
        if (fillMemStage != null) {
            System.out.println("Fill Memory Window closed");
            fillMemStage.close();
            fillMemoryLoader = null;
        }
    }

    /**
     * A non-null fillMemoryLoader marks the window as open, so a second call returns without
     * opening another. It is cleared when not connected, on the window's close request and by
     * closeFillMemoryWindow.
     */
    public void openFillMemoryWindow() {
        if(!configLayout.isConnected){
            fillMemoryLoader = null;
            return;
        }
        if(fillMemoryLoader != null) return;
        fillMemoryLoader = new FXMLLoader(getClass().getResource("/fxml/FillMemoryWindow.fxml"));
        Image imgWindow = new Image(getClass().getResourceAsStream("/images/Icon24.png"));
        try {
            fillMemParent = fillMemoryLoader.load();
            fillMemStage = new Stage();
            fillMemStage.setTitle("Fill memory");
            fillMemStage.setScene(new Scene(fillMemParent));
            fillMemStage.setResizable(false);
            fillMemStage.getIcons().add(imgWindow);
             fillMemStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent we) {
                    fillMemoryLoader = null;
                }
            });
            fillMemStage.show();
        } catch (IOException e) {
            System.out.println("Unable to load FillMemoryWindow.fxml");
        }

    } 

    /**
     * Runs programmer.checkBlank on a daemon thread with the connection disabled and the monitor
     * paused; succeeded restores both. The returned value is only kept as the task's value.
     */
    public void checkBlank() {
        configLayout.disableConnection(true);
        configLayout.stopConnectionMonitor();

        Task<Integer> blankCheckTask = new Task<Integer>() {
            @Override
            protected Integer call() {
                System.out.println("Flash memory blank checking");
                AnalyticsManager.sendGuiRequest("CubePRG_PF_MemoryFileEdition_BlankCheck", "true", false);
                return programmer.checkBlank();
            }

            @Override
            protected void succeeded() {
                configLayout.startConnectionMonitor();
                configLayout.disableConnection(false);
            }

        };
        blankCheckThread = new Thread(blankCheckTask, "Blank check Thread");
        blankCheckThread.setDaemon(true);
        blankCheckThread.start();
    }

    /**
     * Connects if needed, then asks for a firmware file starting from the last used folder;
     * cancelling returns. The chosen path is kept in sSelectedFile for getSelectedFile, and the
     * edition view opens a comparison tab for it.
     */
    public void compareMemoryToFile() throws InterruptedException {

        if (!configLayout.isConnected) {
            configLayout.connect();
        }
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Firmware files", "*.bin", "*.binary",
                "*.hex", "*.srec", "*.s19", "*.elf", "*.out","*.axf"));

        fileChooser.setTitle("Open file");
        if (lastOpenFileDir != null && lastOpenFileDir.exists()) {
            fileChooser.setInitialDirectory(lastOpenFileDir);
        }

        File file = fileChooser.showOpenDialog(mainPane.getScene().getWindow());

        if (file == null)
            return;
    
        System.out.println("Compare flash memory with file");
        String sTabTitle = String.format("Comparison Device memory Vs %s", file.getName());
        Tab fileTab = new Tab(sTabTitle);
        sSelectedFile = file.getAbsolutePath();
        editWindow.addCompareDeviceFileTab(fileTab, file.getAbsolutePath(), this, configLayout);

        AnalyticsManager.sendGuiRequest("CubePRG_PF_MemoryFileEdition_CompareMemFile", "true", false);
    }

    /**
     * Asks for two files in turn with the same chooser; cancelling either one returns before
     * anything is sent or opened.
     */
    public void compareTwoFiles() {
        System.out.println("Compare two files");
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Firmware files", "*.bin", "*.binary",
                "*.hex", "*.srec", "*.s19", "*.elf", "*.out","*.axf"));

        fileChooser.setTitle("Open file");
        if (lastOpenFileDir != null && lastOpenFileDir.exists()) {
            fileChooser.setInitialDirectory(lastOpenFileDir);
        }

        File firstFile = fileChooser.showOpenDialog(mainPane.getScene().getWindow());

        if (firstFile == null)
            return;

        File secondFile = fileChooser.showOpenDialog(mainPane.getScene().getWindow());

        if (secondFile == null)
            return;

        AnalyticsManager.sendGuiRequest("CubePRG_PF_MemoryFileEdition_CompareFiles", "true", false);

        String sTabTitle = String.format("Comparing %s and %s", firstFile.getName(), secondFile.getName());
        Tab fileTab = new Tab(sTabTitle);
        editWindow.addCompareTwoFilesTab(fileTab, firstFile.getAbsolutePath(), secondFile.getAbsolutePath(), this,
                configLayout);
    }

    /**
     * Compares the given file against device memory from the start address currently selected in
     * the edition view, at the given data width.
     */
    public IProgrammer.differentDataValues[] computeDifferentDataValues(int iDataWidth, String sSelectedFile) {
        return programmer.GetDifferentDataValues(sSelectedFile, getStartAddress(), iDataWidth);
    }

    public IProgrammer.differentDataValues[] computeDifferentFilesData(String sFirstFilePath, String sSecondFilePath,
            int iDataWidth) {
        return programmer.GetFileDifferentDataValues(sFirstFilePath, sSecondFilePath, iDataWidth);
    }

    /**
     * Reads the address field shared statically by EditionController.
     */
    public String getStartAddress() {
        return EditionController.selectedAddress;
    }

    public String getSelectedFile() {
        return this.sSelectedFile;
    }

    public int getSelectedDataWidth() {
        return EditionController.selectedDataWidth;
    }

    /**
     * The update check runs only when the status is true, since && short-circuits; a disconnect
     * always hides the link.
     */
    public void setConnectionStatus(boolean bStatus) {
        bConnectStatus = bStatus;

        if (bStatus && UpdateManager.checkPrgNewVersion()) {
            UpdHypLink.setFocusTraversable(false);
            updatesItem.setDisable(false);
            UpdHypLink.setVisible(true);
        } else {
            UpdHypLink.setVisible(false);
        }

    }

    /**
     * true switches the menus to the MPU layout: the OTP entries move to the end of SubMenu
     * (remove then add avoids duplicate children) and the entries for other targets are dropped.
     * false rebuilds a fixed order: SubMenu gets ob, obSeparator, core, swvSeparator, swv,
     * securitySeparator, security, wb, sigfox appended after what remains, and newMenu ends with
     * calculatorSeparator, faultAnalyzer, elSeparator, el, eraseSeparator, massErase,
     * helpSeparator, help.
     */
    public void activateOtpMPU(boolean state) {
        this.otp.setVisible(state);
        if (state) {
            this.SubMenu.getChildren().remove(otpSeparator);
            this.SubMenu.getChildren().add(otpSeparator);
            this.SubMenu.getChildren().remove(otp);
            this.SubMenu.getChildren().add(otp);

            this.SubMenu.getChildren().remove(ob);
            this.SubMenu.getChildren().remove(wb);
            this.SubMenu.getChildren().remove(swv);
            this.SubMenu.getChildren().remove(sigfox);
            this.SubMenu.getChildren().remove(core);

            this.SubMenu.getChildren().remove(obSeparator);
            this.SubMenu.getChildren().remove(securitySeparator);
            this.SubMenu.getChildren().remove(swvSeparator);
            this.SubMenu.getChildren().remove(svdSeparator);

            this.newMenu.getChildren().remove(faultAnalyzer);
            this.newMenu.getChildren().remove(el);
            this.newMenu.getChildren().remove(massErase);

            this.newMenu.getChildren().remove(eraseSeparator);
            this.newMenu.getChildren().remove(elSeparator);
            this.newMenu.getChildren().remove(calculatorSeparator);

        } else {
            this.SubMenu.getChildren().removeAll(ob, obSeparator, core, swvSeparator, swv, wb, sigfox);
            this.newMenu.getChildren().removeAll(calculatorSeparator, faultAnalyzer, elSeparator, el, eraseSeparator, massErase);
            this.SubMenu.getChildren().remove(otpSeparator);
            this.SubMenu.getChildren().remove(otp);

            this.SubMenu.getChildren().remove(securitySeparator);
            this.SubMenu.getChildren().remove(security);

            this.SubMenu.getChildren().add(ob);
            this.SubMenu.getChildren().add(obSeparator);

            this.SubMenu.getChildren().add(core);
            this.SubMenu.getChildren().add(swvSeparator);
            this.SubMenu.getChildren().add(swv);

            this.SubMenu.getChildren().remove(securitySeparator);
            this.SubMenu.getChildren().add(securitySeparator);
            this.SubMenu.getChildren().add(security);
            this.securitySeparator.setVisible(true);
            this.securitySeparator.setDisable(false);

            this.newMenu.getChildren().remove(helpSeparator);
            this.newMenu.getChildren().remove(help);

            this.newMenu.getChildren().add(calculatorSeparator);
            this.newMenu.getChildren().add(faultAnalyzer);
            this.faultAnalyzer.setDisable(false);

            this.newMenu.getChildren().add(elSeparator);
            this.newMenu.getChildren().add(el);

            this.newMenu.getChildren().add(eraseSeparator);
            this.newMenu.getChildren().add(massErase);

            this.newMenu.getChildren().add(helpSeparator);
            this.newMenu.getChildren().add(help);

            this.SubMenu.getChildren().add(wb);
            this.SubMenu.getChildren().add(sigfox);
        }
    }

    /**
     * Looks for win in SubMenu first, then in newMenu, and styles only the child at its index with
     * the gradient. Each other child of that menu is cleared, and the whole other menu is cleared
     * inside that loop, so this only happens when the menu holding win has at least one other
     * child. If win is in neither menu, no style changes. Example: win at SubMenu index 2
     * highlights child 2 and clears the rest.
     */
    void highlightButton(Button win) {

        boolean isFoundInSubMenu = false;
        boolean isFoundInNewMenu = false;
        int winIndex = 0;

        for (int i = 0; i < this.SubMenu.getChildren().size(); i++) {
            if (this.SubMenu.getChildren().get(i).equals(win)) {
                isFoundInSubMenu = true;
                winIndex = i;
                break;
            }
        }

        if (isFoundInSubMenu == false) {
            for (int i = 0; i < this.newMenu.getChildren().size(); i++) {
                if (this.newMenu.getChildren().get(i).equals(win)) {
                    isFoundInNewMenu = true;
                    winIndex = i;
                    break;
                }
            }
        }

        if (isFoundInSubMenu == true) {

            for (int i = 0; i < this.SubMenu.getChildren().size(); i++) {
                if (i == winIndex)
                    this.SubMenu.getChildren().get(i)
                            .setStyle("-fx-background-color: linear-gradient(#03234B, #3CB4E6);");
                else {
                    this.SubMenu.getChildren().get(i).setStyle(null);
                    for (int ii = 0; ii < this.newMenu.getChildren().size(); ii++) {
                        this.newMenu.getChildren().get(ii).setStyle(null);
                    }
                }
            }

        }

        if (isFoundInNewMenu == true) {

            for (int i = 0; i < this.newMenu.getChildren().size(); i++) {
                if (i == winIndex)
                    this.newMenu.getChildren().get(i).setStyle("-fx-background-color: linear-gradient(#03234B, #3CB4E6);");
                else {
                    this.newMenu.getChildren().get(i).setStyle(null);
                    for (int ii = 0; ii < this.SubMenu.getChildren().size(); ii++) {
                        this.SubMenu.getChildren().get(ii).setStyle(null);
                    }
                }
            }

        }

    }

    /**
     * The open flags win over the argument, checked in this order, and the argument is used only
     * when no flag is set. Example: with isOBWinOpen true, setWbVisibility passing memEdit still
     * highlights ob.
     */
    void highlightCurrentButton(Button win) {
        if (isMcuCoreWinOpen)
            highlightButton(core);
        else if (isWBWinOpen)
            highlightButton(wb);
        else if (isOBWinOpen)
            highlightButton(ob);
        else if (isSWVWinOpen)
            highlightButton(swv);
        else if (isOTPWinOpen)
            highlightButton(otp);
        else if (isSvdWinOpen)
            highlightButton(svd);
        else if (isProgWinOpen)
            highlightButton(prog);
        else if (isElWinOpen)
            highlightButton(el);
        else if (isFaultAnalyzeWinOpen)
            highlightButton(faultAnalyzer);
        else if (isSecurityWinOpen)
            highlightButton(security);
        else if (isSigFoxWinOpen)
            highlightButton(sigfox);
        else if (isCalWinOpen)
            highlightButton(cal);
        else
            highlightButton(win);
    }

}
