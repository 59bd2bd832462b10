/*
 * Drives a JavaFX panel that installs, deletes and starts wireless firmware and FUS on a connected
 * device, and writes, updates and locks key files, all through the Programmer singleton. Firmware
 * and key paths reach three editable combo boxes from file choosers or drag and drop; choosing a
 * firmware file also labels it in binTypeField from its MD5 digest or a footer scan. Each device
 * action runs on a named worker thread that disables the controls through Platform.runLater, calls
 * Programmer, passes 1 to mainController.setProgress on a nonzero status and 2 on zero, then
 * re-enables controls according to configController.isStlinkTarget(). setMainController and
 * getInstance must run before any action, because the handlers and workers dereference
 * mainController and configController. The static filesList and wbStartAddressField carry the
 * firmware list and start address over to later instances of the controller.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import org.apache.commons.lang3.SystemUtils;

/**
 * Platform.runLater runs its blocks in the order they are posted, so the disable, result and
 * re-enable blocks each worker posts reach the FX thread in that same order.
 */
public class WBWindowController implements Initializable {

  /**
   * userKeyType is filled in initialize with three labels that writeUserKey maps to key type
   * bytes; the other three hold file paths managed by addToFileCombo1, 2 and 3.
   */
  @FXML
  private ComboBox<String> selectFirmFile, selectAuthKeyFile, selectUserKeyFile, userKeyType;

  @FXML
  private Button browseFirmFile, browseAuthKeyFile, browseUserKeyFile;

  @FXML
  private Tooltip firmwareUpgradeTooltip;

  /**
   * These buttons are switched on and off as groups by disableAll, disableAllForBootloader,
   * NotdisableWbForStlink, enableWbForBootloader, disableWbForBootloader and disableUserKey.
   */
  @FXML
  private Button firmwareUpgrade, firmwareDelete, antiRollBack, startFus, startWSstack, lockKey, writeKey, updateKey, readState;

  @FXML
  private Tooltip readStateTooltip;

  @FXML
  private CheckBox FirstInstall, Verify, StartStack;

  @FXML
  private TextField startAddressField, binTypeField, fusStateField, fusStatusField, fusVersionField, stackVersionField,
      fusOperatorVersionField;

  /**
   * Static, so it outlives this controller; addToFileCombo1 keeps it in the same order as
   * selectFirmFile's items and initialize copies it back into a new combo box.
   */
  public static ArrayList<String> filesList = new ArrayList<String>();
  /**
   * Static copy of the start address text, written by a listener on startAddressField and restored
   * into the field by initialize.
   */
  public static String wbStartAddressField = "";
  private Programmer prog = Programmer.getInstance();
  /**
   * Set through getInstance; read for device.deviceId and isStlinkTarget() by binaryType, the
   * workers and disableUserKey.
   */
  private ConfigController configController;

  public MainWindowController mainController;

  /**
   * Written by browseFirmFilePATH just before binaryType, which opens and hashes the file at this
   * path.
   */
  String filePath = "";
  /**
   * Snapshot taken by upgradeFirmware on the FX thread and read later by its worker thread; every
   * call resets these before validation, and addressFwup stays -1 when no address was given.
   */
  String firmwareFilePathFwup = "";
  long addressFwup = -1;
  int firstInstallFwup = 0, startStackFwup = 0, verifyFwup = 0;

  String authKeyFilePath = "", userKeyfilePath = "";
  /**
   * Defaults to 0x01, the value writeUserKey assigns for "Simple"; an unmatched label leaves the
   * previous value in place.
   */
  byte keyType = 0x01;

  @FXML
  public Hyperlink PatchWBHypLink, GitHubWBLink, ANHypLink;

  public void initialize(URL location, ResourceBundle resources) {
    // Lengthens how long readStateTooltip stays visible; see hackTooltipTiming.
    hackTooltipTiming(readStateTooltip);
    // fill files's combobox
    selectFirmFile.setEditable(true);
    
    // A new controller starts with an empty combo box, so the saved paths are copied back and the
    // last one, the most recently added, is selected.
    if (!filesList.isEmpty()) {
      for (int i = 0; i < filesList.size(); i++) {
        selectFirmFile.getItems().add(filesList.get(i));
      }
      selectFirmFile.getSelectionModel().select(selectFirmFile.getItems().size() - 1);
    }

    // Any text holding a character outside the hex digits is rewritten keeping only hex digits and
    // 'x', so a typed "0x0800 0000!" becomes "0x08000000"; the 'x' survives so Long.decode in
    // upgradeFirmware can read a hex prefix.
    startAddressField.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
          if (!newValue.matches("[0-9a-fA-F]*")) {
        	  startAddressField.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
          }
      }
  });
    // Restored before the copy listener below is attached, so the restore does not write back into
    // wbStartAddressField; it still passes through the filter above.
    startAddressField.setText(wbStartAddressField);
    // Copies every later edit, including ones made by the filter and by resetAll's clear, into the
    // static field.
    startAddressField.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        wbStartAddressField = startAddressField.getText();
      }
    });

    // Must run after the combo boxes are injected, since it installs drag handlers on all three.
    makeDragNDrop();

    selectAuthKeyFile.setEditable(true);
    selectUserKeyFile.setEditable(true);

    // These exact strings are the cases in writeUserKey's switch; renaming one here without
    // changing the switch leaves keyType unchanged for that choice.
    userKeyType.getItems().addAll("Simple", "Master", "Encrypted");
    userKeyType.getSelectionModel().select(0);

    // This extra instance is only used for openHyperLinkLinux by the three link handlers below.
    MainWindowController OpenLink = new MainWindowController();
    PatchWBHypLink.setTooltip(new Tooltip("Open vendor.example to download WB patches"));
    PatchWBHypLink.setOnAction((event) -> {
    	// On Linux or macOS the link goes through openHyperLinkLinux; on any other OS through
    	// MainWindowController.services.showDocument.
    	if(!(SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC)) 
    		MainWindowController.services.showDocument("https://www.vendor.example/wb-software.html");
    	else
    		OpenLink.openHyperLinkLinux("https://www.vendor.example/wb-software.html");
    });
    GitHubWBLink.setTooltip(new Tooltip("Open GitHub.com to download WB Binaries"));
    GitHubWBLink.setOnAction((event) -> {
    	if(!(SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC)) 
    		MainWindowController.services.showDocument("https://github.com/example-vendor/wb-wireless-binaries");
    	else
    		OpenLink.openHyperLinkLinux("https://github.com/example-vendor/wb-wireless-binaries");
    });
    // Same OS split as the two links above; this link gets no tooltip here.
    ANHypLink.setOnAction((event) -> {
    	if(!(SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC)) 
    		MainWindowController.services.showDocument("https://www.vendor.example/wb-application-note.pdf");
    	else
    		OpenLink.openHyperLinkLinux("https://www.vendor.example/wb-application-note.pdf");
    });
  }

  /**
   * Must be called before any action handler runs, as each one calls mainController.setProgress.
   */
  void setMainController(MainWindowController c) {
    mainController = c;
  }

  /**
   * Adds a path at most once and selects it either way; while the list holds 10 or fewer the path
   * is appended, so it can grow to 11, and from then on each new path evicts index 0. Example:
   * with 11 entries a new path removes the oldest and appends, leaving 11. filesList receives the
   * same removals and additions so it stays aligned with the items.
   */
  private void addToFileCombo1(String filePath) {
    if (!selectFirmFile.getItems().contains(filePath)) {
      if (selectFirmFile.getItems().size() <= 10) {
        filesList.add(filePath);
        selectFirmFile.getItems().add(filePath);
      } else {
        filesList.remove(0);
        selectFirmFile.getItems().remove(0);
        filesList.add(filePath);
        selectFirmFile.getItems().add(filePath);
      }
    }
    // Runs even for a path already listed, so re-choosing or dropping a known file makes it the
    // selection.
    selectFirmFile.getSelectionModel().select(filePath);
  }

  /**
   * Same policy as addToFileCombo1, for the authentication key list; key files stay out of filesList.
   */
  private void addToFileCombo2(String filePath) {
    if (!selectAuthKeyFile.getItems().contains(filePath)) {
      if (selectAuthKeyFile.getItems().size() <= 10) {
        selectAuthKeyFile.getItems().add(filePath);
      } else {
        selectAuthKeyFile.getItems().remove(0);
        selectAuthKeyFile.getItems().add(filePath);
      }
    }
    selectAuthKeyFile.getSelectionModel().select(filePath);
  }

  /**
   * Same policy as addToFileCombo1, for the user key list; key files stay out of filesList.
   */
  private void addToFileCombo3(String filePath) {
    if (!selectUserKeyFile.getItems().contains(filePath)) {
      if (selectUserKeyFile.getItems().size() <= 10) {
        selectUserKeyFile.getItems().add(filePath);
      } else {
        selectUserKeyFile.getItems().remove(0);
        selectUserKeyFile.getItems().add(filePath);
      }
    }
    selectUserKeyFile.getSelectionModel().select(filePath);
  }

  /**
   * Streams the file through the digest in 1024-byte chunks, then hex-encodes the result two
   * digits per byte. Adding 0x100 forces a three-digit hex string whose first digit substring(1)
   * drops, keeping the leading zero: byte 0x0A gives 10 + 256 = 266, "10a", then "0a". digest()
   * also resets the MessageDigest.
   */
  private String checksum(MessageDigest digest, File file) throws IOException {
    FileInputStream fis = new FileInputStream(file);
    byte[] byteArray = new byte[1024];
    int bytesCount = 0;
    while ((bytesCount = fis.read(byteArray)) != -1) {
      digest.update(byteArray, 0, bytesCount);
    }
    fis.close();
    byte[] bytes = digest.digest();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < bytes.length; i++) {
      sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
    }
    return sb.toString();
  }

  /**
   * Reads the device's SFSA byte, then sets binTypeField. If the file's MD5 equals one of the four
   * known digests the label is a fixed FUS version; otherwise data is scanned backwards for a FUS
   * or stack footer and the bytes before it form the version. With no match the label ends as
   * "--". The caller passes the same file's bytes as data.
   */
  private void binaryType(byte[] data) throws IOException, NoSuchAlgorithmException {
    String checkHashValueFUS_1_2_from_0_5_3_directly = "baf65bf930860ed2d4607609b8ce80df";
    String checkHashValueFUS_1_2 = "06dbb3c9a003796470cd339d58523827";
    String checkHashValueFUS_1_1_1 = "fdecad6826b9d3f375c17ce39573f6ce";
    String checkHashValueFUS_0_5_3 = "baf65bf930860ed2d4607609b8ce80df";
    
    // Each footer is compared in reverse: footer[0] against data[i], footer[1] against data[i-1],
    // and so on.
    byte[] fusFooter = {0x32, 0x27, (byte) 0x92, 0x21}; 
    byte[] stackFooter = {0x23, 0x37, 0x29, (byte)(0x91)};
    int AddressToBeFilled = 0x0, i = 0;
    String StackAddress ="";
    File file = new File(filePath);
    long fileSize = file.length();
    int SfsaVal = 0;
    // Receives a pointer to the bytes that ReadMemory fetched; getValue() is read only when
    // ReadMemory returned 0.
    PointerByReference dataSFSA = new PointerByReference();
    // Stays 0 for device ids other than 0x494, 0x495 and 0x496, and the read below then targets
    // address 0.
    int SfsaAdd = 0x00000000;
    if (configController.device.deviceId == 0x494)
      SfsaAdd = 0x1FFF7870;
    if ((configController.device.deviceId == 0x496) || (configController.device.deviceId == 0x495))
      SfsaAdd = 0x1FFF8070;
    // ReadMemory returning 0 is treated as success; only the first of the four bytes is used,
    // scaled by 2048 on 0x494 and by 4096 otherwise. Example on 0x495 with byte 0xF4: 244 * 4096 =
    // 0xF4000, plus 0x8000000 gives 0x80F4000. On a failed read SfsaVal stays 0.
    if (prog.ReadMemory(SfsaAdd, dataSFSA, 4) == 0) {
      byte[] SfsaV = dataSFSA.getValue().getByteArray(0, 4);
      int tempSfsa = Byte.toUnsignedInt(SfsaV[0]);
      if (configController.device.deviceId == 0x494) {
        SfsaVal = (tempSfsa * 2048);
      } else {
        SfsaVal = (tempSfsa * 4096);
      }
      SfsaVal = 0x8000000 + SfsaVal;
    }

    String fileSizeS = Integer.toHexString((int) fileSize);
    String fileName = file.getName();
    // The file size is subtracted from that address and the mask clears the low 12 bits, rounding
    // down to a 0x1000 boundary: 0x80F4000 - 0x1234 = 0x80F2DCC, masked to 0x80F2000.
    AddressToBeFilled = SfsaVal - (int) fileSize;
    AddressToBeFilled &= 0xFFFF000;
    // MD5 is a required algorithm on every Java platform, so getInstance is not expected to throw
    // here.
    MessageDigest mdigest = MessageDigest.getInstance("MD5");
    String checksum = checksum(mdigest, file);
    StackAddress = Integer.toHexString(AddressToBeFilled).toUpperCase(); 

    // Each matching digest sets its label and returns; the footer scan runs only when the digest
    // matches none of them.
    if ((checksum.equals(checkHashValueFUS_1_2)) || 
    	(checksum.equals(checkHashValueFUS_1_2_from_0_5_3_directly)) || 
    		(checksum.equals(checkHashValueFUS_1_1_1)) || 
    			(checksum.equals(checkHashValueFUS_0_5_3))) {
    	if(checksum.equals(checkHashValueFUS_1_2_from_0_5_3_directly)) {
        	binTypeField.setText("FUS V" + "1.2.0");
        	return;
    	}
    	if(checksum.equals(checkHashValueFUS_1_2)) {
        	binTypeField.setText("FUS V" + "1.2.0");
        	return;
    	}
        if(checksum.equals(checkHashValueFUS_1_1_1)) {
        	binTypeField.setText("FUS V" + "1.1.1");
        	return;
    	}
        if(checksum.equals(checkHashValueFUS_0_5_3)) {
        	binTypeField.setText("FUS V" + "0.5.3");
        	return;
    	}
    } else {
      // The scan starts at the last byte and stops at index 3 so data[i-3] stays in range; the
      // first footer found from the end wins. A byte equal to fusFooter[0] skips the stack check
      // for that index, which loses nothing since the two footers start with different bytes.
      for (i = data.length - 1; i >= 3; i--) {
    	if (data[i] == fusFooter[0]) {
    	  if ((data[i - 1] == fusFooter[1]) && (data[i - 2] == fusFooter[2]) && (data[i - 3] == fusFooter[3])) {
            binTypeField.setText("FUS V" + data[i - 4] + "." + data[i - 5] + "." + data[i - 6] + "." + data[i - 7]);  
    	    return;
    	  }
    	} else {
          if ((data[i] == stackFooter[0]) && (data[i - 1] == stackFooter[1]) && (data[i - 2] == stackFooter[2]) && (data[i - 3] == stackFooter[3])) {
        	  binTypeField.setText("STACK V" + data[i - 4] + "." + data[i - 5] + "." + data[i - 6]);
        	  return;
        	}
          }
      }
    } binTypeField.setText("--");
  }

  @FXML
  private void browseFirmFilePATH(ActionEvent event) throws IOException {
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle("Open File to program");
    fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Firmware files", "*.bin", "*.binary"));

    // set the starting directory
    if (MainWindowController.lastOpenFileDirWB != null && MainWindowController.lastOpenFileDirWB.exists())
      fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDirWB);

    File file = fileChooser.showOpenDialog(browseFirmFile.getScene().getWindow());
    if (file != null) {
      addToFileCombo1(file.getAbsolutePath());
      MainWindowController.lastOpenFileDirWB = file.getParentFile();
      
      // addToFileCombo1 has just selected the chosen path, so the selection equals
      // file.getAbsolutePath().
      filePath = new String(selectFirmFile.getSelectionModel().getSelectedItem());
      Path path=Paths.get(filePath);
      // An IOException from reading the file propagates out of the handler; binTypeField then
      // keeps its previous label.
      byte[] bytes=Files.readAllBytes(path);
      try {
          binaryType(bytes);
          if(configController.isStlinkTarget()) { 
              // Entries must match the "STACK V" + three-number format binaryType writes, or the
              // warning never fires.
              String[] OldStack = {"STACK V1.10.0", "STACK V1.9.0", "STACK V1.8.0", "STACK V1.7.0", "STACK V1.6.0", "STACK V1.5.0", "STACK V1.4.0", "STACK V1.3.0", "STACK V1.2.0", "STACK V1.1.1", "STACK V1.1.0", "STACK V1.0.0"};
              for (int i = 0; i < OldStack.length; i++) {
            	if (fusVersionField.getText().equals("v1.2.0.0")&&binTypeField.getText().equals(OldStack[i])) { 
            	  Alert message = new Alert(Alert.AlertType.WARNING,
            			  "STM32CubeProgrammer (v2.7 or higher) allows to install only new Wireless Stacks (v1.11.0 or higher). \n"
            			  + "To install old ones, please Use v2.6.0.",
            			  ButtonType.OK);
            	  message.setHeaderText(null);
            	  message.initOwner(binTypeField.getScene().getWindow());
            	  message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            	  message.showAndWait();
            		// Only the dialog is shown; the file stays selected and can still be used by
            		// upgradeFirmware.
            		return;
            	}
            }	
          }
      } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      }
    }
  }
  /**
   * Key files use MainWindowController.lastOpenFileDir, shared with browseUserKeyFilePATH, not the
   * firmware directory.
   */
  @FXML
  private void browseAuthKeyFilePATH(ActionEvent event) throws IOException {
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle("Open Authentication Key file to write");
    fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Authentication Key files", "*.bin"));

    // set the starting directory
    if (MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.exists()) {
      fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
    }

    File file = fileChooser.showOpenDialog(browseAuthKeyFile.getScene().getWindow());
    if (file != null) {
      addToFileCombo2(file.getAbsolutePath());
      MainWindowController.lastOpenFileDir = file.getParentFile();
    }
  }

  /**
   * Same directory handling as browseAuthKeyFilePATH, feeding the user key list through
   * addToFileCombo3.
   */
  @FXML
  private void browseUserKeyFilePATH(ActionEvent event) throws IOException {
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle("Open User Key file to write");
    fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("User Key files", "*.bin"));

    // set the starting directory
    if (MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.exists()) {
      fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
    }

    File file = fileChooser.showOpenDialog(browseUserKeyFile.getScene().getWindow());
    if (file != null) {
      addToFileCombo3(file.getAbsolutePath());
      MainWindowController.lastOpenFileDir = file.getParentFile();
    }
  }

  /**
   * Asks Programmer for the FUS state and status, then on a nonzero result reads FUS, stack and
   * operator versions from device memory at addresses picked by device id and target type. Those
   * memory reads run inside the runLater block, on the FX thread, after the worker's getRSSstate
   * call. A zero result clears every FUS field.
   */
  @FXML
  public void readFUSstate(ActionEvent event) {

    // One-element arrays act as output slots that getRSSstate fills and the inner classes can
    // read, since they capture only effectively final locals.
    final String State[] = new String[1];
    final String Status[] = new String[1];
    
    // One reference is reused for all three memory reads; each getValue() is taken right after its
    // own successful read.
    PointerByReference data = new PointerByReference();
    mainController.setProgress(0);
    mainController.setProgress(-1);
    Thread one = new Thread() {
      public void run() {
        Platform.runLater(() -> disableAll(true));
        int readStatus = 0;
        readStatus = prog.getRSSstate(State, Status);
        if (readStatus != 0) {

          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              mainController.setProgress(1);
              fusStateField.setText(State[0]);
              fusStatusField.setText(Status[0]);
              // A status of "FUS_NOT_RUNNING" in any letter case clears the three version fields
              // and skips all memory reads.
              if (Status[0].equalsIgnoreCase("FUS_NOT_RUNNING")) {
                fusVersionField.setText("");
                stackVersionField.setText("");
                fusOperatorVersionField.setText("");
              } else {

                // Stays 0 for device ids other than 0x494, 0x495 and 0x496, so the read below then
                // targets address 0.
                int fusVersionAddress = 0;
                if (configController.device.deviceId == 0x496)
                  fusVersionAddress = 0x20008030;
                if (configController.device.deviceId == 0x495) {
                  if (configController.isStlinkTarget()) {
                    fusVersionAddress = 0x20010010;
                  } else {
                    fusVersionAddress = 0x20030030;
                  }
                }
                if (configController.device.deviceId == 0x494) {
                  if (configController.isStlinkTarget()) {
                    fusVersionAddress = 0x20002F10;
                  } else {
                    fusVersionAddress = 0x20030030;
                  }
                }
                if (prog.ReadMemory(fusVersionAddress, data, 4) == 0) {
                  byte[] fusVersion = data.getValue().getByteArray(0, 4);
                  fusVersionField.setText("v" + Integer.toHexString(fusVersion[3]) + "." + Integer.toHexString(fusVersion[2]) + "."
                      + Integer.toHexString(fusVersion[1]) + "." + Integer.toHexString(fusVersion[0]));
                }

                int stackVersionAddress = 0;
                // Only device 0x495 gets a stack version; every other id shows the placeholder.
                if (configController.device.deviceId == 0x495) {
                  if (configController.isStlinkTarget()) {
                    stackVersionAddress = 0x20010014;
                  } else {
                    stackVersionAddress = 0x20030038;
                  }
                  if (prog.ReadMemory(stackVersionAddress, data, 4) == 0) {
                    byte[] stackVersion = data.getValue().getByteArray(0, 4);
                    stackVersionField.setText("v" + Integer.toHexString(stackVersion[3]) + "." + stackVersion[2] + "."
                        + Integer.toHexString(stackVersion[1]) + "." + Integer.toHexString(stackVersion[0]));
                  }
                } else {
                  stackVersionField.setText("  ------");
                }

                int fusOperatorVersionAddress = 0;
                // The operator version is read only when isStlinkTarget() is true and the device
                // is 0x494 or 0x495; every other case shows the placeholder.
                if (configController.isStlinkTarget()) {
                  if ((configController.device.deviceId == 0x494) || (configController.device.deviceId == 0x495)) {
                    fusOperatorVersionAddress = 0x08001FFC;
                    if (prog.ReadMemory(fusOperatorVersionAddress, data, 4) == 0) {
                      // Two bytes are used: byte 1 is the first number and byte 0 is split into
                      // its high and low nibble, so {0x21, 0x01} gives "v1.2.1".
                      byte[] fusOpVersion = data.getValue().getByteArray(0, 2);
                      fusOperatorVersionField
                          .setText("v" + Integer.toHexString(fusOpVersion[1]) + "." + Integer.toHexString(fusOpVersion[0] / 0x10) + "."
                              + Integer.toHexString(fusOpVersion[0] % 0x10));
                    }
                  } else {
                    fusOperatorVersionField.setText("  ------");
                  }
                } else {
                  fusOperatorVersionField.setText("  ------");
                }
              }
            }
          });
        } else {
          // A zero status from getRSSstate leaves every FUS field empty rather than showing stale
          // values.
          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              mainController.setProgress(2);
              fusStateField.clear();
              fusStatusField.clear();
              fusVersionField.clear();
              stackVersionField.clear();
              fusOperatorVersionField.clear();

            }
          });
        }

        // Runs on the FX thread after the operation. When isStlinkTarget() is true, every WB
        // control comes back and disableUserKey then reapplies the per-device user-key rule.
        // Otherwise only the bootloader subset is re-enabled.
        Platform.runLater(() -> {
          if (configController.isStlinkTarget()) {
            NotdisableWbForStlink();
            disableUserKey();
          } else if (configController.isStlinkTarget()) {
            disableAll(false);
          } else {
            disableAllForBootloader(false);
            disableUserKey();
          }
        });
      }
    };
    // The analytics request is sent on the FX thread before the worker starts.
    AnalyticsManager.sendGuiRequest("CubePRG_PF_StackInstall", "true", false);

    // Named threads identify each action in thread dumps.
    one.setName("Read State");
    one.start();
  }

  /**
   * Returns "" for an empty path or one containing "FUS" anywhere, including in a folder name, and
   * for a file name of 17 characters or fewer. Longer names keep the middle: a 20-character name
   * yields its characters 10 to 12.
   */
  private String getStackName(String sFirmwareFilePath) {

    if (sFirmwareFilePath.isEmpty() || sFirmwareFilePath.contains("FUS")) {
      return "";
    }
    File file = new File(sFirmwareFilePath);
    String sStackName = file.getName();
    if (sStackName.length() > 17) {
      // drop the 10-char prefix and the 7-char suffix of the file name
      sStackName = sStackName.substring(10, sStackName.length() - 7);
      return sStackName;
    } else {
      return "";
    }
  }

  /**
   * Validates the selected file and start address on the FX thread, copies them and the three
   * boxes into the *Fwup fields, then hands them to Programmer.firmwareUpgrade on a worker thread.
   * Each error dialog returns before any progress change other than the initial 0.
   */
  @FXML
  private void upgradeFirmware(ActionEvent event) {
    firmwareFilePathFwup = "";
    addressFwup = -1;
    firstInstallFwup = 0;
    startStackFwup = 0;
    verifyFwup = 0;

    mainController.setProgress(0);
    if (selectFirmFile.getSelectionModel().isEmpty()) {
      Alert message = new Alert(Alert.AlertType.ERROR, "Empty file path, please select the file to be loaded", ButtonType.OK);
      message.setHeaderText(null);
      message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
      message.initOwner(firmwareUpgrade.getScene().getWindow());
      message.showAndWait();
      return;
    } else
      firmwareFilePathFwup = selectFirmFile.getSelectionModel().getSelectedItem();
    // Long.decode reads "0x" or "#" as hex, a leading 0 as octal and anything else as decimal:
    // "0x08000000" gives 134217728, "08000000" fails on the digit 8 and shows "Invalid address",
    // and "1000" is decimal 1000.
    if (!startAddressField.getText().isEmpty()) {
      try {
        addressFwup = Long.decode(startAddressField.getText());
      } catch (NumberFormatException e) {
        Alert message = new Alert(Alert.AlertType.ERROR, "Invalid address", ButtonType.OK);
        message.setHeaderText(null);
        message.initOwner(firmwareUpgrade.getScene().getWindow());
        message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        message.showAndWait();
        return;
      }
    }

    // Each box becomes 1 when checked and stays 0 otherwise, the int form firmwareUpgrade takes.
    if (FirstInstall.isSelected())
      firstInstallFwup = 1;
    if (Verify.isSelected())
      verifyFwup = 1;
    if (StartStack.isSelected())
      startStackFwup = 1;

    // An empty address field leaves addressFwup at -1 and lands here; the input filter strips '-',
    // so typed text cannot decode to -1.
    if (addressFwup == -1) {
      Alert message = new Alert(Alert.AlertType.ERROR, "Empty start address field, please enter the start address", ButtonType.OK);
      message.setHeaderText(null);
      message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
      message.initOwner(firmwareUpgrade.getScene().getWindow());
      message.showAndWait();
      return;
    } else {
      mainController.setProgress(-1);
      Thread one = new Thread() {
        public void run() {
          Platform.runLater(() -> disableAll(true));
          int upgradeStatus = 0;

          // The cast keeps the low 32 bits, so an address up to 0xFFFFFFFF keeps its bit pattern
          // and 0x08000000 passes unchanged.
          upgradeStatus = prog.firmwareUpgrade(new WString(firmwareFilePathFwup), (int) addressFwup, firstInstallFwup, startStackFwup,
              verifyFwup);
          if (upgradeStatus != 0) {
            Platform.runLater(new Runnable() {
              @Override
              public void run() {
                mainController.setProgress(1);
              }
            });
          } else {
            Platform.runLater(new Runnable() {
              @Override
              public void run() {
                mainController.setProgress(2);
              }
            });
          }

          // The FUS fields are cleared after each action, so values shown always come from a later
          // readFUSstate.
          Platform.runLater(() -> {
            if (configController.isStlinkTarget()) {
              NotdisableWbForStlink();
              disableUserKey();
            } else if (configController.isStlinkTarget()) {
              disableAll(false);
            } else {
              disableAllForBootloader(false);
              disableUserKey();
            }
            fusStateField.clear();
            fusStatusField.clear();
            fusVersionField.clear();
            stackVersionField.clear();
            fusOperatorVersionField.clear();
          });

        }
      };
      // A stack file sends its trimmed name as the analytics value; FUS files and short names send
      // "true".
      String sStackName = getStackName(firmwareFilePathFwup);
      if (sStackName.isEmpty()) {
        // FUS
        AnalyticsManager.sendGuiRequest("CubePRG_PF_StackInstall", "true", false);
      } else {
        // WS
        AnalyticsManager.sendGuiRequest("CubePRG_PF_StackInstall", sStackName, false);
      }
      one.setName("Firmware upgrade");
      one.start();
    }
  }

  /**
   * Runs Programmer.firmwareDelete with no confirmation dialog, then follows the same disable,
   * report, re-enable and clear steps as upgradeFirmware's worker.
   */
  @FXML
  private void deleteFirmware(ActionEvent event) {
    mainController.setProgress(0);
    mainController.setProgress(-1);
    Thread one = new Thread() {
      public void run() {
        Platform.runLater(() -> disableAll(true));
        int deleteStatus = 0;
        deleteStatus = prog.firmwareDelete();
        if (deleteStatus != 0) {
          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              mainController.setProgress(1);
            }
          });
        } else {
          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              mainController.setProgress(2);
            }
          });
        }
        Platform.runLater(() -> {
          if (configController.isStlinkTarget()) {
            NotdisableWbForStlink();
            disableUserKey();
          } else if (configController.isStlinkTarget()) {
            disableAll(false);
          } else {
            disableAllForBootloader(false);
            disableUserKey();
          }
          fusStateField.clear();
          fusStatusField.clear();
          fusVersionField.clear();
          stackVersionField.clear();
          fusOperatorVersionField.clear();
        });

      }
    };
    AnalyticsManager.sendGuiRequest("CubePRG_PF_StackInstall", "true", false);

    one.setName("Firmware delete");
    one.start();
  }

  /**
   * Everything happens only when antiRollBack.isPressed() is false; the user must confirm through
   * a dialog whose buttons are relabelled "Do Not Apply" and "Apply Anti-Rollback".
   */
  @FXML
  private void enableAntiRollBack(ActionEvent event) {
    if (!antiRollBack.isPressed()) {
      Alert alert1 = new Alert(Alert.AlertType.CONFIRMATION,
          "If Anti-Rollback needs to be activated, please make sure to activate it with FUS version >= V1.2.0"
              + " and after successfully installing a wireless stack (without deleting it)."
              + " Otherwise, further wireless stack installation will be blocked",
          ButtonType.OK, ButtonType.CANCEL);
      alert1.setHeaderText(null);
      alert1.initOwner(antiRollBack.getScene().getWindow());
      ((Button) alert1.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
      ((Button) alert1.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply Anti-Rollback");
      Optional<ButtonType> result1 = alert1.showAndWait();
      // Only an explicit Cancel result stops here; any other result goes on to run the action.
      if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {// do nothing
        return;
      }
      mainController.setProgress(0);
      mainController.setProgress(-1);
      Thread one = new Thread() {
        public void run() {
          Platform.runLater(() -> disableAll(true));
          int antiRollBackStatus = 0;
          antiRollBackStatus = prog.antiRollBack();
          if (antiRollBackStatus != 0) {
            Platform.runLater(new Runnable() {
              @Override
              public void run() {
                mainController.setProgress(1);
              }
            });
          } else {
            Platform.runLater(new Runnable() {
              @Override
              public void run() {
                mainController.setProgress(2);
              }
            });
          }
          Platform.runLater(() -> {
            if (configController.isStlinkTarget()) {
              NotdisableWbForStlink();
              disableUserKey();
            } else if (configController.isStlinkTarget()) {
              disableAll(false);
            } else {
              disableAllForBootloader(false);
              disableUserKey();
            }
            fusStateField.clear();
            fusStatusField.clear();
            fusVersionField.clear();
            stackVersionField.clear();
            fusOperatorVersionField.clear();
          });

        }
      };
      AnalyticsManager.sendGuiRequest("CubePRG_PF_StackInstall", "true", false);
      one.setName("Anti Roll-Back");
      one.start();
    }
  }

  /**
   * Same worker pattern as deleteFirmware, calling Programmer.startFus.
   */
  @FXML
  private void enableStartFus(ActionEvent event) {
    mainController.setProgress(0);
    mainController.setProgress(-1);
    Thread one = new Thread() {
      public void run() {
        Platform.runLater(() -> disableAll(true));
        int startFusStatus = 0;
        startFusStatus = prog.startFus();
        if (startFusStatus != 0) {
          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              mainController.setProgress(1);
            }
          });
        } else {
          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              mainController.setProgress(2);
            }
          });
        }
        Platform.runLater(() -> {
          if (configController.isStlinkTarget()) {
            NotdisableWbForStlink();
            disableUserKey();
          } else if (configController.isStlinkTarget()) {
            disableAll(false);
          } else {
            disableAllForBootloader(false);
            disableUserKey();
          }
          fusStateField.clear();
          fusStatusField.clear();
          fusVersionField.clear();
          stackVersionField.clear();
          fusOperatorVersionField.clear();
        });

      }
    };
    AnalyticsManager.sendGuiRequest("CubePRG_PF_StackInstall", "true", false);
    one.setName("Fus Start");
    one.start();
  }

  /**
   * Same worker pattern as deleteFirmware, calling Programmer.startWirelessStack; this one sends
   * no analytics request.
   */
  @FXML
  private void startWirelessStack(ActionEvent event) {
    mainController.setProgress(0);
    mainController.setProgress(-1);
    Thread one = new Thread() {
      public void run() {
        Platform.runLater(() -> disableAll(true));
        int startStackStatus = 0;
        startStackStatus = prog.startWirelessStack();
        if (startStackStatus != 0) {
          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              mainController.setProgress(1);
            }
          });
        } else {
          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              mainController.setProgress(2);
            }
          });
        }
        Platform.runLater(() -> {
          if (configController.isStlinkTarget()) {
            NotdisableWbForStlink();
            disableUserKey();
          } else if (configController.isStlinkTarget()) {
            disableAll(false);
          } else {
            disableAllForBootloader(false);
            disableUserKey();
          }
          fusStateField.clear();
          fusStatusField.clear();
          fusVersionField.clear();
          stackVersionField.clear();
          fusOperatorVersionField.clear();
        });

      }
    };
    one.setName("Start Wireless Stack");
    one.start();
  }

  /**
   * Requires a selected authentication key file, then runs Programmer.updateAuthKey on a worker.
   * When isStlinkTarget() is true, re-enabling goes through disableAll(false), which enables all
   * controls without disableUserKey's per-device rule.
   */
  @FXML
  private void updateAuthKey(ActionEvent event) {
    Programmer programmer = Programmer.getInstance();

    if (selectAuthKeyFile.getSelectionModel().isEmpty()) {
      Alert message = new Alert(Alert.AlertType.ERROR, "Empty file path, please select the file to be loaded", ButtonType.OK);
      message.setHeaderText(null);
      message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
      message.initOwner(updateKey.getScene().getWindow());
      message.showAndWait();
      return;
    } else {
      // Copied into a field so the worker reads the path chosen at click time.
      authKeyFilePath = new String(selectAuthKeyFile.getSelectionModel().getSelectedItem());
    }

    mainController.setProgress(0);
    mainController.setProgress(-1);
    Thread one = new Thread() {
      public void run() {
        Platform.runLater(() -> disableAll(true));
        int updateKeyStatus = 0;
        updateKeyStatus = programmer.updateAuthKey(new WString(authKeyFilePath));
        if (updateKeyStatus != 0) {
          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              mainController.setProgress(1);
            }
          });
        } else {
          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              mainController.setProgress(2);
            }
          });
        }
        Platform.runLater(() -> {
          if (configController.isStlinkTarget()) {
            disableAll(false);
          } else {
            disableAllForBootloader(false);
            disableUserKey();
          }
        });
      }
    };
    one.setName("Update Authentication Key");
    one.start();
  }

  /**
   * Runs only when lockKey.isPressed() is false, and only after the confirmation dialog returns
   * OK; Cancel or any other result does nothing.
   */
  @FXML
  private void lockAuthKey(ActionEvent event) {
    if (!lockKey.isPressed()) {
      Alert alert1 = new Alert(Alert.AlertType.CONFIRMATION,
          "Locking the Authentication Key is irreversible. You won't be able to change this key in the future.\nAre you sure you want to proceed ?", ButtonType.OK, ButtonType.CANCEL);
      alert1.setHeaderText(null);
      alert1.initOwner(lockKey.getScene().getWindow());
      ((Button) alert1.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
      ((Button) alert1.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply Lock AuthKey");
      Optional<ButtonType> result1 = alert1.showAndWait();
      if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
        return;
      }
      if (result1.isPresent() && result1.get() == ButtonType.OK) {
        mainController.setProgress(0);
        mainController.setProgress(-1);
        Thread one = new Thread() {
          public void run() {
            Platform.runLater(() -> disableAll(true));
            int lockKeyStatus = 0;
            lockKeyStatus = prog.authKeyLock();
            if (lockKeyStatus != 0) {
              Platform.runLater(new Runnable() {
                @Override
                public void run() {
                  mainController.setProgress(1);
                }
              });
            } else {
              Platform.runLater(new Runnable() {
                @Override
                public void run() {
                  mainController.setProgress(2);
                }
              });
            }
            Platform.runLater(() -> {
              if (configController.isStlinkTarget()) {
                disableAll(false);
              } else {
                disableAllForBootloader(false);
                disableUserKey();
              }
            });
          }
        };
        one.setName("Lock Authentication Key");
        one.start();
      }
    }
  }

  /**
   * Requires a selected user key file, maps the chosen type label to keyType (Simple 0x01, Master
   * 0x02, Encrypted 0x03) and runs Programmer.writeUserKey on a worker with both.
   */
  @FXML
  private void writeUserKey(ActionEvent event) {
    Programmer programmer = Programmer.getInstance();

    if (selectUserKeyFile.getSelectionModel().isEmpty()) {
      Alert message = new Alert(Alert.AlertType.ERROR, "Empty file path, please select the file to be loaded", ButtonType.OK);
      message.setHeaderText(null);
      message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
      message.initOwner(writeKey.getScene().getWindow());
      message.showAndWait();
      return;
    } else {
      userKeyfilePath = new String(selectUserKeyFile.getSelectionModel().getSelectedItem());
    }

    // initialize and resetAll select index 0, so a label is normally selected when this switch
    // runs.
    switch (userKeyType.getSelectionModel().getSelectedItem()) {
    case "Simple":
      keyType = 0x01;
      break;
    case "Master":
      keyType = 0x02;
      break;
    case "Encrypted":
      keyType = 0x03;
      break;
    default:
      break;
    }

    mainController.setProgress(0);
    mainController.setProgress(-1);
    Thread one = new Thread() {
      public void run() {
        Platform.runLater(() -> disableAll(true));
        int writeKeyStatus = 0;
        writeKeyStatus = programmer.writeUserKey(new WString(userKeyfilePath), keyType);
        if (writeKeyStatus != 0) {
          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              mainController.setProgress(1);
            }
          });
        } else {
          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              mainController.setProgress(2);
            }
          });
        }
        // Unlike the other workers, the bootloader branch here does not call disableUserKey
        // afterwards.
        Platform.runLater(() -> {
          if (configController.isStlinkTarget()) {
            disableAll(false);
          } else {
            disableAllForBootloader(false);
          }
        });
      }
    };
    one.setName("Write user key");
    one.start();
  }

  /**
   * Restores defaults: the key lists are emptied, StartStack is checked, the other boxes are cleared
   * and the first key type is selected. Clearing startAddressField also empties
   * wbStartAddressField through its listener.
   */
  public void resetAll() {
    // The firmware list, filesList and stackVersionField are left as they are.
    selectAuthKeyFile.getItems().clear();
    selectUserKeyFile.getItems().clear();
    FirstInstall.setSelected(false);
    Verify.setSelected(false);
    StartStack.setSelected(true);
    startAddressField.clear();
    binTypeField.setText("--");
    fusStateField.clear();
    fusStatusField.clear();
    fusVersionField.clear();
    fusOperatorVersionField.clear();
    userKeyType.getSelectionModel().select(0);
  }

  /**
   * Sets the disabled state of every control the panel declares, then stops configController's
   * connection monitor for true and starts it for false; the null check lets this run before
   * getInstance.
   */
  public void disableAll(boolean val) {
    selectFirmFile.setDisable(val);
    selectAuthKeyFile.setDisable(val);
    selectUserKeyFile.setDisable(val);
    FirstInstall.setDisable(val);
    Verify.setDisable(val);
    StartStack.setDisable(val);
    startAddressField.setDisable(val);
    browseFirmFile.setDisable(val);
    browseAuthKeyFile.setDisable(val);
    browseUserKeyFile.setDisable(val);
    firmwareUpgrade.setDisable(val);
    firmwareDelete.setDisable(val);
    antiRollBack.setDisable(val);
    startFus.setDisable(val);
    startWSstack.setDisable(val);
    lockKey.setDisable(val);
    writeKey.setDisable(val);
    updateKey.setDisable(val);
    readState.setDisable(val);
    userKeyType.setDisable(val);
    if (configController != null) {
      if (val) {
        configController.stopConnectionMonitor();
      } else {
        configController.startConnectionMonitor();
      }
    }
  }

  /**
   * Same as disableAll except that firmwareDelete, antiRollBack, startFus and startWSstack keep
   * their current state, as disableWbForBootloader set it.
   */
  public void disableAllForBootloader(boolean val) {
    selectFirmFile.setDisable(val);
    selectAuthKeyFile.setDisable(val);
    selectUserKeyFile.setDisable(val);
    FirstInstall.setDisable(val);
    Verify.setDisable(val);
    StartStack.setDisable(val);
    startAddressField.setDisable(val);
    browseFirmFile.setDisable(val);
    browseAuthKeyFile.setDisable(val);
    browseUserKeyFile.setDisable(val);
    firmwareUpgrade.setDisable(val);
    lockKey.setDisable(val);
    writeKey.setDisable(val);
    updateKey.setDisable(val);
    readState.setDisable(val);
    userKeyType.setDisable(val);
    if (configController != null) {
      if (val) {
        configController.stopConnectionMonitor();
      } else {
        configController.startConnectionMonitor();
      }
    }
  }

  /**
   * Stores the ConfigController; despite the name it returns nothing and creates nothing.
   */
  public void getInstance(ConfigController controller) {
    configController = controller;
  }

  /**
   * Only StartStack is disabled; NotdisableWbForStlink never re-enables it, so it stays disabled
   * through later actions.
   */
  public void disableWbForStlink() {
    StartStack.setDisable(true);
  }

  public void enableWbForBootloader() {
    readState.setDisable(false);
    lockKey.setDisable(false);
    writeKey.setDisable(false);
    updateKey.setDisable(false);
    browseAuthKeyFile.setDisable(false);
    browseUserKeyFile.setDisable(false);
    userKeyType.setDisable(false);
    selectAuthKeyFile.setDisable(false);
    selectUserKeyFile.setDisable(false);
  }

  /**
   * Also resets the tooltip texts of the upgrade and read-state buttons.
   */
  public void disableWbForBootloader() {
    startWSstack.setDisable(true);
    antiRollBack.setDisable(true);
    startFus.setDisable(true);
    firmwareUpgradeTooltip.setText("Upgrade Stack or FUS");
    readStateTooltip.setText("Return FUS information");
  }

  /**
   * Enables every control except StartStack; unlike disableAll(false) it does not start the
   * connection monitor.
   */
  public void NotdisableWbForStlink() {
    lockKey.setDisable(false);
    writeKey.setDisable(false);
    updateKey.setDisable(false);
    browseAuthKeyFile.setDisable(false);
    browseUserKeyFile.setDisable(false);
    userKeyType.setDisable(false);
    selectAuthKeyFile.setDisable(false);
    selectUserKeyFile.setDisable(false);

    startWSstack.setDisable(false);
    readState.setDisable(false);
    firmwareDelete.setDisable(false);
    antiRollBack.setDisable(false);
    startFus.setDisable(false);
    selectFirmFile.setDisable(false);
    startAddressField.setDisable(false);
    FirstInstall.setDisable(false);
    Verify.setDisable(false);
    firmwareUpgrade.setDisable(false);
    browseFirmFile.setDisable(false);
  }

  /**
   * Device 0x494 disables the user key browse button, write button and type list; every other
   * device enables them. selectUserKeyFile is left as it is, and configController must already be
   * set.
   */
  public void disableUserKey() {
    if (configController.device.deviceId == 0x494) {
      browseUserKeyFile.setDisable(true);
      writeKey.setDisable(true);
      userKeyType.setDisable(true);
    } else {
      browseUserKeyFile.setDisable(false);
      writeKey.setDisable(false);
      userKeyType.setDisable(false);
    }
  }

  /**
   * Lets each of the three combo boxes accept dragged files and adds each dropped path through
   * that box's own addToFileCombo method. Dropped files use getPath while the choosers use
   * getAbsolutePath, and duplicates are detected by string equality.
   */
  private void makeDragNDrop() {

    selectFirmFile.setOnDragOver(new EventHandler<DragEvent>() {
      @Override
      public void handle(DragEvent event) {
        Dragboard db = event.getDragboard();
        // Only drags that carry files are accepted, so dropping plain text does nothing.
        if (db.hasFiles()) {
          event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
        }
      }
    });

    selectFirmFile.setOnDragDropped(new EventHandler<DragEvent>() {
      @Override
      public void handle(DragEvent event) {

        Dragboard db = event.getDragboard();
        boolean success = false;
        if (db.hasFiles()) {
          // Several files dropped at once are added in order, each one possibly evicting the
          // oldest entry, and the last one ends up selected.
          for (int i = 0; i < db.getFiles().size(); i++) {
            addToFileCombo1(db.getFiles().get(i).getPath());
            System.out.println(db.getFiles().get(i).getPath());
          }
          success = true;
        }
        event.setDropCompleted(success);
      }
    });

    selectAuthKeyFile.setOnDragOver(new EventHandler<DragEvent>() {
      @Override
      public void handle(DragEvent event) {
        Dragboard db = event.getDragboard();
        if (db.hasFiles()) {
          event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
        }
      }
    });

    selectAuthKeyFile.setOnDragDropped(new EventHandler<DragEvent>() {
      @Override
      public void handle(DragEvent event) {

        Dragboard db = event.getDragboard();
        boolean success = false;
        if (db.hasFiles()) {
          for (int i = 0; i < db.getFiles().size(); i++) {
            addToFileCombo2(db.getFiles().get(i).getPath());
            System.out.println(db.getFiles().get(i).getPath());
          }
          success = true;
        }
        event.setDropCompleted(success);
      }
    });

    selectUserKeyFile.setOnDragOver(new EventHandler<DragEvent>() {
      @Override
      public void handle(DragEvent event) {
        Dragboard db = event.getDragboard();
        if (db.hasFiles()) {
          event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
        }
      }
    });

    selectUserKeyFile.setOnDragDropped(new EventHandler<DragEvent>() {
      @Override
      public void handle(DragEvent event) {

        Dragboard db = event.getDragboard();
        boolean success = false;
        if (db.hasFiles()) {
          for (int i = 0; i < db.getFiles().size(); i++) {
            addToFileCombo3(db.getFiles().get(i).getPath());
            System.out.println(db.getFiles().get(i).getPath());
          }
          success = true;
        }
        event.setDropCompleted(success);
      }
    });

  }

  /**
   * Uses reflection to reach the object in Tooltip's BEHAVIOR field and replaces the key frames of
   * its hideTimer with a single 10000 ms frame, lengthening how long the tooltip stays shown. If a
   * field lookup, setAccessible or the cast fails, the exception is printed and the timing stays
   * as it was.
   */
  public static void hackTooltipTiming(Tooltip tooltip) {
    try {
      Field fieldBehavior = tooltip.getClass().getDeclaredField("BEHAVIOR");
      fieldBehavior.setAccessible(true);
      Object objBehavior = fieldBehavior.get(tooltip);

      Field fieldTimer = objBehavior.getClass().getDeclaredField("hideTimer");
      fieldTimer.setAccessible(true);
      Timeline objTimer = (Timeline) fieldTimer.get(objBehavior);

      objTimer.getKeyFrames().clear();
      objTimer.getKeyFrames().add(new KeyFrame(new Duration(10000)));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  static class SfsaForDories {
    public static int DORY1MSFSA = 0x80F4000;
    public static int DORY640KSFSA = 0x80A0000;
    public static int LITTLEDORYSFSA = 0x8074000;
    public static int TINYDORYSFSA = 0x8046000;
  }

}
