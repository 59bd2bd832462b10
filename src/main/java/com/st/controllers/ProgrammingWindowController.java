package com.st.controllers;

import com.st.api.Programmer;
import com.st.edition.EditionWindow;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.stage.FileChooser;

/**
 * Controller of the erasing and programming window: programs a file, erases the selected flash
 * sectors, and runs the automatic mode (for each target: connect, erase, program, option bytes,
 * then wait for the next target).
 */
public class ProgrammingWindowController {

    public static List<String> filesList = new ArrayList<String>();
    public static String filePath = null, AddressField = "", obCommand = null;
    public static boolean verifyCheck, skipCheck, resetCheck, fullChipEraseCheck, programmingOptionEnableCheck,
            obEnableCheck;

    /** false while the automatic mode runs */
    public volatile boolean isAutoMode = true;
    @FXML
    public Button startAutomaticMode;
    @FXML
    private Button programButton, eraseButton;
    @FXML
    private ComboBox<String> fileBox;
    @FXML
    private TextField addressField, obField;
    @FXML
    private CheckBox skipBox, verifyBox, runBox, fullEraseBox, downloadBox, obBox, selectAllBox;
    @FXML
    private TableView<Sector> sectorTable;
    @FXML
    private TableColumn<Sector, Boolean> selectColumn;
    @FXML
    private TableColumn<Sector, String> indexColumn, addressColumn, sizeColumn;

    private final Programmer programmer = Programmer.getInstance();
    private MainWindowController mainController;
    private ConfigController configController;
    private EditionWindow editionWindow;

    /** One flash sector of the target. */
    public static class Sector {
        final BooleanProperty selected = new SimpleBooleanProperty();
        final int index, address, size;

        Sector(int index, int address, int size) {
            this.index = index;
            this.address = address;
            this.size = size;
        }
    }

    @FXML
    private void initialize() {
        fileBox.getItems().setAll(filesList);
        fileBox.setValue(filePath);
        fileBox.valueProperty().addListener((o, old, value) -> filePath = value);
        addressField.setText(AddressField);
        addressField.textProperty().addListener((o, old, value) -> AddressField = value.trim());
        obField.setText(obCommand == null ? "" : obCommand);
        obField.textProperty().addListener((o, old, value) -> obCommand = value);
        bind(skipBox, skipCheck, v -> skipCheck = v);
        bind(verifyBox, verifyCheck, v -> verifyCheck = v);
        bind(runBox, resetCheck, v -> resetCheck = v);
        bind(fullEraseBox, fullChipEraseCheck, v -> fullChipEraseCheck = v);
        bind(downloadBox, programmingOptionEnableCheck, v -> programmingOptionEnableCheck = v);
        bind(obBox, obEnableCheck, v -> obEnableCheck = v);

        selectColumn.setCellValueFactory(row -> row.getValue().selected);
        selectColumn.setCellFactory(CheckBoxTableCell.forTableColumn(selectColumn));
        indexColumn.setCellValueFactory(row -> new ReadOnlyStringWrapper(String.valueOf(row.getValue().index)));
        addressColumn.setCellValueFactory(row -> new ReadOnlyStringWrapper(String.format("0x%08X", row.getValue().address)));
        sizeColumn.setCellValueFactory(row -> new ReadOnlyStringWrapper(row.getValue().size / 1024 + " KB"));
        // a connect made elsewhere shows the new target's sectors
        ConfigController.waitForConnection.addListener((o, old, done) -> {
            if (done && configController != null) {
                initExternalSectors(false);
            }
        });
    }

    private static void bind(CheckBox box, boolean value, Consumer<Boolean> save) {
        box.setSelected(value);
        box.selectedProperty().addListener((o, old, selected) -> save.accept(selected));
    }

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }

    public void setConfigController(ConfigController controller) {
        configController = controller;
    }

    public void setEditionWindow(EditionWindow window) {
        editionWindow = window;
    }

    /** Shows the internal flash sectors of the connected target (false), or none for an external memory. */
    public void initExternalSectors(boolean external) {
        if (!external && configController.isConnected && !programmer.isMPU) {
            fillSectorTable();
        } else {
            sectorTable.getItems().clear();
        }
    }

    /** Shows the flash sectors of the connected target. */
    public void fillSectorTable() {
        IntByReference start = new IntByReference(), size = new IntByReference();
        int count = programmer.getFlashSectors(start, size);
        List<Sector> sectors = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            sectors.add(new Sector(i, start.getValue() + i * size.getValue(), size.getValue()));
        }
        sectorTable.getItems().setAll(sectors);
        selectAllBox.setSelected(false);
    }

    /** Enables or disables the operations; may be called from any thread. */
    public void setDisableFunctionalComponents(boolean disable) {
        Platform.runLater(() -> {
            programButton.setDisable(disable);
            eraseButton.setDisable(disable);
            startAutomaticMode.setDisable(disable && isAutoMode);
        });
    }

    @FXML
    private void browse(ActionEvent event) {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Firmware files", "*.bin", "*.hex"),
                new FileChooser.ExtensionFilter("All files", "*.*"));
        if (MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.exists()) {
            chooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
        }
        File file = chooser.showOpenDialog(fileBox.getScene().getWindow());
        if (file != null) {
            MainWindowController.lastOpenFileDir = file.getParentFile();
            fileBox.setValue(file.getAbsolutePath());
        }
    }

    @FXML
    private void selectAll(ActionEvent event) {
        for (Sector sector : sectorTable.getItems()) {
            sector.selected.set(selectAllBox.isSelected());
        }
    }

    @FXML
    private void startProgramming(ActionEvent event) {
        if (chosenFile() && connected()) {
            run(() -> program(false));
        }
    }

    @FXML
    private void eraseSelected(ActionEvent event) {
        int[] sectors = sectorTable.getItems().stream().filter(s -> s.selected.get()).mapToInt(s -> s.index).toArray();
        if (sectors.length == 0) {
            mainController.addLogMessage("No sector selected");
        } else if (connected()) {
            run(() -> programmer.eraseSectors(sectors));
        }
    }

    /** Starts the automatic mode, or stops it as Cancel does. */
    @FXML
    private void automaticMode(ActionEvent event) {
        if (!isAutoMode) {
            mainController.cancelProgress();
            return;
        }
        if (programmingOptionEnableCheck && !chosenFile()) {
            return;
        }
        isAutoMode = false;
        startAutomaticMode.setText("Stop automatic mode");
        startAutomaticMode.setStyle("-fx-background-color: #AE0158; -fx-text-fill: white;");
        configController.disableAllConfigComponents(true);
        mainController.disableCancel(false);
        setDisableFunctionalComponents(true);
        Thread thread = new Thread(this::automaticLoop, "Automatic mode");
        thread.setDaemon(true);
        thread.start();
    }

    private void automaticLoop() {
        while (!isAutoMode) {
            log("Automatic mode: waiting for a target");
            while (!isAutoMode && !onFx(() -> connected())) {
                pause();
            }
            int status = 0;
            if (!isAutoMode && fullChipEraseCheck) {
                status = programmer.MassErase("");
            }
            if (!isAutoMode && status == 0 && programmingOptionEnableCheck) {
                status = program(fullChipEraseCheck);
            }
            if (!isAutoMode && status == 0 && obEnableCheck && obCommand != null && !obCommand.trim().isEmpty()) {
                status = programmer.setOptionBytes(obCommand);
            }
            if (isAutoMode) {
                break;
            }
            if (status != 0) {
                log("Automatic mode stopped: the operation failed");
                onFx(() -> {
                    mainController.cancelProgress();
                    return true;
                });
                break;
            }
            log("Automatic mode: target done, remove it to go on with the next one");
            while (!isAutoMode && programmer.checkDeviceConnection()) {
                pause();
            }
            if (!isAutoMode) {
                onFx(() -> {
                    configController.disconnect();
                    return true;
                });
            }
        }
        setDisableFunctionalComponents(false);
        Platform.runLater(() -> mainController.disableCancel(true));
    }

    /** Programs the chosen file with the chosen options (no erase when erased); 0 on success. Off the FX thread. */
    private int program(boolean erased) {
        int address = AddressField.isEmpty() ? flashStart() : Long.decode(AddressField).intValue();
        int status = programmer.downloadFile(filePath, address, skipCheck || erased, verifyCheck);
        if (status == 0 && resetCheck) {
            programmer.coreCommand(Programmer.CORE_RESET);
            status = programmer.coreCommand(Programmer.CORE_RUN);
        }
        return status;
    }

    private int flashStart() {
        IntByReference start = new IntByReference();
        programmer.getFlashSectors(start, new IntByReference());
        return start.getValue();
    }

    /** true when a file is chosen and the address can be read; the file goes into the history. */
    private boolean chosenFile() {
        String path = fileBox.getEditor().getText().trim();
        try {
            if (!AddressField.isEmpty()) {
                Long.decode(AddressField);
            }
        } catch (NumberFormatException e) {
            mainController.addLogMessage("Wrong start address: " + AddressField);
            return false;
        }
        if (path.isEmpty()) {
            mainController.addLogMessage("Please choose a file to program");
            return false;
        }
        filesList.remove(path);
        filesList.add(0, path);
        fileBox.getItems().setAll(filesList);
        fileBox.setValue(path);
        return true;
    }

    /** Connects the target first when needed; true when connected. */
    private boolean connected() {
        if (!configController.isConnected) {
            configController.connect();
        }
        return configController.isConnected;
    }

    /** Runs an operation off the FX thread, then shows the memory again, or the failure. */
    private void run(Callable<Integer> operation) {
        configController.disableConnection(true);
        mainController.disableCancel(false);
        setDisableFunctionalComponents(true);
        Task<Integer> task = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                return operation.call();
            }

            @Override
            protected void succeeded() {
                finished(getValue());
            }

            @Override
            protected void failed() {
                finished(-1);
            }
        };
        Thread thread = new Thread(task, "Programming");
        thread.setDaemon(true);
        thread.start();
    }

    private void finished(int status) {
        configController.disableConnection(false);
        mainController.disableCancel(true);
        setDisableFunctionalComponents(false);
        if (status == 0) {
            editionWindow.readMainMemory();
        } else {
            mainController.setProgress(2);
        }
    }

    private void log(String message) {
        Platform.runLater(() -> mainController.addLogMessage(message));
    }

    private static void pause() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the job on the FX thread and waits for its result. */
    private static boolean onFx(Callable<Boolean> job) {
        FutureTask<Boolean> task = new FutureTask<>(job);
        Platform.runLater(task);
        try {
            return task.get();
        } catch (Exception e) {
            return false;
        }
    }
}
