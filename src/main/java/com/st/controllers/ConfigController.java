/*
 * Panel that connects the target through an ST-LINK probe, UART or USB and adapts the main window
 * to it. The static settings are read into the combo boxes on initialize, and their listeners
 * write changes back. connect fills the connection parameters and calls Programmer. On status 0 it
 * shows the device, reshapes the main window's menu and starts a one-second Timeline that
 * disconnects once the target stops answering. disconnect undoes those steps. waitForConnection
 * signals the end of each connect attempt.
 */
package com.st.controllers;

import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.edition.EditionWindow;
import com.st.ob.OptionBytesWindow;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * The connection panel: chooses the interface (ST-LINK probe, UART or USB bootloader), connects and
 * disconnects the target, shows its information and shapes the main window's side menu for it.
 */
public class ConfigController implements Initializable {

    /**
     * The array indexes match STLINK, UART and USB, and showInterface orders its panes the same
     * way.
     */
    private static final String[] INTERFACES = {"ST-LINK", "UART", "USB"};
    private static final int STLINK = 0, UART = 1, USB = 2;

    /** The settings kept in config.properties. */
    public static int lastInterface = STLINK;
    public static String lastCOM = null;
    public static int cMode = 0, rMode = 0, speedFlashing = 4000, accPort = 0, bRate = 115200;

    /** Set when a connect ends. */
    public static BooleanProperty waitForConnection = new SimpleBooleanProperty(false);

    public volatile boolean isConnected = false;
    /** true while the ST-LINK interface is chosen */
    public boolean isSTLINKInterface = true;
    /** the connected device, or the last one */
    public IProgrammer.deviceInfo device = null;

    @FXML
    public VBox configPanel;
    @FXML
    public ComboBox<String> stlinkPort;
    @FXML
    private ComboBox<String> interfaceBox, serialBox, modeBox, resetBox, uartPortBox, usbPortBox;
    @FXML
    private ComboBox<Integer> frequencyBox, accessPortBox, baudrateBox;
    @FXML
    private Button connectButton;
    @FXML
    private GridPane stlinkPane, uartPane, usbPane;
    @FXML
    private Label interfaceTitle, extLoaderName, deviceName, deviceType, deviceId, revisionId, flashSize, cpu,
            bootloaderVersion;

    private final Programmer programmer = Programmer.getInstance();
    private MainWindowController mainController;
    private ProgrammingWindowController progController;
    private MCUCoreWindowController mcuCoreController;
    private FaultAnalyzerWindowController faultAnalyzerController;
    private WBWindowController wbController;
    private SigFoxWindowController sigfoxController;
    private SWVWindowController swvController;
    private OtpWindowController otpController;
    private ExternalWindowController externalController;

    /**
     * The interface of the last successful connect; the interface choice is disabled while
     * connected.
     */
    private int connectedInterface = STLINK;
    /**
     * The form the side menu has now: true for MPU. shapeMpuMenu compares it with
     * Programmer.isMPU.
     */
    private boolean mpuMenu = false;
    /**
     * Built once by startConnectionMonitor and reused across connections.
     */
    private Timeline monitor;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        interfaceBox.getItems().addAll(INTERFACES);
        stlinkPort.getItems().addAll("SWD", "JTAG");
        stlinkPort.getSelectionModel().select(0);
        frequencyBox.getItems().addAll(24000, 8000, 4000, 1800, 950, 480, 240, 125, 100, 50, 25, 15, 5);
        frequencyBox.getSelectionModel().select(Integer.valueOf(speedFlashing));
        frequencyBox.valueProperty().addListener((o, old, value) -> speedFlashing = value);
        modeBox.getItems().addAll("Normal", "Hot plug", "Under reset");
        modeBox.getSelectionModel().select(cMode);
        modeBox.getSelectionModel().selectedIndexProperty().addListener((o, old, value) -> cMode = value.intValue());
        resetBox.getItems().addAll("Software", "Hardware", "Core");
        resetBox.getSelectionModel().select(rMode);
        resetBox.getSelectionModel().selectedIndexProperty().addListener((o, old, value) -> rMode = value.intValue());
        accessPortBox.getItems().addAll(0, 1, 2, 3);
        accessPortBox.getSelectionModel().select(Integer.valueOf(accPort));
        accessPortBox.valueProperty().addListener((o, old, value) -> accPort = value);
        baudrateBox.getItems().addAll(1200, 1800, 2400, 4800, 9600, 14400, 19200, 38400, 57600, 115200, 230400,
                460800, 921600);
        baudrateBox.getSelectionModel().select(Integer.valueOf(bRate));
        baudrateBox.valueProperty().addListener((o, old, value) -> bRate = value);
        // A null value never replaces the remembered port, so refreshProbes can select it again
        // when it reappears.
        uartPortBox.valueProperty().addListener((o, old, value) -> {
            if (value != null) {
                lastCOM = value;
            }
        });
        // The lists are filled before the interface is chosen, so each pane already shows its
        // ports and probes.
        refreshProbes(null);

        interfaceBox.getSelectionModel().selectedIndexProperty()
                .addListener((o, old, value) -> showInterface(value.intValue()));
        // An out-of-range saved value falls back to ST-LINK, e.g. lastInterface 7 selects index 0.
        interfaceBox.getSelectionModel().select(lastInterface >= STLINK && lastInterface <= USB ? lastInterface : STLINK);
        // Applied directly so the panes match the selection even when the listener did not fire.
        showInterface(interfaceBox.getSelectionModel().getSelectedIndex());
        // setExternalLoaderName reads externalLoaderPath after the saved loaders are registered.
        ExternalWindowController.registerSavedLoaders();
        setExternalLoaderName();
    }

    /**
     * Only the pane of index is shown, and setManaged(false) keeps the hidden panes out of the
     * layout. index must be 0 to 2.
     */
    private void showInterface(int index) {
        lastInterface = index;
        isSTLINKInterface = index == STLINK;
        interfaceTitle.setText(INTERFACES[index] + " configuration");
        GridPane[] panes = {stlinkPane, uartPane, usbPane};
        for (int i = 0; i < panes.length; i++) {
            panes[i].setVisible(i == index);
            panes[i].setManaged(i == index);
        }
    }

    @FXML
    private void refreshProbes(ActionEvent event) {
        fill(serialBox, programmer.getStLinkList(), null);
        fill(uartPortBox, programmer.getUartList(), lastCOM);
        fill(usbPortBox, programmer.getUsbList(), null);
    }

    /**
     * The preferred item is kept when it is still listed; otherwise the first item is selected. An
     * empty list leaves the selection as it is.
     */
    private static void fill(ComboBox<String> box, String[] items, String preferred) {
        box.getItems().setAll(items);
        if (preferred != null && box.getItems().contains(preferred)) {
            box.getSelectionModel().select(preferred);
        } else if (!box.getItems().isEmpty()) {
            box.getSelectionModel().select(0);
        }
    }

    @FXML
    private void connectAction(ActionEvent event) {
        if (isConnected) {
            disconnect();
        } else {
            connect();
        }
    }

    /** Connects the target through the chosen interface, then shapes the window for it. */
    public void connect() {
        // Stays -1 when no branch runs, so a missing port or probe counts as a failed connect.
        int status = -1;
        int index = interfaceBox.getSelectionModel().getSelectedIndex();
        if (index == STLINK && serialBox.getValue() != null) {
            // The main window's parameter structure is filled in place when it exists, so it holds
            // the values of the last connect.
            IProgrammer.debugConnectParameters dbg = mainController != null ? mainController.dbg
                    : new IProgrammer.debugConnectParameters();
            byte[] serial = serialBox.getValue().getBytes();
            // The buffer is zeroed first, and at most 32 of its 33 bytes are copied. A 24-byte
            // serial leaves bytes 24 to 32 at 0, so the text always ends in a NUL.
            java.util.Arrays.fill(dbg.serialNumber, (byte) 0);
            System.arraycopy(serial, 0, dbg.serialNumber, 0, Math.min(serial.length, dbg.serialNumber.length - 1));
            // The combo order, SWD then JTAG, gives 0 for SWD and 1 for JTAG.
            dbg.dbgPort = stlinkPort.getSelectionModel().getSelectedIndex();
            dbg.frequency = speedFlashing;
            dbg.connectionMode = cMode;
            dbg.resetMode = rMode;
            dbg.accessPort = accPort;
            status = programmer.connectStLink(dbg);
        } else if (index == UART && uartPortBox.getValue() != null) {
            status = programmer.connectUart(uartPortBox.getValue(), bRate);
        } else if (index == USB && usbPortBox.getValue() != null) {
            status = programmer.connectUsb(usbPortBox.getValue());
        } else if (mainController != null) {
            mainController.addLogMessage("No " + INTERFACES[index] + " port or probe to connect to");
        }
        // Only status 0 counts as connected. Any other status leaves the panel and menu in their
        // disconnected shape.
        if (status == 0) {
            isConnected = true;
            connectedInterface = index;
            // Programmer.connected has already set isMPU for this target, which shapeMainWindow
            // relies on.
            device = programmer.GetDeviceStructure();
            showDevice();
            connectButton.setText("Disconnect");
            disableInterfaceChoice(true);
            shapeMainWindow();
        }
        // Setting false, then true, produces a change to true for listeners even when the property
        // was already true. This happens after every attempt, whether it succeeded or failed.
        Platform.runLater(() -> {
            waitForConnection.set(false);
            waitForConnection.set(true);
        });
    }

    private void showDevice() {
        deviceName.setText(Programmer.byteArrayToString(device.name));
        deviceType.setText(Programmer.byteArrayToString(device.type));
        // deviceId is a short, so %X prints it in hex, e.g. 1104 as 0x450.
        deviceId.setText(String.format("0x%X", device.deviceId));
        revisionId.setText(Programmer.byteArrayToString(device.revisionId));
        flashSize.setText(device.flashSize + " KB");
        cpu.setText(Programmer.byteArrayToString(device.cpu));
        bootloaderVersion.setText(String.format("0x%X", device.bootloaderVersion));
    }

    private void shapeMainWindow() {
        if (mainController == null) {
            return;
        }
        boolean stlink = connectedInterface == STLINK;
        mainController.setConnectedLed(true);
        // Runs before the visibility calls below, because shapeMpuMenu hides the Sigfox entry and
        // setSigfoxVisibility(true) shows it again.
        shapeMpuMenu();
        mainController.setWbVisibility(true);
        mainController.setSigfoxVisibility(true);
        mainController.setSvdVisibility(true);
        mainController.activateSecurity(true);
        mainController.activateSWV(programmer.swvIsSupported() == 1);
        mainController.setMCUCoreVisibility(!stlink);
        mainController.setFaultAnalyzerisibility(!stlink);
        if (!stlink) {
            mainController.mainEnableWbForBootloader();
        }
        mainController.setConnectionStatus(true);
        // A fresh option bytes window is made for each connection, and an open one is shown again
        // for the new target.
        mainController.optionBytes = new OptionBytesWindow();
        if (MainWindowController.isOBWinOpen) {
            mainController.showOptionBytesWindowNoEvent();
        }
        EditionWindow.getInstance().readMainMemory();
        // Last, once isConnected is true, so the monitor actually plays.
        startConnectionMonitor();
    }

    /** Gives the side menu its MPU or its MCU form when the target's kind differs from the menu's. */
    private void shapeMpuMenu() {
        // Acts only on a change of kind, so repeated connects to the same kind leave the menu as
        // it is.
        if (programmer.isMPU != mpuMenu) {
            // activateOtpMPU(false) adds the firmware upgrade entry, which the beta services may have kept
            mainController.activateWB(false);
            mainController.activateOtpMPU(programmer.isMPU);
            mpuMenu = programmer.isMPU;
            // activateOtpMPU(false) puts the Sigfox entry back whatever the target, without its separator
            mainController.setSigfoxVisibility(false);
        }
    }

    /** Disconnects the target and gives the window back its disconnected shape. */
    public void disconnect() {
        // The monitor is stopped first, so no check runs while disconnecting. The next successful
        // connect plays it again.
        stopConnectionMonitor();
        programmer.disconnect();
        isConnected = false;
        connectButton.setText("Connect");
        disableInterfaceChoice(false);
        for (Label label : new Label[] {deviceName, deviceType, deviceId, revisionId, flashSize, cpu,
                bootloaderVersion}) {
            label.setText("");
        }
        if (wbController != null) {
            wbController.resetAll();
        }
        if (mainController != null) {
            mainController.setConnectedLed(false);
            // programmer.disconnect has cleared isMPU, so a menu in MPU form returns to its MCU
            // form.
            shapeMpuMenu();
            // the beta services keep the firmware upgrade entry without a target
            mainController.setWbVisibility(MainWindowController.isAddServicesSelect);
            mainController.setSigfoxVisibility(false);
            mainController.setSvdVisibility(false);
            mainController.activateSWV(true);
            mainController.setMCUCoreVisibility(false);
            mainController.setFaultAnalyzerisibility(false);
            mainController.setConnectionStatus(false);
        }
    }

    private void disableInterfaceChoice(boolean disable) {
        for (javafx.scene.Node node : new javafx.scene.Node[] {interfaceBox, stlinkPane, uartPane, usbPane}) {
            node.setDisable(disable);
        }
    }

    public void disableAllConfigComponents(boolean disable) {
        disableInterfaceChoice(disable);
        connectButton.setDisable(disable);
    }

    /** Called around the operations that run on the target: Cancel is offered meanwhile. */
    public void disableConnection(boolean disable) {
        // disable true disables Connect and enables Cancel; false does the reverse.
        connectButton.setDisable(disable);
        if (mainController != null) {
            mainController.disableCancel(!disable);
        }
    }

    /** Checks every second that the target still answers, and disconnects when it stops. */
    public void startConnectionMonitor() {
        if (monitor == null) {
            // Each tick refreshes the glitch monitor, even when not connected. A failed check
            // while connected logs a message and calls disconnect, which also stops the timeline.
            monitor = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
                if (mainController != null) {
                    mainController.refreshGlitchesMonitor();
                }
                if (isConnected && !programmer.checkDeviceConnection()) {
                    if (mainController != null) {
                        mainController.addLogMessage("The target does not answer any more: disconnected");
                    }
                    disconnect();
                }
            }));
            monitor.setCycleCount(Timeline.INDEFINITE);
        }
        // Without a connection the timeline is only built; it plays once a connect succeeds.
        if (isConnected) {
            monitor.play();
        }
    }

    public void stopConnectionMonitor() {
        if (monitor != null) {
            monitor.stop();
        }
    }

    /** true when connected through an ST-LINK probe */
    public boolean isStlinkTarget() {
        // connectedInterface keeps its value after a disconnect, so isConnected is also needed.
        return isConnected && connectedInterface == STLINK;
    }

    /** true when the ST-LINK interface is chosen */
    public boolean isStlinkPort() {
        return interfaceBox.getSelectionModel().getSelectedIndex() == STLINK;
    }

    public boolean isWBfamily(Programmer prog) {
        // The device information is read again on each call; with no target the result is false.
        IProgrammer.deviceInfo info = prog.GetDeviceStructure();
        // True for device ids 0x494, 0x495 and 0x496 only.
        return info != null && (info.deviceId == 0x494 || info.deviceId == 0x495 || info.deviceId == 0x496);
    }

    /** The devices that hold Sigfox credentials. */
    public boolean isBeeDevice(Programmer prog) {
        IProgrammer.deviceInfo info = prog.GetDeviceStructure();
        // True for device id 0x497 only; false with no target.
        return info != null && info.deviceId == 0x497;
    }

    public void setExternalLoaderName() {
        String path = ExternalWindowController.externalLoaderPath;
        // Only the file name is shown, e.g. "a/b/loader.bin" shows "loader.bin".
        extLoaderName.setText(path == null ? "" : new File(path).getName());
    }

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }

    public void setProgrammingController(ProgrammingWindowController controller) {
        progController = controller;
    }

    public void setInstance(MCUCoreWindowController controller) {
        mcuCoreController = controller;
    }

    public void setFaultAnalyzerInstance(FaultAnalyzerWindowController controller) {
        faultAnalyzerController = controller;
    }

    public void setInstanceWB(WBWindowController controller) {
        wbController = controller;
    }

    public void setInstanceSigFox(SigFoxWindowController controller) {
        sigfoxController = controller;
    }

    public void setInstanceSWV(SWVWindowController controller) {
        swvController = controller;
    }

    public void setInstanceOTP(OtpWindowController controller) {
        otpController = controller;
    }

    public void setExternalController(ExternalWindowController controller) {
        externalController = controller;
        // Passes the current main controller, so setMainController must come first or the external
        // loader controller receives null.
        controller.setMainController(mainController);
    }
}
