package com.st.controllers;

import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.util.StringConverter;

/**
 * Controller of the external loaders window: lists the loader files of the ExternalLoader folder,
 * registers the chosen ones with the library and offers the full erase of the chosen loader's memory.
 */
public class ExternalWindowController {

    /** The paths of the chosen loaders, kept in config.properties. */
    public static List<String> selectedExtLoaders = new ArrayList<String>();
    /** The filter of the loader list, kept in config.properties. */
    public static String filterSearch = "";
    /** the chosen loader, null when none */
    public static String externalLoaderPath = null;

    /** The extension of the loader files. */
    private static final String LOADER_EXTENSION = ".ldr";

    @FXML
    private TextField filterField;
    @FXML
    private ListView<String> loaderList;
    @FXML
    private Label loaderInfo;

    private final Programmer programmer = Programmer.getInstance();
    private final Map<String, BooleanProperty> chosen = new HashMap<>();
    private final List<String> loaders = new ArrayList<>();
    private ProgrammingWindowController progController;
    private ConfigController configController;
    private MainWindowController mainController;

    /** Lists the loader files and registers again the chosen ones that are still there. */
    @FXML
    private void initialize() {
        List<String> restored = new ArrayList<>(selectedExtLoaders);
        selectedExtLoaders.clear();
        loaders.addAll(listLoaders());
        for (String path : loaders) {
            BooleanProperty selected = new SimpleBooleanProperty(restored.contains(path) && register(path));
            selected.addListener((o, old, on) -> choose(path, on));
            chosen.put(path, selected);
        }
        externalLoaderPath = selectedExtLoaders.isEmpty() ? null : selectedExtLoaders.get(selectedExtLoaders.size() - 1);
        loaderList.setCellFactory(CheckBoxListCell.forListView(chosen::get, new StringConverter<String>() {
            @Override
            public String toString(String path) {
                return new File(path).getName();
            }

            @Override
            public String fromString(String name) {
                return name;
            }
        }));
        filterField.textProperty().addListener((o, old, text) -> filter(text));
        filterField.setText(filterSearch);
        filter(filterSearch);
    }

    /** The loader files of the ExternalLoader folder, sorted. */
    private static List<String> listLoaders() {
        List<String> list = new ArrayList<>();
        File[] files = new File(System.getProperty("user.dir"), "ExternalLoader").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().endsWith(LOADER_EXTENSION)) {
                list.add(files[i].getAbsolutePath());
            }
        }
        list.sort(null);
        return list;
    }

    /** At start: registers the saved loaders as the window does; one that is gone or refused is dropped. */
    public static void registerSavedLoaders() {
        List<String> listed = listLoaders();
        selectedExtLoaders.removeIf(path -> !listed.contains(path)
                || Programmer.getInstance().setExternalLoaderPath(path, new PointerByReference()) != 0);
        externalLoaderPath = selectedExtLoaders.isEmpty() ? null : selectedExtLoaders.get(selectedExtLoaders.size() - 1);
    }

    /** Shows the loaders whose file name holds the filter text. */
    private void filter(String text) {
        filterSearch = text;
        loaderList.getItems().clear();
        for (String path : loaders) {
            if (new File(path).getName().toLowerCase().contains(text.toLowerCase())) {
                loaderList.getItems().add(path);
            }
        }
    }

    /** Registers the loader with the library and shows its description; false when it is refused. */
    private boolean register(String path) {
        PointerByReference loader = new PointerByReference();
        if (programmer.setExternalLoaderPath(path, loader) != 0) {
            return false;
        }
        IProgrammer.externalLoader info = new IProgrammer.externalLoader(loader.getValue());
        loaderInfo.setText(String.format("%s\n%s\nStart address 0x%08X, size %d KBytes, sector %d KBytes",
                Programmer.byteArrayToString(info.name), Programmer.byteArrayToString(info.device),
                info.address, info.size / 1024, info.sectorSize / 1024));
        selectedExtLoaders.add(path);
        return true;
    }

    /** A checked loader is registered and becomes the chosen one; an unchecked one is removed. */
    private void choose(String path, boolean on) {
        if (on && !register(path)) {
            chosen.get(path).set(false);
            return;
        }
        if (!on) {
            programmer.removeExternalLoader(path);
            selectedExtLoaders.remove(path);
            if (path.equals(externalLoaderPath)) {
                loaderInfo.setText("");
            }
        }
        externalLoaderPath = selectedExtLoaders.isEmpty() ? null : selectedExtLoaders.get(selectedExtLoaders.size() - 1);
        configController.setExternalLoaderName();
    }

    /** Erases the whole memory of the chosen loader. */
    @FXML
    private void externalMassErase(ActionEvent event) {
        mainController.massErase(true);
    }

    public void setProgrammingController(ProgrammingWindowController controller) {
        progController = controller;
    }

    public void setConfigController(ConfigController controller) {
        configController = controller;
    }

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }
}
