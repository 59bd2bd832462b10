/*
 * Drives a JavaFX security window whose tabs handle password-protected RDP regression, SFI/SFIx
 * and SSP secure programming, OB key provisioning and debug authentication. Handlers read FXML
 * controls or static fields and validate them with error dialogs. They then pass JNA strings and
 * pointers to the shared Programmer instance and report the outcome through MainWindowController's
 * progress bar and percent label. ConfigController supplies the connection state, device id and
 * connect or disconnect calls, so setConfigController (or getInstance) and setMainWindowController
 * must run before any initialize* method or handler. Static fields carry passwords, chosen paths
 * and recent-file lists across controller instances, and the longer programming and MPU requests
 * run as Tasks on daemon threads.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Skin;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import org.apache.commons.lang3.SystemUtils;

/**
 * Only initialize runs when FXML loads. The RDP, SFI, SSP and provisioning tabs are set up by
 * their public initialize* methods, which must be called after the two other controllers are
 * injected because each of them reads configController.
 */
public class SecurityWindowController implements Initializable{
	/*********RDP regression with password**************/
	@FXML
	private TextField PasswordRDP1First;
	@FXML
	private TextField PasswordRDP1Second;
	/**
	 * Hex text of the OEM1 key's first 32-bit half. A listener keeps it equal to
	 * PasswordRDP1First, and initializeRDPRegwithPasssword writes it back into the field, so the
	 * value outlives the controller; the lock and unlock handlers decode this string, not the
	 * field.
	 */
	public static String PasswRDP1First="";
	/**
	 * Second half of the OEM1 key, mirrored from PasswordRDP1Second in the same way; the handlers
	 * require both halves to be non-empty and ten characters long.
	 */
	public static String PasswRDP1Second="";
	@FXML
	private Button LockRDP1;
	@FXML
	private Button UnlockRDP1;
	@FXML
	private TextField OEM1status;
	@FXML
	private Button DisablePswdRDP1;
	
	@FXML
	private TextField PasswordRDP2First;
	@FXML
	private TextField PasswordRDP2Second;
	/**
	 * OEM2 counterparts of the two strings above, used by browseLockrdp2 and browseUnlockrdp2
	 * under the same rules.
	 */
	public static String PasswRDP2First="";
	public static String PasswRDP2Second="";
	@FXML
	private Button LockRDP2;
	@FXML
	private Button UnlockRDP2;
	@FXML
	private TextField OEM2status;
	@FXML
	private Button DisablePswdRDP2;
	

	
	@FXML
	private TextField AuthID;
	
	@FXML public Tab RDPRegPswd;
	@FXML 
	HBox CobraPicture;
	/**
	 * Text put into AuthID by initializeRDPRegwithPasssword; this class never assigns it, while
	 * refreshAuthID writes AuthID directly.
	 */
	public static String Authh="";
	/**
	 * Single Programmer instance shared with the rest of the program; every device operation in
	 * this class goes through it, including the raw buffers used by debug authentication.
	 */
	private Programmer prog=Programmer.getInstance();
	/**
	 * Set by setConfigController or getInstance; most handlers dereference it for isConnected,
	 * device.deviceId, stlinkPort and the connect, disconnect and connection-monitor calls.
	 */
	private ConfigController configController;
	/*******************SFI*******************/
	@FXML 
	public Tab SFI;
	@FXML
	private RadioButton sfiWithLicense;
	@FXML
	private RadioButton sfiWithHsm;
	/**
	 * Makes the license and HSM radio buttons of the SFI tab mutually exclusive; created in
	 * initializeSFIinterface.
	 */
	private ToggleGroup togo;
	
	@FXML
	public Hyperlink TPCHypLink;
	@FXML
	private Button browseSfiLicenseFile;
	@FXML
	private ComboBox<String> sfiLicenseFile;
    /**
     * Last SFI license path chosen or selected; initializeSFIinterface reselects it when it is
     * still in the recent list, otherwise it selects the newest entry.
     */
    public static String filePathLicense;
    /**
     * Recent SFI license paths, oldest first, shared by all instances. The browse handler keeps it
     * aligned with the combo items and caps both at eleven entries by dropping index 0.
     */
    public static ArrayList<String> sfiLicenseFilesList = new ArrayList<String>();
    @FXML
	private Button browseSfiFile;
	@FXML
	private ComboBox<String> selectSfiFile;
    /**
     * Last SFI/SFIx file path, updated by browseSfiFile and by the combo editor listener, and
     * reselected on initialization.
     */
    public static String filePathSFI;
    /**
     * Recent SFI/SFIx paths with the same eleven-entry cap and oldest-first order as the license
     * list.
     */
    public static ArrayList<String> sfiFilesList = new ArrayList<String>();
    @FXML
	private Button browseRSSeFile;
	@FXML
	private ComboBox<String> selectRSSeFile;
    /**
     * RSSe path, set by browseRSSeFile or chosen by rsseAutomaticSelection from the device id.
     */
    public static String filePathRSSe;
    /**
     * Recent RSSe paths, copied into selectRSSeFile only for the device ids listed in
     * initializeSFIinterface.
     */
    public static ArrayList<String> RSSeFilesList = new ArrayList<String>();
    
    @FXML 
	public HBox RSSE;
    @FXML
	private TextField externalLoader;
    /**
     * Name of the last external loader selected in ExternalWindowController, shown in the
     * externalLoader field.
     */
    public static String externaLoader="";

	@FXML
	private Button certificate;
	@FXML
	private Text ProductId;
	
	@FXML
	private Spinner<Integer> hsmSlotID;
	
	@FXML
	private Button hsmGetInfo;
	
	@FXML
	private Button sspHsmGetInfo;

	@FXML
	private TableView<HsmModel> hsmInfo;
	
	@FXML
	private TableView<HsmModel> sspHsmInfo;

	@FXML
    private TableColumn hsmHeader;
    @FXML
	private TableColumn hsmInfos;
    /**
     * Five label/value rows for the SFI tab's HSM table; refreshHSM clears and refills this same
     * list, so the bound table updates in place.
     */
    ObservableList<HsmModel> hsmData = FXCollections.observableArrayList();

    /************SFI parsed info**********************/

    @FXML
	private TableView<ParsedInfoModel> ParsedSFIInfo;
    /**
     * One row per segment of the selected SFI file, rebuilt by SFIParsedInfo.
     */
    ObservableList<ParsedInfoModel> ParsedSFIData = FXCollections.observableArrayList();
    @FXML
	private TableColumn Index;
    @FXML
    private TableColumn Type;
    @FXML
    private TableColumn Size;
    @FXML
    private TableColumn Address;
    @FXML
    private Button startSfiProgramming;
    
    
    /******************SSP*********************/
    @FXML 
	public Tab SSP;
    	
	@FXML
	private Button browseSspLicenseFile;
	@FXML
	private ComboBox<String> sspLicenseFile;
    /**
     * Recent SSP license paths, capped at eleven entries like the SFI lists and restored by
     * initializeSSPinterface.
     */
    public static ArrayList<String> sspLicenseFilesList = new ArrayList<String>();
    @FXML
	private Button browseSspFile;
	@FXML
	private ComboBox<String> selectSspFile;
    /**
     * Recent SSP file paths, capped at eleven entries and restored by initializeSSPinterface.
     */
    public static ArrayList<String> sspFilesList = new ArrayList<String>();
    public static String filePathSSP;
    
    @FXML
	private ComboBox<String> selectTfaFile;
    /**
     * Last TFA-SSP path, reselected by initializeSSPinterface when it is still listed.
     */
    public static String filePathTFA;
	@FXML
	private Button browseTfaFile;
    /**
     * Recent TFA-SSP paths with the same eleven-entry cap.
     */
    public static ArrayList<String> tfaFilesList = new ArrayList<String>();
    
    @FXML
    private Button startSspProgramming;
    @FXML
	private RadioButton sspWithLicense;
	@FXML
	private RadioButton sspWithHsm;
	/**
	 * Groups sspWithLicense and sspWithHsm; created only when initializeSSPinterface reaches its
	 * setup part, that is, for a connected MPU target.
	 */
	private ToggleGroup ssptogo;
	@FXML
	private Spinner<Integer> sspHsmSlotID;
	/**
	 * HSM rows for the SSP tab, filled and refreshed like hsmData.
	 */
	ObservableList<HsmModel> sspHsmData = FXCollections.observableArrayList();
	@FXML
	private Button mpuCertificate;
	@FXML
	private Text sspProductId;
	@FXML
	private Button mpuGetLicense;
	/**
	 * Path of the selected TFA-SSP file, or "" when none is selected; kept as a field so the MPU
	 * certificate, license and product-id Tasks can read it from their worker thread.
	 */
	public String tfaFile="";
	@FXML
	public Hyperlink sspTPCHypLink;
	    /**
	     * Last SSP license path, reselected by initializeSSPinterface.
	     */
	    public static String sspFilePathLicense;
		
		@FXML
		private Text sspActualPhase;

		@FXML
		private Button KB;
		@FXML
		private Button CB;
		@FXML
		private Button BP;
		@FXML
		private Button BS;
		@FXML
		private Button BD;
		@FXML
		private Button BC;
		@FXML
		private VBox V1;
		@FXML
		private VBox V2;
		@FXML
		private VBox V3;
		@FXML
		private VBox V4;
		@FXML
		private HBox H1;
		@FXML
		private HBox H2;
		@FXML
		private HBox H3;
		@FXML
		private HBox H4;
		@FXML
		private HBox s1;
		@FXML
		private HBox s2;
		@FXML
		private HBox s3;
		@FXML
		private HBox s3b;
		@FXML
		private HBox e3b;
		@FXML
		private HBox e1;
		@FXML
		private HBox e2;
		@FXML
		private HBox e3;
	
	 /********************Provisioning*****************************/
	@FXML
	private Tab OBKeyProv;
	@FXML
    ScrollPane sp;
	@FXML 
	public Label description;
    @FXML
    public Button browseobk;
    @FXML
    public Button pwdbrowse;
    @FXML
    private TableView<parsed> obk;
    @FXML
    private TableView<permissions> check;
    @FXML
    private TableView<permissions> fake;
    @FXML
    private TableView<parsed> DiscoveryTab;
    @FXML
    private ComboBox<String> obklist;
    
    @FXML
    private ComboBox<String> pwdlist;
    
    @FXML
    private ComboBox<String> keylist;
    @FXML
    private ComboBox<String> certlist;
    /**
     * Recent OBK file paths, capped at eleven entries by browseobkfile.
     */
    public static ArrayList<String> obkFilesList = new ArrayList<String>();
    
    /**
     * Recent password file paths for debug authentication, appended by PwdBrowse.
     */
    public static ArrayList<String> pwdfilesList = new ArrayList<String>();
    
    /**
     * Recent key (.pem) paths appended by keybrowse.
     */
    public static ArrayList<String> keyfilesList = new ArrayList<String>();
    /**
     * Recent certificate paths appended by certbrowse.
     */
    public static ArrayList<String> certfilesList = new ArrayList<String>();
    /**
     * Three rows (Destination, Size, Do Encrypt) of the OBK table; browseobkfile replaces them
     * with values read from the file header.
     */
    ObservableList<parsed> parsedData = FXCollections.observableArrayList();

    /**
     * Four rows of the discovery table: locking mechanism, SoC ID, life cycle and device ID.
     * initializeDebugAuth resets them to "--".
     */
    ObservableList<parsed> discoveryParams = FXCollections.observableArrayList();
    /**
     * Eight permission rows. Their radio buttons all join the shared group, so at most one
     * permission is selected at a time.
     */
    ObservableList<permissions> permissionData = FXCollections.observableArrayList();
    @FXML
    public Tab DA;
    /**
     * Set by setMainWindowController and null until then; every handler that reports progress
     * dereferences it.
     */
    private MainWindowController mainController=null;
  
  /**
   * Stores the ConfigController exactly as setConfigController does and returns nothing.
   */
  public void getInstance(ConfigController controller){
  	configController=controller;
  }
	
    /**
     * Resets only the debug-authentication view here. FXML loading does not set configController,
     * so the other tabs wait for their initialize* calls.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
		/********DA******/
    	initializeDebugAuth();
	}
    
 
 	/**
 	 * Wires the four key-half fields. For each field the hex filter is registered first, then the
 	 * saved static text is restored, then the listener that copies the field back into the static
 	 * string. Because the copy listener does not exist yet, the restore does not write the static
 	 * string. Finally the method shows Authh and, when a target is connected, reads the OEM lock
 	 * status.
 	 */
 	public void initializeRDPRegwithPasssword() {


		// Strip non-hexadecimal characters from the field
		PasswordRDP1First.textProperty().addListener(new ChangeListener<String>() {
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// The test allows only hex digits, but the replacement also keeps 'x', so "0x"
				// prefixes survive. Typing "0x12G4" leaves "0x124". "0x1234" fails the test yet is
				// rewritten unchanged, which fires no further change.
				if (!newValue.matches("[0-9a-fA-F]*")) {
					PasswordRDP1First.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
				}
			}
		});
		PasswordRDP1First.setText(PasswRDP1First);
		PasswordRDP1First.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Any edit, including the filter's rewrite, lands in the static string that the
				// lock, unlock and disable handlers read.
				PasswRDP1First = PasswordRDP1First.getText();
			}
		});
		PasswordRDP1Second.textProperty().addListener(new ChangeListener<String>() {
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("[0-9a-fA-F]*")) {
					PasswordRDP1Second.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
				}
			}
		});
		PasswordRDP1Second.setText(PasswRDP1Second);

		PasswordRDP1Second.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				PasswRDP1Second = PasswordRDP1Second.getText();
			}
		});


		//PasswordRDP2
		PasswordRDP2First.textProperty().addListener(new ChangeListener<String>() {
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("[0-9a-fA-F]*")) {
					PasswordRDP2First.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
				}
			}
		});
		PasswordRDP2First.setText(PasswRDP2First);
		PasswordRDP2First.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				PasswRDP2First = PasswordRDP2First.getText();
			}
		});
		PasswordRDP2Second.textProperty().addListener(new ChangeListener<String>() {
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("[0-9a-fA-F]*")) {
					PasswordRDP2Second.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
				}
			}
		});
		PasswordRDP2Second.setText(PasswRDP2Second);
		PasswordRDP2Second.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				PasswRDP2Second = PasswordRDP2Second.getText();
			}
		});
		
		// Authh is shown without any device query; refreshAuthID is the path that reads the value
		// from the target.
		AuthID.setText(Authh);
		// OemStatus talks to the device, so it runs only when a target is connected; otherwise
		// both status fields are blanked.
		if(configController.isConnected) {
			OemStatus();
		}else {
			OEM1status.setText("");
			OEM2status.setText("");
		}
	}

	/**
	 * Locks or removes RDP regression from level 1 with the 64-bit OEM1 key, split into two 32-bit
	 * halves. It checks the static strings for presence, decodability and a ten-character length.
	 * It then asks for confirmation, with wording that depends on the key, calls LockRDP1 on the
	 * JavaFX thread and reconnects when the call returns nonzero.
	 */
	@FXML
	private void browseLockrdp1(ActionEvent event){

		//unsigned int
		long firstHalfPassword = 0;
		long secondHalfPassword = 0;
		// An empty half only shows the error; the else branch below is skipped and no device call
		// is made.
		if(PasswRDP1First.isEmpty() || PasswRDP1Second.isEmpty()) {
			Alert message=new Alert(AlertType.ERROR, "Your OEM1 key must be composed of 64 bits", ButtonType.OK);
			message.setHeaderText(null);
			message.initOwner(LockRDP1.getScene().getWindow());
			message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
			message.showAndWait();
		} 
		else {
			if(!PasswRDP1First.isEmpty()&&!PasswRDP1Second.isEmpty()) {
				try {
					// Long.decode accepts a "0x" or "#" prefix for hex, a leading 0 for octal, and
					// decimal otherwise. A long is used so that a full 32-bit half such as
					// 0xFFFFFFFF becomes 4294967295 without going negative. A string that does not
					// decode stops here with an error.
					firstHalfPassword = Long.decode(PasswRDP1First);
					secondHalfPassword= Long.decode(PasswRDP1Second);
				}
				catch (NumberFormatException e) {

					Alert message=new Alert(AlertType.ERROR, "Invalid address", ButtonType.OK);
					message.setHeaderText(null);
					message.initOwner(LockRDP1.getScene().getWindow());
					message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
					message.showAndWait();
					return;
				}
			}
			// Length is counted in characters after decoding, so "0x" plus eight hex digits, e.g.
			// "0x12345678", passes, while "0x1234" or "12345678" is rejected.
			if (PasswRDP1First.length() != 10 || PasswRDP1Second.length() != 10) {
				Alert message=new Alert(AlertType.ERROR, "Your OEM1 key must be composed of 64 bits: first & Second Size must be 32bits ", ButtonType.OK);
				message.setHeaderText(null);
				message.initOwner(LockRDP1.getScene().getWindow());
				message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
				message.showAndWait();
				return;

			} else {
				if (!LockRDP1.isPressed()) {
					Alert alert;
					// The removal wording is chosen only when both halves equal 0xFFFFFFFF,
					// written all in upper case or all in lower case; mixed case does not match.
					// The same LockRDP1 call is made in both cases.
					if((PasswRDP1First.equals("0xFFFFFFFF")||PasswRDP1First.equals("0xffffffff")) && (PasswRDP1Second.equals("0xFFFFFFFF")||PasswRDP1Second.equals("0xffffffff"))) {
						alert = new Alert(AlertType.CONFIRMATION,
								"Remove the RDP regression with password from level 1",
								ButtonType.CANCEL, ButtonType.OK);
					}
					else {
						alert = new Alert(AlertType.CONFIRMATION,
								"Locking the RDP regression from level 1 with a password.",
								ButtonType.CANCEL, ButtonType.OK);
					}
					alert.setHeaderText(null);
					alert.initOwner(LockRDP1.getScene().getWindow());
					((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
					((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply Lock RDP1");
					Optional<ButtonType> result = alert.showAndWait();

					// When the result is neither CANCEL nor OK, neither branch runs and the method
					// returns.
					if (result.isPresent() && result.get() == ButtonType.CANCEL) {
						return;
					}
					if (result.isPresent() && result.get() == ButtonType.OK) {

						AnalyticsManager.sendGuiRequest("CubePRG_PF_RDP_RegressionWithPassword",
								"true",false);
						// Progress is set to 0 and then -1 before the blocking call. Completion is
						// reported as 1 with "100%" and failure as 2 with "0%", the same code
						// pairs used throughout this class.
						mainController.setProgress(0);
						mainController.setProgress(-1);

						int lockrdp1Status = 0;
						lockrdp1Status = prog.LockRDP1(firstHalfPassword, secondHalfPassword);
						// A nonzero status takes the completion path here and ends with disconnect
						// then connect, so the connection picks up the new state.
						if (lockrdp1Status != 0) {
							// The handler already runs on the JavaFX thread, so runLater only
							// defers these updates until after the handler returns.
							Platform.runLater(new Runnable() {
								@Override
								public void run(){
									mainController.setProgress(1);
									mainController.percent.setText("100%");
									configController.disconnect();
									configController.connect();

								}
							});
						} else {

							Platform.runLater(new Runnable() {
								@Override
								public void run(){
									mainController.setProgress(2);
									mainController.percent.setText("0%");




								}
							});

						}

					}
					return;

				}
			}

		}
		
	}

	/**
	 * Disables the level-1 password after confirmation. A nonzero status from DisablePswdRDP1 is
	 * treated as completion: the key fields are cleared, progress shows 100% and the target is
	 * reconnected.
	 */
	@FXML
	private void DisablePasswordRDP1(ActionEvent event){
		if (!DisablePswdRDP1.isPressed()) {

			Alert alert = new Alert(AlertType.CONFIRMATION,
					"Disable the RDP regression with a password.",
					ButtonType.CANCEL, ButtonType.OK);
			alert.setHeaderText(null);
			alert.initOwner(DisablePswdRDP1.getScene().getWindow());
			((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
			((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply");
			Optional<ButtonType> result = alert.showAndWait();

			if (result.isPresent() && result.get() == ButtonType.CANCEL) {
				return;
			}
			if (result.isPresent() && result.get() == ButtonType.OK) {

				mainController.setProgress(0);
				mainController.setProgress(-1);

				int DisablePasswordRDP1 = 0;
				DisablePasswordRDP1 = prog.DisablePswdRDP1();

				if (DisablePasswordRDP1 != 0) {

					// Clearing the text fields fires their copy listeners, so the static halves
					// become empty too and a later lock needs a freshly typed key.
					if(!PasswRDP1First.isEmpty()&&!PasswRDP1Second.isEmpty()) {
						PasswordRDP1First.setText("");
						PasswordRDP1Second.setText("");
					}


					Platform.runLater(new Runnable() {
						@Override
						public void run(){
							mainController.setProgress(1);
							mainController.percent.setText("100%");
							configController.disconnect();
							configController.connect();


						}
					});



				} else {

					Platform.runLater(new Runnable() {
						@Override
						public void run(){
							mainController.setProgress(2);
							mainController.percent.setText("0%");




						}
					});


				}

			}
			return;
		}


		
	}

	/**
	 * Same validation and confirmation as browseLockrdp1, then UnLockRDP1 with the decoded halves.
	 * Unlike the lock path, a nonzero status only updates the progress bar and no reconnect
	 * follows.
	 */
	@FXML
	private void browseUnlockrdp1(ActionEvent event){

		//unsigned int
		long firstHalfPassword = 0;
		long secondHalfPassword = 0;

		if(PasswRDP1First.isEmpty() || PasswRDP1Second.isEmpty()) {
			Alert message=new Alert(AlertType.ERROR, "Your OEM1 key must be composed of 64 bits", ButtonType.OK);
			message.setHeaderText(null);
			message.initOwner(UnlockRDP1.getScene().getWindow());
			message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
			message.showAndWait();
		}
		else {
			if(!PasswRDP1First.isEmpty()&&!PasswRDP1Second.isEmpty()) {
				try {
					firstHalfPassword = Long.decode(PasswRDP1First);
					secondHalfPassword= Long.decode(PasswRDP1Second);
				}
				catch (NumberFormatException e) {

					Alert message=new Alert(AlertType.ERROR, "Invalid address", ButtonType.OK);
					message.setHeaderText(null);
					message.initOwner(UnlockRDP1.getScene().getWindow());
					message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
					message.showAndWait();
					return;
				}
			}
			if (PasswRDP1First.length() != 10 || PasswRDP1Second.length() != 10) {
				Alert message=new Alert(AlertType.ERROR, "Your OEM1 key must be composed of 64 bits: first & Second Size must be 32bits ", ButtonType.OK);
				message.setHeaderText(null);
				message.initOwner(UnlockRDP1.getScene().getWindow());
				message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
				message.showAndWait();
				return;

			} else {
				if (!UnlockRDP1.isPressed()) {

					Alert alert = new Alert(AlertType.CONFIRMATION,
							"Unlocking the RDP regression from level 1 with a password.",
							ButtonType.CANCEL, ButtonType.OK);
					alert.setHeaderText(null);
					alert.initOwner(UnlockRDP1.getScene().getWindow());
					((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
					((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply Unlock RDP1");
					Optional<ButtonType> result = alert.showAndWait();



					if (result.isPresent() && result.get() == ButtonType.CANCEL) {
						return;
					}
					if (result.isPresent() && result.get() == ButtonType.OK) {

						AnalyticsManager.sendGuiRequest("CubePRG_PF_RDP_RegressionWithPassword",
								"true",false);
						mainController.setProgress(0);
						mainController.setProgress(-1);

						int unlockrdp1Status = 0;


						unlockrdp1Status = prog.UnLockRDP1(firstHalfPassword, secondHalfPassword);
						if (unlockrdp1Status != 0) {

							Platform.runLater(new Runnable() {
								@Override
								public void run(){
									mainController.setProgress(1);
									mainController.percent.setText("100%");




								}
							});


						} else {

							Platform.runLater(new Runnable() {
								@Override
								public void run(){
									mainController.setProgress(2);
									mainController.percent.setText("0%");




								}
							});


						}

					}
					return;
				}
			}

		}
				
	}
	/**
	 * Reads the OEM lock status and shows it in the two status fields. The codes behave like a
	 * two-bit mask: 1 marks OEM1 active, 2 marks OEM2, 3 marks both and 0 neither. Any other
	 * return leaves both fields as they were.
	 */
	@FXML
	private void OemStatus(){
		int OEMLockstatus=4;
		OEMLockstatus = prog.getOEMLockstatus();
		if (OEMLockstatus==1) {
			OEM1status.setText("   active");
			OEM2status.setText("   not active");
		}
		else  if (OEMLockstatus==2) {
			OEM1status.setText("   not active");
			OEM2status.setText("   active");
		}
		else  if (OEMLockstatus==3) {
			OEM1status.setText("   active");
			OEM2status.setText("   active");
		}
		else  if (OEMLockstatus==0) {
			OEM1status.setText("   not active");
			OEM2status.setText("   not active");
		}
	}
	
	/**
	 * OEM2 counterpart of browseLockrdp1, with the same checks, calling LockRDP2. Its error
	 * dialogs for undecodable and wrong-length values are created without an owner window.
	 */
	@FXML
	private void browseLockrdp2(ActionEvent event){
		//unsigned int
		long firstHalfPassword = 0;
		long secondHalfPassword = 0;

		if(PasswRDP2First.isEmpty() || PasswRDP2Second.isEmpty()) {
			Alert message=new Alert(AlertType.ERROR, "Your OEM2 key must be composed of 64 bits", ButtonType.OK);
			message.setHeaderText(null);
			message.initOwner(LockRDP2.getScene().getWindow());
			message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
			message.showAndWait();
		} 
		else {
			if(!PasswRDP2First.isEmpty()&&!PasswRDP2Second.isEmpty()) {
				try {
					firstHalfPassword = Long.decode(PasswRDP2First);
					secondHalfPassword= Long.decode(PasswRDP2Second);
				}
				catch (NumberFormatException e) {

					Alert message=new Alert(AlertType.ERROR, "Invalid address", ButtonType.OK);
					message.setHeaderText(null);
					message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
					message.showAndWait();
					return;
				}
			}
			if (PasswRDP2First.length() != 10 || PasswRDP2Second.length() != 10) {
				Alert message=new Alert(AlertType.ERROR, "Your OEM2 key must be composed of 64 bits: first & Second Size must be 32bits ", ButtonType.OK);
				message.setHeaderText(null);
				message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
				message.showAndWait();
				return;

			} else {
				if (!LockRDP2.isPressed()) {

					Alert alert;
					// Same 0xFFFFFFFF test on both halves as in browseLockrdp1, here choosing the
					// level-2 removal wording.
					if((PasswRDP2First.equals("0xFFFFFFFF")||PasswRDP2First.equals("0xffffffff")) && (PasswRDP2Second.equals("0xFFFFFFFF")||PasswRDP2Second.equals("0xffffffff"))) {
						alert = new Alert(AlertType.CONFIRMATION,
								"Remove the RDP regression with password from level 2",
								ButtonType.CANCEL, ButtonType.OK);
					}
					else {
						alert = new Alert(AlertType.CONFIRMATION,
								"Locking the RDP regression from level 2 with a password.",
								ButtonType.CANCEL, ButtonType.OK);
					}
					
					alert.setHeaderText(null);
					alert.initOwner(LockRDP2.getScene().getWindow());
					((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
					((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply Lock RDP2");
					Optional<ButtonType> result = alert.showAndWait();

					if (result.isPresent() && result.get() == ButtonType.CANCEL) {
						return;
					}
					if (result.isPresent() && result.get() == ButtonType.OK) {

						AnalyticsManager.sendGuiRequest("CubePRG_PF_RDP_RegressionWithPassword",
								"true",false);
						mainController.setProgress(0);
						mainController.setProgress(-1);

						int lockrdp2Status = 0;
						lockrdp2Status = prog.LockRDP2(firstHalfPassword, secondHalfPassword);
						if (lockrdp2Status != 0) {
							Platform.runLater(new Runnable() {
								@Override
								public void run(){
									mainController.setProgress(1);
									mainController.percent.setText("100%");
									configController.disconnect();
									configController.connect();

								}
							});

						} else {

							Platform.runLater(new Runnable() {
								@Override
								public void run(){
									mainController.setProgress(2);
									mainController.percent.setText("0%");




								}
							});


						}

					}


					return;

				}
			}

		}
		

	}

	/**
	 * OEM2 counterpart of browseUnlockrdp1. The difference is that connect is called before
	 * UnLockRDP2, rather than a reconnect afterwards.
	 */
	@FXML
	private void browseUnlockrdp2(ActionEvent event){

		//unsigned int
		long firstHalfPassword = 0;
		long secondHalfPassword = 0;

		if(PasswRDP2First.isEmpty() || PasswRDP2Second.isEmpty()) {
			Alert message=new Alert(AlertType.ERROR, "Your OEM2 key must be composed of 64 bits", ButtonType.OK);
			message.setHeaderText(null);
			message.initOwner(UnlockRDP2.getScene().getWindow());
			message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
			message.showAndWait();
		}
		else {
			if(!PasswRDP2First.isEmpty()&&!PasswRDP2Second.isEmpty()) {
				try {
					firstHalfPassword = Long.decode(PasswRDP2First);
					secondHalfPassword= Long.decode(PasswRDP2Second);
				}

				catch (NumberFormatException e) {


					Alert message=new Alert(AlertType.ERROR, "Invalid address", ButtonType.OK);
					message.setHeaderText(null);
					message.initOwner(UnlockRDP2.getScene().getWindow());
					message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
					message.showAndWait();
					return;

				}
			}
			if (PasswRDP2First.length() != 10 || PasswRDP2Second.length() != 10) {
				Alert message=new Alert(AlertType.ERROR, "Your OEM2 key must be composed of 64 bits: first & Second Size must be 32bits ", ButtonType.OK);
				message.setHeaderText(null);
				message.initOwner(UnlockRDP2.getScene().getWindow());
				message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
				message.showAndWait();
				return;

			} else {

				if (!UnlockRDP2.isPressed()) {

					Alert alert = new Alert(AlertType.CONFIRMATION,
							"Unlocking the RDP regression from level 2 with a password.", ButtonType.CANCEL,
							ButtonType.OK);
					alert.setHeaderText(null);
					alert.initOwner(UnlockRDP2.getScene().getWindow());
					((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
					((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply Unlock RDP2");
					Optional<ButtonType> result = alert.showAndWait();



					if (result.isPresent() && result.get() == ButtonType.CANCEL) {
						return;
					}
					if (result.isPresent() && result.get() == ButtonType.OK) {


						AnalyticsManager.sendGuiRequest("CubePRG_PF_RDP_RegressionWithPassword",
								"true",false);
						mainController.setProgress(0);
						mainController.setProgress(-1);
						// connect runs on the JavaFX thread before the unlock call, after progress
						// has been set to busy.
						configController.connect();

						int unlockrdp2Status = 0;


						unlockrdp2Status = prog.UnLockRDP2(firstHalfPassword, secondHalfPassword);

						if (unlockrdp2Status != 0) {


							Platform.runLater(new Runnable() {
								@Override
								public void run(){
									mainController.setProgress(1);
									mainController.percent.setText("100%");




								}
							});


						} else {

							Platform.runLater(new Runnable() {
								@Override
								public void run(){
									mainController.setProgress(2);
									mainController.percent.setText("0%");




								}
							});


						}



					}
					return;
				}
			}

		}
					

	}
	/**
	 * Level-2 counterpart of DisablePasswordRDP1. When DisablePswdRDP2 returns nonzero, it clears
	 * the OEM2 fields and, through their listeners, the static halves.
	 */
	@FXML
	private void DisablePasswordRDP2(ActionEvent event){
		if (!DisablePswdRDP2.isPressed()) {

			Alert alert = new Alert(AlertType.CONFIRMATION,
					"Disable the RDP regression with a password.",
					ButtonType.CANCEL, ButtonType.OK);
			alert.setHeaderText(null);
			alert.initOwner(DisablePswdRDP2.getScene().getWindow());
			((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
			((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply");
			Optional<ButtonType> result = alert.showAndWait();

			if (result.isPresent() && result.get() == ButtonType.CANCEL) {
				return;
			}
			if (result.isPresent() && result.get() == ButtonType.OK) {

				mainController.setProgress(0);
				mainController.setProgress(-1);

				int DisablePasswordRDP2 = 0;
				DisablePasswordRDP2 = prog.DisablePswdRDP2();

				if (DisablePasswordRDP2 != 0) {


					if(!PasswRDP2First.isEmpty()&&!PasswRDP2Second.isEmpty()) {
						PasswordRDP2First.setText("");
						PasswordRDP2Second.setText("");
					}



					Platform.runLater(new Runnable() {
						@Override
						public void run(){
							mainController.setProgress(1);
							mainController.percent.setText("100%");
							configController.disconnect();
							configController.connect();



						}
					});



				} else {

					Platform.runLater(new Runnable() {
						@Override
						public void run(){
							mainController.setProgress(2);
							mainController.percent.setText("0%");




						}
					});


				}

			}

			return;
		}

		
	}

	/**
	 * Reads the authentication ID from the target and shows it as uppercase hex, so 26 becomes
	 * "0x1A". A return of 0 shows "0x---" with the failure progress; 255 also shows "0x---" but
	 * reports completion.
	 */
	@FXML
	private void refreshAuthID(ActionEvent event){
		int getAuthID=prog.getAuthID();
		mainController.setProgress(0);
		mainController.setProgress(-1);
			if(getAuthID!=0) {
				// 255 is displayed as "0x---" rather than "0xFF" and still counts as completion;
				// here the progress is set directly rather than through runLater.
				if(getAuthID==255) {
					AuthID.setText("0x---");
					mainController.setProgress(1);
					mainController.percent.setText("100%");
				}else {
					String temp = Integer.toHexString(getAuthID);
					temp=temp.toUpperCase();
					temp="0x"+temp;
					AuthID.setText(temp);
					Platform.runLater(new Runnable() {
						@Override
						public void run(){
							mainController.setProgress(1);
							mainController.percent.setText("100%");




						}
					});
				}
	        }
			else {
				AuthID.setText("0x---");
				
				Platform.runLater(new Runnable() {
					@Override
					public void run(){
						mainController.setProgress(2);
						mainController.percent.setText("0%");




					}
				});
				
			}
	        
	    
			

		
	}
	
	/**********************SFI******************/
	
	public void initializeSFIinterface() {

		// A fresh group is created on each call and both radio buttons are moved into it, so
		// repeated initialization does not leave them split across groups.
		togo = new ToggleGroup();
		sfiWithLicense.setToggleGroup(togo);
		sfiWithHsm.setToggleGroup(togo);
		// The tab stays disabled unless a target is connected and its deviceId is in the list
		// below; disableComponents then adjusts the RSSe and external-loader rows for that device.
		SFI.setDisable(true);
		if(configController.isConnected) {
			if(configController.device.deviceId==1104||configController.device.deviceId==1152||configController.device.deviceId==1155||configController.device.deviceId==1045||configController.device.deviceId==1122||configController.device.deviceId==1138||configController.device.deviceId==1154||configController.device.deviceId==1153||configController.device.deviceId==1175||configController.device.deviceId==1120||configController.device.deviceId==1129||configController.device.deviceId==1128||configController.device.deviceId==1145||configController.device.deviceId==1127||configController.device.deviceId==1109||configController.device.deviceId==1142) {
				SFI.setDisable(false);
				disableComponents();
			}
		}

		// Saved paths are appended to the combo's current items. The remembered path is then
		// selected if present, otherwise the last (newest) item; with an empty list nothing is
		// added or selected.
		if(!sfiLicenseFilesList.isEmpty()) 
		{
			for (int i = 0; i <sfiLicenseFilesList.size() ; i++)
			{  
				sfiLicenseFile.getItems().add(sfiLicenseFilesList.get(i));           
			}  
			if(sfiLicenseFile.getItems().contains(filePathLicense)) {
				sfiLicenseFile.getSelectionModel().select(filePathLicense);
			}else {
				sfiLicenseFile.getSelectionModel().select(sfiLicenseFile.getItems().size()-1);
			}
		}
		// Any edit of the combo's editor text copies the current selection, not the typed text,
		// into filePathLicense; with no selection it stores null.
		sfiLicenseFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
			public  void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

				filePathLicense=sfiLicenseFile.getSelectionModel().getSelectedItem();

			}
		});
		if(!sfiFilesList.isEmpty()) 
		{
			for (int i = 0; i <sfiFilesList.size() ; i++)
			{  
				selectSfiFile.getItems().add(sfiFilesList.get(i));           
			} 
			if(selectSfiFile.getItems().contains(filePathSFI)) {
				selectSfiFile.getSelectionModel().select(filePathSFI);
			}else {
				selectSfiFile.getSelectionModel().select(selectSfiFile.getItems().size()-1);
			}
		}
		selectSfiFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
			public  void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

				filePathSFI=selectSfiFile.getSelectionModel().getSelectedItem();				

			}
		});
		// RSSe files are listed and auto-selected only for this smaller set of device ids; other
		// devices leave selectRSSeFile untouched.
		if(configController.isConnected) 
		{
			if(configController.device.deviceId==1138||configController.device.deviceId==1153||configController.device.deviceId==1154||configController.device.deviceId==1109||configController.device.deviceId==1175) 
			{
				if(!RSSeFilesList.isEmpty()) 
				{
					for (int i = 0; i <RSSeFilesList.size() ; i++)
					{  
							selectRSSeFile.getItems().add(RSSeFilesList.get(i));           
					} 
				}
				rsseAutomaticSelection();
			}
		}
		
		
		
		
		// Slot numbers range from 1 to 9 and start at 1; refreshHSM and GetLicense read the
		// current value.
		hsmSlotID.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 9));
		hsmSlotID.getValueFactory().setValue(1);
		hsmData.addAll(new HsmModel("Firmware ID:", ""),
				new HsmModel("Max Counter:", ""), new HsmModel("HSM Status:", ""), new HsmModel("Version:", ""),
				new HsmModel("Type:", ""));
		hsmInfo.setItems(hsmData);

		// lookup("TableHeaderRow") finds the header only once the skin exists, so the header is
		// hidden from the skin listener rather than immediately.
		hsmInfo.skinProperty().addListener(new ChangeListener<Skin<?>>() {
			@Override
			public void changed(ObservableValue<? extends Skin<?>> observable, Skin<?> oldValue, Skin<?> newValue) {
				Pane header = (Pane) hsmInfo.lookup("TableHeaderRow");
				header.setMaxHeight(0);
				header.setMinHeight(0);
				header.setPrefHeight(0);
				header.setVisible(false);
			}
		});
		hsmInfo.setSelectionModel(new TableNoSelection(hsmInfo));
		hsmInfo.setFixedCellSize(30);
		// Table height tracks the row count: five rows of 30 pixels plus 2 give a maximum of 152,
		// so no empty rows show.
		hsmInfo.maxHeightProperty().bind(hsmInfo.fixedCellSizeProperty().multiply(Bindings.size(hsmInfo.getItems()))
				.add(2));
		hsmHeader.setStyle("-fx-font-size: 12;-fx-font-weight: bold; -fx-text-fill: #03234B");
		hsmInfos.setStyle("-fx-font-size: 12 ;-fx-text-fill: #03234B;-fx-alignment: CENTER;");
		// TPC is looked up in the process's working directory. The link shows an error when that
		// file is absent and otherwise hands the path to MainWindowController's services.
		String currentDirectory = System.getProperty("user.dir");
		String PathTPC = currentDirectory.concat("/STM32TrustedPackageCreator.exe");
		File TPC = new File(PathTPC);
		MainWindowController OpenLink= new MainWindowController();
		TPCHypLink.setTooltip(new Tooltip("Open STM32 Trusted Package Creator"));

		TPCHypLink.setOnAction((event) -> {        
			if(!TPC.exists()) {
				Alert message = new Alert(AlertType.ERROR,"Cannot launch TPC for the current install package", ButtonType.OK);
				message.initOwner(TPCHypLink.getScene().getWindow());
				message.setHeaderText(null);
				message.showAndWait();                                   
			}else{
				OpenLink.services.showDocument(PathTPC);
			}

		});
		// The loop leaves externaLoader holding the last selected external loader. When none is
		// selected the field is cleared, but the static string keeps its old value.
		for (int iIdx = 0; iIdx < ExternalWindowController.selectedExtLoaders.size(); ++iIdx) {
			externaLoader=ExternalWindowController.selectedExtLoaders.get(iIdx);
		} 
		if(ExternalWindowController.selectedExtLoaders.isEmpty()) {
			externalLoader.setText("");
		}else {
			externalLoader.setText(externaLoader);
		}
	}
	/**
	 * Enables or disables the RSSe row and the external-loader field by device id. For the first
	 * three ids, RSSe is disabled and its selection set to "", which makes programSfi skip the
	 * RSSe argument; id 1104 also clears and disables the external loader. When no target is
	 * connected, the RSSe row is enabled.
	 */
	public void disableComponents() {
		if(configController.isConnected==true) {
			if(configController.device.deviceId==1104||configController.device.deviceId==1152||configController.device.deviceId==1155) {
				RSSE.setDisable(true);
				selectRSSeFile.getSelectionModel().select("");				
			}
			else {
				RSSE.setDisable(false);
			}
		}else {
			RSSE.setDisable(false);
		}

		if(configController.isConnected==true) {
			if(configController.device.deviceId==1104) {
				externalLoader.setText("");
				externalLoader.setDisable(true);
			}
			else {
				externalLoader.setDisable(false);
			}
		}else {
			RSSE.setDisable(false);
		}
	}
	
	/**
	 * Picks the RSSe file shipped under the working directory for the connected device id, with
	 * backslash separators on Windows and forward slashes elsewhere, then selects it in the combo.
	 * An id with no case leaves filePathRSSe as it was, so the previous path is selected again.
	 */
	public void rsseAutomaticSelection()
	{
		String currentDirectory = System.getProperty("user.dir");
		if(configController.isConnected==true) 
		{
			if(SystemUtils.IS_OS_WINDOWS)
			{
				switch(configController.device.deviceId) 
				{
					case 1109:
					{
						filePathRSSe=currentDirectory.concat("\\RSSe\\U5\\enc_signed_RSSe_sfi_U5_512K.bin");
						break;
					}
					case 1138:
					{
						filePathRSSe=currentDirectory.concat("\\RSSe\\L5\\enc_signed_RSSe_sfi.bin");
						break;
					}
					case 1153:
					{
						filePathRSSe=currentDirectory.concat("\\RSSe\\U5\\enc_signed_RSSe_sfi_U5_4M.bin");
						break;
					}
					case 1154:
					{
						filePathRSSe=currentDirectory.concat("\\RSSe\\U5\\enc_signed_RSSe_sfi_U5_2M.bin");
						break;
					}
					case 1175:
					{
						filePathRSSe=currentDirectory.concat("\\RSSe\\WL\\enc_signed_RSSe_sfi.bin");
						break;
					}
				}
			}
			else 
			{
				switch(configController.device.deviceId) 
				{
					case 1109:
					{
						filePathRSSe=currentDirectory.concat("/RSSe/U5/enc_signed_RSSe_sfi_U5_512K.bin");
						break;
					}
					case 1138:
					{
						filePathRSSe=currentDirectory.concat("/RSSe/L5/enc_signed_RSSe_sfi.bin");
						break;
					}
					case 1153:
					{
						filePathRSSe=currentDirectory.concat("/RSSe/U5/enc_signed_RSSe_sfi_U5_4M.bin");
						break;
					}
					case 1154:
					{
						filePathRSSe=currentDirectory.concat("/RSSe/U5/enc_signed_RSSe_sfi_U5_2M.bin");
						break;
					}
					case 1175:
					{
						filePathRSSe=currentDirectory.concat("/RSSe/WL/enc_signed_RSSe_sfi.bin");
						break;
					}
				}
			
			}

			selectRSSeFile.getSelectionModel().select(filePathRSSe);
		}
	}
	

	/**
	 * Lets the user pick a .sfi or .sfix file, adds it to the recent list and selects it, then
	 * parses the current selection into the segment table.
	 */
	@FXML
	private void browseSfiFile(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open File to program");
		fileChooser.getExtensionFilters()
		.add(new ExtensionFilter("SFI/SFIx files", "*.sfi", "*.sfix"));
		if (MainWindowController.lastOpenFileSFI != null && MainWindowController.lastOpenFileSFI.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileSFI);
		}
		File file = fileChooser.showOpenDialog(browseSfiFile.getScene().getWindow());
		if (file != null) {    	
			if(!selectSfiFile.getItems().contains(file.getAbsolutePath())) 
			{
				// Cap trace: while the combo holds 10 or fewer items the path is appended, so the
				// list can reach 11. At 11, the oldest entry is dropped from both the static list
				// and the combo before appending, which keeps 11. Both lists must stay
				// index-aligned for the removal at index 0 to drop the same path.
				if(selectSfiFile.getItems().size()<=10) {   				
					sfiFilesList.add(file.getAbsolutePath());
					selectSfiFile.getItems().add(file.getAbsolutePath());
				}else { 
					sfiFilesList.remove(0);
					selectSfiFile.getItems().remove(0);
					sfiFilesList.add(file.getAbsolutePath());
					selectSfiFile.getItems().add(file.getAbsolutePath());


				}   			
			}

			// Remembers the folder so the next chooser opens there.
			MainWindowController.lastOpenFileSFI = file.getParentFile();
			selectSfiFile.getSelectionModel().select(file.getAbsolutePath());
			filePathSFI=file.getAbsolutePath();		
		}
		// Runs even when the chooser was cancelled, so it re-parses whatever is selected or shows
		// the "select a proper sfi file" error.
		SFIParsedInfo(event);
		
	}
	
	@FXML
	private void browseRSSeFile(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open File to program");
		fileChooser.getExtensionFilters().add(new ExtensionFilter("RSSe files", "*.bin"));
		if (MainWindowController.lastOpenFileRSSe != null && MainWindowController.lastOpenFileRSSe.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileRSSe);
		}
		File file = fileChooser.showOpenDialog(browseRSSeFile.getScene().getWindow());
		if (file != null) {    	
			if(!selectRSSeFile.getItems().contains(file.getAbsolutePath())) 
			{
				if(selectRSSeFile.getItems().size()<=10) {   				
					RSSeFilesList.add(file.getAbsolutePath());
					selectRSSeFile.getItems().add(file.getAbsolutePath());
				}else { 
					RSSeFilesList.remove(0);
					selectRSSeFile.getItems().remove(0);
					RSSeFilesList.add(file.getAbsolutePath());
					selectRSSeFile.getItems().add(file.getAbsolutePath());
				}   			
			}

			MainWindowController.lastOpenFileRSSe = file.getParentFile();
			selectRSSeFile.getSelectionModel().select(file.getAbsolutePath());
			filePathRSSe=file.getAbsolutePath();		
		}
	}

	/**
	 * Picks a .bin license file and records it in sfiLicenseFilesList with the same eleven-entry
	 * cap, then selects it and stores it in filePathLicense.
	 */
	@FXML
	private void browseSfiLicenseFile(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open License File");

		fileChooser.getExtensionFilters().add(new ExtensionFilter("License files", "*.bin"));

		if (MainWindowController.lastOpenFileSFIlicense != null && MainWindowController.lastOpenFileSFIlicense.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileSFIlicense);
		}
		File file = fileChooser.showOpenDialog(browseSfiLicenseFile.getScene().getWindow());
		if (file != null) {    	
			if(!sfiLicenseFile.getItems().contains(file.getAbsolutePath())) 
			{
				if(sfiLicenseFile.getItems().size()<=10) {  
					sfiLicenseFilesList.add(file.getAbsolutePath());
					sfiLicenseFile.getItems().add(file.getAbsolutePath());
				}else { 
					sfiLicenseFilesList.remove(0);
					sfiLicenseFile.getItems().remove(0);
					sfiLicenseFilesList.add(file.getAbsolutePath());
					sfiLicenseFile.getItems().add(file.getAbsolutePath());

				}   			
			}		
			MainWindowController.lastOpenFileSFIlicense = file.getParentFile();
			sfiLicenseFile.getSelectionModel().select(file.getAbsolutePath());  
			filePathLicense=file.getAbsolutePath();		
		}

	}
	/**
	 * Parses the selected SFI file and lists its segments. The parse status only decides the
	 * progress result and the error dialog; the table is rebuilt from SegmentsNbr and the
	 * per-segment queries either way.
	 */
	@FXML
	private void SFIParsedInfo(ActionEvent event) {
		String sfiFile = selectSfiFile.getSelectionModel().getSelectedItem();

		if (sfiFile == null || sfiFile.isEmpty()) {
			Alert message=new Alert(AlertType.ERROR, "Please select a proper sfi file", ButtonType.OK);
			message.initOwner(browseSfiFile.getScene().getWindow());
			message.setHeaderText(null);
			message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
			message.showAndWait(); 
		}else {
			WString sfiFilepath = new WString(sfiFile);
			mainController.setProgress(0);
			mainController.setProgress(-1);
			// The call runs on the JavaFX thread, with the busy progress state set just before it.
			boolean status= prog.SFIParsedInfo(sfiFilepath);
			if(status) {

				Platform.runLater(new Runnable() {
					@Override
					public void run(){
						mainController.setProgress(1);
						mainController.percent.setText("100%");




					}
				});

			}else {
				Alert message = new Alert(AlertType.ERROR,"Could not parse the file!", ButtonType.OK);
				message.setHeaderText(null);
				message.initOwner(browseSfiFile.getScene().getWindow());
				message.showAndWait();

				Platform.runLater(new Runnable() {
					@Override
					public void run(){
						mainController.setProgress(2);
						mainController.percent.setText("0%");




					}
				});
			}
			// The list is cleared before refilling so that rows from a previous file do not
			// remain; with a count of 0 the table ends up empty.
			ParsedSFIData.clear();
			int IndexTab=prog.SegmentsNbr(sfiFilepath);
			for(int i=0; i < IndexTab;i++){
				// Segment type letters map to labels; a letter not listed is shown as the letter
				// itself, so 'X' stays "X". SFISegmentsType is called once for the test and again
				// for the fallback text.
				char charr=prog.SFISegmentsType(sfiFilepath,i);
				String TypeSegment=Character.toString(prog.SFISegmentsType(sfiFilepath,i));
				if(charr=='F') {
					TypeSegment="Firmware";
				}else if(charr=='C') {
					TypeSegment="Option \n Bytes";
				}else if(charr=='P') {
					TypeSegment="Pause";
				}else if(charr=='R') {
					TypeSegment="Resume";
				}else if(charr=='K') {
					TypeSegment="Key";
				}else if(charr=='E') {
					TypeSegment="External \n Firmware";
				}else if(charr=='O') {
					TypeSegment="OBKey";
				}else if(charr=='M') {
					TypeSegment="Module SMI";
				}
				// Rows are numbered from 1, and the address shows as lowercase hex without
				// padding, so 4096 becomes "0x1000".
				ParsedInfoModel SFIParsedData = new ParsedInfoModel(i+1,TypeSegment,prog.SFISegmentsSize(sfiFilepath,i),"0x"+Integer.toHexString(prog.SFISegmentsAddress(sfiFilepath, i)));
				ParsedSFIData.addAll(SFIParsedData);
				ParsedSFIInfo.setItems(ParsedSFIData);
			}
			// Hides the header the same way as for hsmInfo; each call of this method adds another
			// such listener.
			ParsedSFIInfo.skinProperty().addListener(new ChangeListener<Skin<?>>() {
				@Override
				public void changed(ObservableValue<? extends Skin<?>> observable, Skin<?> oldValue, Skin<?> newValue) {
					Pane header = (Pane) ParsedSFIInfo.lookup("TableHeaderRow");
					header.setMaxHeight(0);
					header.setMinHeight(0);
					header.setPrefHeight(0);
					header.setVisible(false);						
				}
			});
			ParsedSFIInfo.setSelectionModel(new TableNoSelection(ParsedSFIInfo));
			ParsedSFIInfo.setFixedCellSize(40);
			// Maximum height is the row count times 40, plus 20; for example, 4 segments give 180
			// pixels.
			ParsedSFIInfo.maxHeightProperty().bind(ParsedSFIInfo.fixedCellSizeProperty().multiply(Bindings.size(ParsedSFIInfo.getItems()))
					.add(20));
			Index.setStyle("-fx-text-fill: #03234B; -fx-font-size: 12;-fx-alignment: CENTER;");
			Type.setStyle("-fx-text-fill: #03234B;-fx-font-weight: bold; -fx-font-size: 12;-fx-alignment: CENTER;");
			Size.setStyle("-fx-text-fill: #03234B; -fx-font-size: 12;-fx-alignment: CENTER;");
			Address.setStyle("-fx-text-fill: #03234B; -fx-font-size: 12;-fx-alignment: CENTER;");
		}		
	}
	
    /**
     * Programs an SFI or SFIx image on the connected target. It requires an SFI path, a license
     * when "with license" is chosen, and an RSSe path when the RSSe row is enabled. It rejects the
     * interface and device combinations listed below, then stops the connection monitor and runs
     * programSfi on a daemon thread.
     */
    @FXML
    private void programSfi(ActionEvent event) {
    	if(configController.isConnected) {
    	
			String sfiFile = selectSfiFile.getSelectionModel().getSelectedItem();

			if (sfiFile == null || sfiFile.isEmpty()) {
				Alert message=new Alert(AlertType.ERROR, "Please select a proper sfi file", ButtonType.OK);
				message.setHeaderText(null);
				message.initOwner(startSfiProgramming.getScene().getWindow());
				message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
				message.showAndWait(); 
			}else {
			
				WString sfiFilepath=new WString(sfiFile);		
		
			
			
					String licenseFile = sfiLicenseFile.getSelectionModel().getSelectedItem();
	
					// A missing license matters only in license mode; in HSM mode the license
					// argument is null and the spinner's slot is used.
					if ((licenseFile == null || licenseFile.isEmpty()) && sfiWithLicense.isSelected()) {
						Alert message=new Alert(AlertType.ERROR, "Please select a proper License file", ButtonType.OK);
						message.initOwner(browseSfiLicenseFile.getScene().getWindow());
						message.setHeaderText(null);
						message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
						message.showAndWait(); 
					}else {
														
							
							
							WString licenseFilePath=null;
							// licenseFilePath starts as null, so a path is passed only when a
							// license is selected and license mode is on. Every other combination,
							// including the explicit branch below, leaves it null.
							if(licenseFile!=null&&sfiWithLicense.isSelected())
							{
								 licenseFilePath=new WString(licenseFile);	
							}
							else  if((licenseFile==null&&!sfiWithLicense.isSelected())||sfiWithHsm.isSelected())
							{
								licenseFilePath=null;
							}
							
				    	
				    	WString rsseFilepath=null;
				    	// RSSE's disabled state, set by disableComponents, decides whether an RSSe
				    	// file is required; when the row is disabled a null path is passed.
				    	if(!RSSE.isDisabled()) {
				    		String rsseFile = selectRSSeFile.getSelectionModel().getSelectedItem();
						    if (rsseFile == null || rsseFile.isEmpty() ) {
							    Alert message=new Alert(AlertType.ERROR, "Please select a proper rsse file", ButtonType.OK);
							    message.setHeaderText(null);
							    message.initOwner(browseRSSeFile.getScene().getWindow());
							    message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
				    			message.showAndWait(); 
						    		return;
		    				}
						    rsseFilepath=new WString(rsseFile);	
				    		
				    	}
				    	
						int hsmSlot=hsmSlotID.getValue();
						int protocol=0;
									// Index of the selected stlinkPort entry; the checks below
									// treat entries 0 and 1 differently from entries 2, 3 and 4.
									int Interface = configController.stlinkPort.getSelectionModel().getSelectedIndex();
                                // For a .sfi file on device 1156 over port entries 0 or 1, a
                                // 4-byte word is read from a fixed address before going on; the
                                // value tested below blocks the operation with an error.
                                if ((sfiFile.endsWith(".sfi") || sfiFile.endsWith(".SFI"))
                                        && configController.device.deviceId == 1156
                                        && configController.isStlinkTarget() && (Interface == 0 || Interface == 1)) {

                                    int sfspVersion = 0;
                                    final int sfspVersionRegister = 0x0BF960CC;
                                    PointerByReference dataSFSP = new PointerByReference();
                                    // ReadMemory fills dataSFSP with a pointer to the data;
                                    // getInt(0) reads its first 4 bytes in native byte order.
                                    prog.ReadMemory(sfspVersionRegister, dataSFSP, 4);
                                    sfspVersion = (dataSFSP.getValue().getInt(0));

                                    // case SFSP not supported
                                    if (sfspVersion == 0x00010100) {
                                        Alert message = new Alert(AlertType.ERROR, "[MUSTANG]: SFI is not yet supported via JTAG interface!\n Only Bootloader interfaces for the moment",
                                                ButtonType.OK);
                                        message.setHeaderText(null);
                                        message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
                                        message.showAndWait();
                                        return;
                                    }
                                } else if ((sfiFile.endsWith(".sfix") || sfiFile.endsWith(".SFIX")) && configController.device.deviceId == 1109) {
                                    // .sfix files are refused outright for device 1109.
                                    Alert message = new Alert(AlertType.ERROR, "SFIx is not supported for STM32U535/STM32U545 products", ButtonType.OK);
                                    message.setHeaderText(null);
                                    message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
                                    message.showAndWait();
                                    return;
                                } else if ((sfiFile.endsWith(".sfix") || sfiFile.endsWith(".SFIX")) && (!configController.isStlinkTarget() || Interface == 2 || Interface == 3 || Interface == 4)) {
									// .sfix is also refused when the target is not reached through
									// the stlinkPort path or when the port entry is 2, 3 or 4.
									// Only the exact extensions ".sfix" and ".SFIX" are matched.
									Alert message = new Alert(AlertType.ERROR, "SFIx is not yet supported via Bootloader interfaces in GUI\nPlease use the CLI", ButtonType.OK);
									message.setHeaderText(null);
									message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
									message.showAndWait();
									return;
								}




						mainController.setProgress(0);
						// The connection monitor is stopped for the duration of programming;
						// succeeded restarts it.
						configController.stopConnectionMonitor();
						mainController.setProgress(-1);
						
						// These copies exist because the anonymous Task can capture only
						// effectively final locals, and licenseFilePath and rsseFilepath are
						// reassigned above.
						WString finalRsseFilepath=rsseFilepath;
						WString finalLicenseFilePath=licenseFilePath;
						Task<Integer> sfiTask = new Task<Integer>() {    
							
				    		int status;
							@Override protected Integer call() throws Exception {						
										status=prog.programSfi(sfiFilepath,finalLicenseFilePath,finalRsseFilepath,hsmSlot,protocol);
										return status;
							}

							// succeeded runs on the JavaFX thread after call returns; status 0
							// shows completion, and any other value shows failure.
							protected void succeeded() {
								configController.startConnectionMonitor();	
								if(getValue() != 0) 
								{		
									mainController.setProgress(2);
									mainController.percent.setText("0%");							
								} 
								else
								{
									
									mainController.setProgress(1);
									mainController.percent.setText("100%");
							
								}
						
							} 
			    		}; 
			    		AnalyticsManager.sendGuiRequest("CubePRG_PF_SecureProgramming_SFI_SFIx","true",false);
			    		// Being a daemon thread, it does not keep the JVM alive if the window is
			    		// closed during programming.
			    		Thread sfiThread = new Thread(sfiTask,"Program SFI");
			    		sfiThread.setDaemon(true); 
			    		sfiThread.start();   
						
						
					}		

				} 

    	}else{
    		Alert message=new Alert(AlertType.ERROR, "You should connect before trying SFI/SFIx operation", ButtonType.OK);
			message.setHeaderText(null);
			message.initOwner(startSfiProgramming.getScene().getWindow());
			message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
			message.showAndWait();
    	}
	}
    
    /**
     * Must be called before any initialize* method or handler that reads configController.
     */
    public void setConfigController(ConfigController controller) {
    	configController=controller;
    }
    
    /**
     * Must be called before any handler that reports progress.
     */
    public void setMainWindowController(MainWindowController controller) {
      mainController=controller;
	}
    
	/**
	 * Saves the chip certificate to a .bin file chosen in a save dialog. The call runs on the
	 * JavaFX thread and status 0 means completion here. The chosen folder is remembered whatever
	 * the result.
	 */
	@FXML
	private void getCertificate(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		ExtensionFilter extFilter = new ExtensionFilter("Certificate files (*.bin)", "*.bin");
		fileChooser.getExtensionFilters().add(extFilter);
		if (MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
		}
		final File file = fileChooser.showSaveDialog(certificate.getScene().getWindow());
		if (file == null) {
			return;
		}
		mainController.setProgress(0);
		mainController.setProgress(-1);
		int status = prog.getChipCertificate(new WString(file.getAbsolutePath()));
		if (status == 0) {

			Platform.runLater(new Runnable() {
				@Override
				public void run(){
					mainController.setProgress(1);
					mainController.percent.setText("100%");




				}
			});

		} else {


			Platform.runLater(new Runnable() {
				@Override
				public void run(){
					mainController.setProgress(2);
					mainController.percent.setText("0%");




				}
			});



		}
		MainWindowController.lastOpenFileDir = file.getParentFile();
	}

	/**
	 * Saves the HSM license for the spinner's slot to a .bin file; status 0 means completion. The
	 * save dialog is owned by the certificate button's window.
	 */
	@FXML
	private void GetLicense(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		ExtensionFilter extFilter = new ExtensionFilter("License files (*.bin)", "*.bin");
		fileChooser.getExtensionFilters().add(extFilter);
		if (MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
		}
		final File file = fileChooser.showSaveDialog(certificate.getScene().getWindow());
		if (file == null) {
			return;
		}
		mainController.setProgress(0);
		mainController.setProgress(-1);
		int status = prog.getHSMLicense(hsmSlotID.getValue(), new WString(file.getAbsolutePath()));
		if (status == 0) {

			Platform.runLater(new Runnable() {
				@Override
				public void run(){
					mainController.setProgress(1);
					mainController.percent.setText("100%");




				}
			});

		} else {

			Platform.runLater(new Runnable() {
				@Override
				public void run(){
					mainController.setProgress(2);
					mainController.percent.setText("0%");




				}
			});


		}
		MainWindowController.lastOpenFileDir = file.getParentFile();
	}

	/**
	 * Reads the product ID as a long and shows it as text. -1 and -5 are failure codes that show
	 * "-". Any other value is turned into characters, two hex digits at a time, and the result is
	 * then reversed.
	 */
	@FXML
	private void getProductID(ActionEvent event) {
		mainController.setProgress(0);
		mainController.setProgress(-1);
		long getProductID=prog.getProductID();
		if(getProductID != -1 && getProductID != -5) {
			String temp = Long.toHexString(getProductID);
	        StringBuilder output = new StringBuilder();
	        
	        // Decode each hex byte pair into a character
	        for (int i = 0; i < temp.length(); i += 2) {
	            String str = temp.substring(i, i + 2);
	            output.append((char) Integer.parseInt(str, 16));
	        }
	        // Reversing puts the low byte first: 0x44434241 gives the hex string "44434241", the
	        // characters "DCBA", and "ABCD" after reversing.
	        StringBuilder sb = new StringBuilder(output);
	        sb.reverse();
	        ProductId.setText(String.valueOf(sb));

			Platform.runLater(new Runnable() {
				@Override
				public void run(){
					mainController.setProgress(1);
					mainController.percent.setText("100%");




				}
			});
	        
        }else {
		        ProductId.setText("-");
				mainController.setProgress(2);
				mainController.percent.setText("0%");
		}
	}
	
    /**
     * Queries firmware ID, counter, status, version and type for the slot in hsmSlotID, in that
     * order, and fills the table only when all five succeed. The table is first reset to empty
     * values, so any failure leaves those placeholders and shows an error naming the failed step.
     */
    @FXML
    private void refreshHSM(ActionEvent event) {
    	String fwID="";
    	String maxCounter="";
    	String hsmState="";
    	String Version="";
    	String Type="";
    	hsmData.clear();
    	hsmData.addAll(new HsmModel("Firmware ID:", ""),
				new HsmModel("Max counter:", ""), new HsmModel("HSM Status:", ""), new HsmModel("Version:", ""),
				new HsmModel("Type:", ""));
		hsmInfo.setItems(hsmData);
		WString FirmwareId=prog.getFWID(hsmSlotID.getValue());
		if(FirmwareId!=null) {
			fwID=FirmwareId.toString();
			int Counter=prog.getCounterAPI(hsmSlotID.getValue());
			// A counter of 0 is treated as failure and stops the chain here.
			if(Counter!=0) {
				maxCounter=Integer.toString(Counter);
				String State=prog.getHsmStatus(hsmSlotID.getValue());
				if(State!="") {
					hsmState=State;
					String HSMVersion=prog.getHsmVersion(hsmSlotID.getValue());
					if(HSMVersion!="") {
						Version=HSMVersion;
						String HSMType=prog.getHsmType(hsmSlotID.getValue());
						if(HSMType!="") {
							Type=HSMType;
							hsmData.clear();
					    	hsmData.addAll(new HsmModel("Firmware ID:", fwID),
									new HsmModel("Max counter:", maxCounter), new HsmModel("HSM Status:", hsmState), new HsmModel("Version:", Version),
									new HsmModel("Type:", Type));
						}else {
							Alert message=new Alert(AlertType.ERROR, "Failed to get HSM Type!", ButtonType.OK);
							message.setHeaderText(null);
							message.initOwner(hsmGetInfo.getScene().getWindow());
							message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
							message.showAndWait();
							return;
							}
					}else {
						Alert message=new Alert(AlertType.ERROR, "Failed to get HSM Version!", ButtonType.OK);
						message.setHeaderText(null);
						message.initOwner(hsmGetInfo.getScene().getWindow());
						message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
						message.showAndWait();
						return;
						}
				}else {
					Alert message=new Alert(AlertType.ERROR, "Failed to get State!", ButtonType.OK);
					message.setHeaderText(null);
					message.initOwner(hsmGetInfo.getScene().getWindow());
					message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
					message.showAndWait();
					return;
					}
			}else {
				Alert message=new Alert(AlertType.ERROR, "Failed to get Counter!", ButtonType.OK);
				message.setHeaderText(null);
				message.initOwner(hsmGetInfo.getScene().getWindow());
				message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
				message.showAndWait();
				return;
				}
		}else {
			Alert message=new Alert(AlertType.ERROR, "Failed to get HSM info!", ButtonType.OK);
			message.setHeaderText(null);
			message.initOwner(hsmGetInfo.getScene().getWindow());
			message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
			message.showAndWait();
			return;
			}
	}
	
	
	/*******************************DA************************************/
	@FXML
	private void DebugAuth() {

		// Writes the selected password, key and certificate paths and an eight-character
		// permission string into the Programmer's buffers, then sets the discovery word to 11.
		// Placeholder strings are written for any list that has no items.
		String pwd="aaaaaaa";
		String key="bbbbbbb";
		String certif="cccccc";
		String per="ddddd";
		if(pwdlist.getItems().size()!=0) {
			pwd=pwdlist.getSelectionModel().getSelectedItem();
		}	
		if(keylist.getItems().size()!=0) {
			key=keylist.getSelectionModel().getSelectedItem();
		}
		if(certlist.getItems().size()!=0) {
			certif=certlist.getSelectionModel().getSelectedItem();
		}
		int i=0;
		String str="";
		int count = 0;

		// One character per permission row in table order, '1' when that row's radio button is
		// selected. The rows share one toggle group, so at most one is set: selecting the third
		// row gives "00100000". With no rows, the placeholder is written instead.
		if(!permissionData.isEmpty()) {	 
			for(i=0;i<8;i++) {
				permissions p=permissionData.get(i);
				if(p.select.isSelected()) {
					str=str+"1";
					count=i;
				}else 
					str=str+"0";
			}
			per=str;
		}
		// setString writes each value at offset 0 of the buffers the Programmer hands out.
		Pointer pwdPointer=prog.getPwdPointer();
		pwdPointer.setString(0,pwd);
		Pointer keyPointer=prog.getKeyPointer();
		keyPointer.setString(0,key);
		Pointer certPointer=prog.getCertPointer();
		certPointer.setString(0,certif);
		Pointer perPointer=prog.getPerPointer();
		perPointer.setString(0,per);
		Pointer discoveryPointer=prog.getDiscoveryPointer();
		discoveryPointer.setInt(0, 11);



	}

	/**
	 * Runs debug-authentication discovery, driven by the discovery word. After a warning and a
	 * check that no target is connected, it runs a mode-2 DebugAuth on the auth thread and waits
	 * for it. It then lays out the password path for word 1 or the certificate path for word 2 and
	 * installs the matching step handler on BP or BS.
	 */
	@FXML
	private void Discovery() throws InterruptedException {

		String warning="Please make sure that you have already connected H5 board with product state: \"provisioned\", \"closed\" or \"TZ closed\". \n" 
				+"Otherwise CubeProgrammer could crash ! \n"
				+"To recover you can perform a \"Power off/on\" operation and try again.  ";
		Alert alert = new Alert(AlertType.CONFIRMATION, warning,
				ButtonType.CANCEL, ButtonType.OK);
		alert.setHeaderText(null);
		alert.initOwner(LockRDP1.getScene().getWindow());
		alert.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent() && result.get() == ButtonType.CANCEL) {return;}
		// Discovery needs the target disconnected; when one is connected, the method only shows
		// the error.
		if(configController.isConnected) {

			Alert message=new Alert(AlertType.ERROR, "please disconnect and retry to discover !", ButtonType.OK);
			message.setHeaderText(null);
			message.initOwner(LockRDP1.getScene().getWindow());
			message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
			message.showAndWait();
		}else {
			// Progress is reset by hand here instead of through setProgress.
			mainController.progressBar.setStyle("-fx-accent: white");
			mainController.progressBar.setProgress(0);
			mainController.percent.setText("0%");	
			BD.setDisable(true);
			// retry is a one-shot flag shared with the handlers below. It is an AtomicInteger so the
			// anonymous classes can change it. Once a step has run it is 0, and a further click
			// only asks for a new discovery.
			AtomicInteger retry = new AtomicInteger();
			retry.set(1);

			// Resets tables, step indicators and panes before the new discovery.
			initializeDebugAuth();


			// DebugAuth runs on a separate thread, which stores its return value in t.result.
			auth t=new auth();
			t.start();


			// Busy-waits on the calling thread until the auth thread finishes, so the pointer
			// reads below see what DebugAuth wrote.
			while (t.isAlive()) {}



			
			Pointer pwdPointer=prog.getPwdPointer();
			Pointer keyPointer=prog.getKeyPointer();
			Pointer certPointer=prog.getCertPointer();
			Pointer perPointer=prog.getPerPointer();
			Pointer countPointer=prog.getCountPointer();
			// All six pointers are read after the wait and captured by the step handlers below.
			Pointer discoveryPointer=prog.getDiscoveryPointer();



			mainController.progressBar.setProgress(100);
			mainController.progressBar.setStyle("-fx-accent: #BACB16");
			mainController.percent.setText("100%");


			int counting=0;
			int cpt=discoveryPointer.getInt(0);

			// Word 1 shows the password layout (V3/H3, e1 and s3b), the same layout Disco uses for
			// the password mechanism.
			if(discoveryPointer.getInt(0)==1) {
				e1.setManaged(true);  e1.setVisible(true);
				s3b.setManaged(true);  s3b.setVisible(true);
				//createing table view


				permissionData.clear();
				permissionData.addAll(new permissions("Non-Secure Intrusive Debug (Level1)"),new permissions("Non-Secure Intrusive Debug (Level2)"),new permissions("Non-Secure Intrusive Debug (Level3)"),new permissions("Secure Intrusive Debug (Level1)"),new permissions("Secure Intrusive Debug (Level2)"),new permissions("Secure Intrusive Debug (Level3)"),new permissions("Partial Regression"),new permissions("Full Regression"));
				check.setItems(permissionData);
				permissions p =permissionData.get(1);
				check.setFixedCellSize(40);
				check.setMinWidth(400);

				V1.setVisible(false);   V1.setManaged(false); H1.setVisible(false);  H1.setManaged(false);
				V2.setVisible(false);   V2.setManaged(false); H2.setVisible(false);  H2.setManaged(false);
				V3.setVisible(true);    V3.setManaged(true);  H3.setVisible(true);   H3.setManaged(true);
				V4.setVisible(false);   V4.setManaged(true); H4.setVisible(false);    H4.setManaged(true);
			}
			// Word 2 shows the certificate layout (V1/H1 and V2/H2, with e1, s2 and s3), as Disco
			// does for the certificate mechanism.
			if(discoveryPointer.getInt(0)==2) {
				e1.setManaged(true);  e1.setVisible(true);  
				s2.setManaged(true);  s2.setVisible(true);
				s3.setManaged(true);  s3.setVisible(true);
				//createing table view
				
				
				permissionData.clear();
				permissionData.addAll(new permissions("Non-Secure Intrusive Debug (Level1)"),new permissions("Non-Secure Intrusive Debug (Level2)"),new permissions("Non-Secure Intrusive Debug (Level3)"),new permissions("Secure Intrusive Debug (Level1)"),new permissions("Secure Intrusive Debug (Level2)"),new permissions("Secure Intrusive Debug (Level3)"),new permissions("Partial Regression"),new permissions("Full Regression"));
				check.setItems(permissionData);
				permissions p =permissionData.get(1);
				check.setFixedCellSize(40);
				check.setMinWidth(400);
				

				V1.setVisible(true);    V1.setManaged(true);  H1.setVisible(true);   H1.setManaged(true);
				V2.setVisible(true);    V2.setManaged(true);  H2.setVisible(true);   H2.setManaged(true);
				V3.setVisible(false);   V3.setManaged(false); H3.setVisible(false);  H3.setManaged(false);
				V4.setVisible(false); 					        H4.setVisible(false);		    				

				
			}
			if(discoveryPointer.getInt(0)==2) {

				// setOnAction replaces any handler from an earlier discovery, so only the newest
				// retry flag is consulted.
				BS.setOnAction(new EventHandler<ActionEvent>() { 
					public void handle(ActionEvent event) {
						if(retry.get() ==1) {
					        mainController.progressBar.setProgress(-1);
							String pwd="aaaaaaa";
							String key="bbbbbbb";
							String certif="cccccc";
							String per="ddddd";
							if(pwdlist.getItems().size()!=0) {
								pwd=pwdlist.getSelectionModel().getSelectedItem();
							}	
							if(keylist.getItems().size()!=0) {
								key=keylist.getSelectionModel().getSelectedItem();
							}
							if(certlist.getItems().size()!=0) {
								certif=certlist.getSelectionModel().getSelectedItem();
							}
							int i=0;
							String str="";
							// count ends as the index of the selected permission, or 20 when none
							// is selected; selecting "Partial Regression", at index 6, gives 6. No
							// password is written on this path.
							int count=20; 
							if(!permissionData.isEmpty()) {	 
								for(i=0;i<8;i++) {
									permissions p=permissionData.get(i);
									if(p.select.isSelected()) {
										str=str+"1";
										count=i;
									}else 
										str=str+"0";
								}
								per=str;
							}
							keyPointer.setString(0,key);
							certPointer.setString(0,certif);certPointer.getString(0);
							perPointer.setString(0,per);perPointer.getString(0);
							countPointer.setInt(0, count);

							// 11 is written to the discovery word after the buffers are filled, as
							// in DebugAuth and getInput.
							discoveryPointer.setInt(0,11);
							s2.setVisible(true); s2.setManaged(true); e2.setVisible(false); e2.setManaged(false);
							s3.setVisible(false); s3.setManaged(false); e3.setVisible(true); e3.setManaged(true);
							// Clearing retry makes a second click show "please click on Discover
							// button" until a new discovery installs fresh handlers with a new
							// flag.
							retry.set(0);

							int k=keyPointer.getInt(0);

							BD.setDisable(false);
							mainController.progressBar.setProgress(100);
							mainController.progressBar.setStyle("-fx-accent: #BACB16");


							mainController.percent.setText("100%");


						}else {
							Alert message=new Alert(AlertType.ERROR, "please click on Discover button", ButtonType.OK);
							message.setHeaderText(null);
							message.initOwner(LockRDP1.getScene().getWindow());
							message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
							message.showAndWait();
						}}
				});
			}
			// Word 1 is written back unchanged; the handler below needs a selected password file
			// before it writes anything.
			if(discoveryPointer.getInt(0)==1) {
				discoveryPointer.setInt(0,1);
				// These AtomicReference holders let the anonymous handler update values held in
				// effectively final locals.
				AtomicReference<String> pwd= new AtomicReference<>("aaaaaaa");
				AtomicReference<String> key= new AtomicReference<>("bbbbbbb");
				AtomicReference<String> certif= new AtomicReference<>("cccccc");
				AtomicReference<String> per= new AtomicReference<>("ddddd");

				int u=retry.get();

				BP.setOnAction(new EventHandler<ActionEvent>() {
					public void handle(ActionEvent event) {
						if(retry.get() ==1) {
							// A missing password selection returns before any buffer is touched
							// and leaves retry at 1, so the user can pick a file and click again.
							if(pwdlist.getSelectionModel().getSelectedItem()==null) {
								Alert message=new Alert(AlertType.ERROR, "please enter the correct file path", ButtonType.OK);
								message.setHeaderText(null);
								message.initOwner(LockRDP1.getScene().getWindow());
								message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
								message.showAndWait();
								return;
							}
							if(pwdlist.getItems().size()!=0) {
								mainController.progressBar.setProgress(-1);
								pwd.set(pwdlist.getSelectionModel().getSelectedItem());
							}	
							if(keylist.getItems().size()!=0) {
								key.set(keylist.getSelectionModel().getSelectedItem());
							}
							if(certlist.getItems().size()!=0) {
								certif.set(certlist.getSelectionModel().getSelectedItem());
							}
							int i=0;
							String str="";

							if(!permissionData.isEmpty()) {	 
								for(i=0;i<8;i++) {
									permissions p=permissionData.get(i);
									if(p.select.isSelected()) {
										str=str+"1";

									}else 
										str=str+"0";
								}
								per.set(str);
							}
							if(pwdlist.getSelectionModel().getSelectedItem()!=null) {pwdPointer.setString(0,pwd.get()); pwdPointer.getString(10);}
							keyPointer.setString(0,key.get());
							certPointer.setString(0,certif.get());certPointer.getString(0);
							perPointer.setString(0,per.get());
							// The word is set to 1 and then, since a password is known to be
							// selected here, to 11; the target is then reconnected and the step
							// marked as done.
							discoveryPointer.setInt(0,1);

							if(pwdlist.getSelectionModel().getSelectedItem()!=null) {
								discoveryPointer.setInt(0,11);
								s1.setVisible(true); s1.setManaged(true); e1.setVisible(false); e1.setManaged(false);
								s3b.setVisible(false); s3b.setManaged(false); e3b.setVisible(true); e3b.setManaged(true);

								configController.disconnect();
								configController.connect();

								BD.setDisable(false);
								int t=discoveryPointer.getInt(0);
								retry.set(0);
								mainController.progressBar.setProgress(100);
								mainController.progressBar.setStyle("-fx-accent: #BACB16");

								mainController.percent.setText("100%");


							}
						}else {
							Alert message=new Alert(AlertType.ERROR, "please click on Discover button", ButtonType.OK);
							message.setHeaderText(null);
							message.initOwner(LockRDP1.getScene().getWindow());
							message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
							message.showAndWait();
						}}

				});

			}


		}

	}


	/**
	 * Thread version of the layout switch in Discovery. It reads the discovery word and fills the
	 * permission table and panes for words 1 and 2; any other value changes nothing.
	 */
	class disco extends Thread {
		public void run() {
			Pointer discoveryPointer=prog.getDiscoveryPointer();

			if(discoveryPointer.getInt(0)==1) {
				permissionData.clear();
				permissionData.addAll(new permissions("Non-Secure Intrusive Debug (Level1)"),new permissions("Non-Secure Intrusive Debug (Level2)"),new permissions("Non-Secure Intrusive Debug (Level3)"),new permissions("Secure Intrusive Debug (Level1)"),new permissions("Secure Intrusive Debug (Level2)"),new permissions("Secure Intrusive Debug (Level3)"),new permissions("Partial Regression"),new permissions("Full Regression"));
				check.setItems(permissionData);
				permissions p =permissionData.get(1);
				check.setFixedCellSize(40);
				check.setMinWidth(400);


				V1.setVisible(false);   V1.setManaged(false); H1.setVisible(false);  H1.setManaged(false);
				V2.setVisible(false);   V2.setManaged(false); H2.setVisible(false);  H2.setManaged(false);
				V3.setVisible(true);    V3.setManaged(true);  H3.setVisible(true);   H3.setManaged(true);
				V4.setVisible(false);   V4.setManaged(true); H4.setVisible(false);    H4.setManaged(true);
			}
			if(discoveryPointer.getInt(0)==2) {
				permissionData.clear();
				permissionData.addAll(new permissions("Non-Secure Intrusive Debug (Level1)"),new permissions("Non-Secure Intrusive Debug (Level2)"),new permissions("Non-Secure Intrusive Debug (Level3)"),new permissions("Secure Intrusive Debug (Level1)"),new permissions("Secure Intrusive Debug (Level2)"),new permissions("Secure Intrusive Debug (Level3)"),new permissions("Partial Regression"),new permissions("Full Regression"));
				check.setItems(permissionData);
				permissions p =permissionData.get(1);
				check.setFixedCellSize(40);
				check.setMinWidth(400);


				V1.setVisible(true);    V1.setManaged(true);  H1.setVisible(true);   H1.setManaged(true);
				V2.setVisible(true);    V2.setManaged(true);  H2.setVisible(true);   H2.setManaged(true);
				V3.setVisible(false);   V3.setManaged(false); H3.setVisible(false);  H3.setManaged(false);
				V4.setVisible(false); 					        H4.setVisible(false);		    				
			}

		}     
	}
	/**
	 * Discovery variant that reads the target's properties directly. It requires a disconnected
	 * target, resets the view and runs a mode-2 DebugAuth on the JavaFX thread. It then reads the
	 * device ID, the SoC ID words, the life cycle and the crypto scheme, fills the discovery
	 * table, and installs the step handler for the certificate or password mechanism.
	 */
	@FXML
	void Disco() throws InterruptedException {
		if(configController.isConnected) {
			Alert message=new Alert(AlertType.ERROR, "please disconnect and retry to discover !", ButtonType.OK);
			message.setHeaderText(null);
			message.initOwner(LockRDP1.getScene().getWindow());
			message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
			message.showAndWait();
		}else {

			AtomicInteger retry = new AtomicInteger();
			retry.set(1);
			initializeDebugAuth();

			// The holders start with placeholder text and are updated by whichever step handler
			// runs.
			AtomicReference<String> pwd= new AtomicReference<>("aaaaaaa");
			AtomicReference<String> key= new AtomicReference<>("bbbbbbb");
			AtomicReference<String> certif= new AtomicReference<>("cccccc");
			AtomicReference<String> per= new AtomicReference<>("ddddd");

			WString wPwd=new WString(pwd.get());
			WString wKey=new WString(key.get());
			WString wCertif=new WString(certif.get());
			WString wPer=new WString(per.get());

			// Mode 2 is called with placeholder strings; the values used afterwards come from the
			// pointers read below.
			prog.DebugAuth(wPwd, wKey, wCertif, wPer, 2);
			Pointer PDevice=prog.getDevicePointer();

			Pointer Pcycle=prog.getcyclePointer();
			Pointer Pcrypto=prog.getCryptoPointer();
			Pointer PSoc=prog.getSoc1();


			int device=PDevice.getInt(0);

			// Device 0 puts the "--" rows back; the check further down then reports the failure
			// and returns.
			if(device==0) {
				discoveryParams.clear();
				discoveryParams.addAll(new parsed("Locking Mechanism","--"),new parsed("Soc ID","--"),new parsed("Life Cycle","--"),new parsed("Device ID","--"));
				DiscoveryTab.setItems(discoveryParams);
				DiscoveryTab.setSelectionModel(new TableNoSelection(DiscoveryTab));
				DiscoveryTab.setFixedCellSize(45);
			}

			// Each SoC ID word is left-padded to 8 hex digits
			int Soc1=PSoc.getInt(0);
			String val=Integer.toHexString(Soc1);
			String rep="";
			int co=val.length();
			// Example: Soc1 = 0x1A2B gives "1a2b", of length 4, so rep is "0000" and S1 becomes
			// "0x00001A2B " with a trailing space. 0 gives "0x00000000 ", and eight-digit values
			// get no padding. S2 and S3 follow the same steps; S4 has no trailing space.
			switch(co) {
			case 1:
				rep="0000000";break;
			case 2:
				rep="000000";break;
			case 3:
				rep="00000";break;
			case 4:
				rep="0000";break;
			case 5:
				rep="000";break;
			case 6:
				rep="00";break;
			case 7:
				rep="0";break;
			default:
				rep="";

			}      	String S1="0x"+rep+(Integer.toHexString(Soc1).toUpperCase())+" ";
			PSoc=prog.getSoc2();

			int Soc2=PSoc.getInt(0);
			val=Integer.toHexString(Soc2);
			rep="";
			co=val.length();
			switch(co) {
			case 1:
				rep="0000000";break;
			case 2:
				rep="000000";break;
			case 3:
				rep="00000";break;
			case 4:
				rep="0000";break;
			case 5:
				rep="000";break;
			case 6:
				rep="00";break;
			case 7:
				rep="0";break;
			default:
				rep="";
			}      	
			String S2="0x"+rep+(Integer.toHexString(Soc2).toUpperCase())+" ";

			PSoc=prog.getSoc3();

			int Soc3=PSoc.getInt(0);
			val=Integer.toHexString(Soc3);
			rep="";
			co=val.length();
			switch(co) {
			case 1:
				rep="0000000";break;
			case 2:
				rep="000000";break;
			case 3:
				rep="00000";break;
			case 4:
				rep="0000";break;
			case 5:
				rep="000";break;
			case 6:
				rep="00";break;
			case 7:
				rep="0";break;
			default:
				rep="";
			}      	
			String S3="0x"+rep+(Integer.toHexString(Soc3).toUpperCase())+" ";

			PSoc=prog.getSoc4();

			int Soc4=PSoc.getInt(0);
			val=Integer.toHexString(Soc4);
			rep="";
			co=val.length();
			switch(co) {
			case 1:
				rep="0000000";break;
			case 2:
				rep="000000";break;
			case 3:
				rep="00000";break;
			case 4:
				rep="0000";break;
			case 5:
				rep="000";break;
			case 6:
				rep="00";break;
			case 7:
				rep="0";break;
			default:
				rep="";
			}      String S4="0x"+rep+(Integer.toHexString(Soc4).toUpperCase());
			if(S4.length()==1) {
				rep="0000000";
			}


			// Returns before Pcycle or Pcrypto is dereferenced; device 0 or a null cycle pointer
			// counts as a communication failure.
			if(Pcycle==null||device==0) {
				Alert message=new Alert(AlertType.ERROR, "Failed to communicate with target !", ButtonType.OK);
				message.setHeaderText(null);
				message.initOwner(LockRDP1.getScene().getWindow());
				message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
				message.showAndWait();

				initializeDebugAuth();
				return;
			} 
			// cycle is effectively final and captured by both step handlers, which refuse to run
			// when it equals Cycle_Open.
			String cycle=Pcycle.getString(0);
			String crypto=Pcrypto.getString(0);
			String crp=crypto;  
			String k=crypto;
			String Crypto_Key="Ecdsa-P256 SHA256";
			String Crypto_Password="ST Password";
			String Cycle_Open="ST_LIFECYCLE_OPEN";
			Pointer pwdPointer=prog.getPwdPointer();
			Pointer keyPointer=prog.getKeyPointer();
			Pointer certPointer=prog.getCertPointer();
			Pointer perPointer=prog.getPerPointer();
			Pointer countPointer=prog.getCountPointer();
			String s="0x"+Integer.toHexString(device).toUpperCase();

			discoveryParams.clear();
			// The locking-mechanism row shows "Certificate" or "Password" for the two known crypto
			// strings and the raw string otherwise; neither handler is installed for an unknown
			// string.
			if(crypto.equals(Crypto_Key)) {
				crp="Certificate";
			}
			if(crypto.equals(Crypto_Password)) {
				crp="Password";
			}
			discoveryParams.clear();
			// The SoC ID is the four padded words joined in order; the device ID is uppercase hex
			// without padding.
			discoveryParams.addAll(new parsed("Locking Mechanism",crp),new parsed("Soc ID",S1+S2+S3+S4),new parsed("Life Cycle",cycle),new parsed("Device ID",s));
			DiscoveryTab.setItems(discoveryParams);
			DiscoveryTab.setSelectionModel(new TableNoSelection(DiscoveryTab));
			DiscoveryTab.setFixedCellSize(45);

			// Certificate mechanism: the layout matches Discovery's word-2 case, and the handler
			// goes on BS.
			if(crypto.equals(Crypto_Key)) {

				e1.setManaged(true);  e1.setVisible(true);  
				s2.setManaged(true);  s2.setVisible(true);
				s3.setManaged(true);  s3.setVisible(true);

				permissionData.clear();
				permissionData.addAll(new permissions("Non-Secure Intrusive Debug (Level1)"),new permissions("Non-Secure Intrusive Debug (Level2)"),new permissions("Non-Secure Intrusive Debug (Level3)"),new permissions("Secure Intrusive Debug (Level1)"),new permissions("Secure Intrusive Debug (Level2)"),new permissions("Secure Intrusive Debug (Level3)"),new permissions("Partial Regression"),new permissions("Full Regression"));
				check.setItems(permissionData);
				permissions p =permissionData.get(1);
				check.setFixedCellSize(40);
				check.setMinWidth(400);

				V1.setVisible(true);    V1.setManaged(true);  H1.setVisible(true);   H1.setManaged(true);
				V2.setVisible(true);    V2.setManaged(true);  H2.setVisible(true);   H2.setManaged(true);
				V3.setVisible(false);   V3.setManaged(false); H3.setVisible(false);  H3.setManaged(false);
				V4.setVisible(false); 					        H4.setVisible(false);	


				// retry plays the same one-shot role as in Discovery. The step is refused while
				// the life cycle equals Cycle_Open.
				BS.setOnAction(new EventHandler<ActionEvent>() { 
					public void handle(ActionEvent event) {
						// The step runs once per discovery, and never for a target whose life
						// cycle equals Cycle_Open; otherwise the else branch explains which
						// condition failed.
						if(retry.get() ==1&&!cycle.equals(Cycle_Open)) { 
							mainController.progressBar.setProgress(-1);
							if(pwdlist.getSelectionModel().getSelectedItem()!=null) {
								pwd.set(pwdlist.getSelectionModel().getSelectedItem());
							}	
							if(keylist.getItems().size()!=0) {
								key.set(keylist.getSelectionModel().getSelectedItem());
							}
							if(certlist.getItems().size()!=0) {
								certif.set(certlist.getSelectionModel().getSelectedItem());
							}
							int i=0;
							String str="";
							// count is the selected permission's index, or 20 when none is
							// selected; it is written to countPointer along with the strings.
							int count=20; 
							if(!permissionData.isEmpty()) {	 
								for(i=0;i<8;i++) {
									permissions permission=permissionData.get(i);
									if(permission.select.isSelected()) {
										str=str+"1";
										count=i;
									}else 
										str=str+"0";
								}
								per.set(str);
							}
							keyPointer.setString(0,key.get());
							WString PWD=new WString(pwd.get());
							WString KEY=new WString(key.get());
							WString CERTIF=new WString(certif.get());
							WString PER=new WString(per.get());
							certPointer.setString(0,certif.get());certPointer.getString(0);
							perPointer.setString(0,per.get());perPointer.getString(0);
							countPointer.setInt(0, count);
							// Mode 1 performs the authentication with the collected strings, which
							// were also written to the buffers just above.
							prog.DebugAuth(PWD,KEY,CERTIF,PER,1);




							s2.setVisible(true); s2.setManaged(true); e2.setVisible(false); e2.setManaged(false);
							s3.setVisible(false); s3.setManaged(false); e3.setVisible(true); e3.setManaged(true);

							// Pauses three seconds on the JavaFX thread before disconnect and
							// connect, then clears retry and resets the view for the next
							// discovery.
							try {
								TimeUnit.SECONDS.sleep(3);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							configController.disconnect();
							configController.connect();
							keyPointer.getInt(0);
							BD.setDisable(false);
							retry.set(0);
							mainController.progressBar.setProgress(100);
							mainController.progressBar.setStyle("-fx-accent: #BACB16");

							mainController.percent.setText("100%");


							initializeDebugAuth();
						}else {
							if(cycle.equals(Cycle_Open)) {
								Alert message=new Alert(AlertType.ERROR, "You Can't perform Debug authentication with an 'OPEN' target !", ButtonType.OK);
								message.setHeaderText(null);
								message.initOwner(LockRDP1.getScene().getWindow());
								message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
								message.showAndWait();
								initializeDebugAuth();
							}else{
								Alert message=new Alert(AlertType.ERROR, "please click on Discover button", ButtonType.OK);
								message.setHeaderText(null);
								message.initOwner(LockRDP1.getScene().getWindow());
								message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
								message.showAndWait();
							}
						}}

				});

			}
			// Password mechanism: the layout matches Discovery's word-1 case, and the handler goes
			// on BP.
			if(crypto.equals(Crypto_Password)) {
				e1.setManaged(true);  e1.setVisible(true);  
				s3b.setManaged(true);  s3b.setVisible(true);

				//createing table view
				permissionData.clear();
				permissionData.addAll(new permissions("Non-Secure Intrusive Debug (Level1)"),new permissions("Non-Secure Intrusive Debug (Level2)"),new permissions("Non-Secure Intrusive Debug (Level3)"),new permissions("Secure Intrusive Debug (Level1)"),new permissions("Secure Intrusive Debug (Level2)"),new permissions("Secure Intrusive Debug (Level3)"),new permissions("Partial Regression"),new permissions("Full Regression"));
				check.setItems(permissionData);
				permissions p =permissionData.get(1);
				check.setFixedCellSize(40);
				check.setMinWidth(400);

				V1.setVisible(false);   V1.setManaged(false); H1.setVisible(false);  H1.setManaged(false);
				V2.setVisible(false);   V2.setManaged(false); H2.setVisible(false);  H2.setManaged(false);
				V3.setVisible(true);    V3.setManaged(true);  H3.setVisible(true);   H3.setManaged(true);
				V4.setVisible(false);   V4.setManaged(true); H4.setVisible(false);    H4.setManaged(true);

				BP.setOnAction(new EventHandler<ActionEvent>() { 
					public void handle(ActionEvent event) {

						// Same once-per-discovery and open-life-cycle guard as the BS handler; a
						// missing password file returns without clearing retry.
						if(retry.get() ==1&&!cycle.equals(Cycle_Open)) {
								if(pwdlist.getSelectionModel().getSelectedItem()==null) {
									Alert message=new Alert(AlertType.ERROR, "please enter the correct file path", ButtonType.OK);
									message.setHeaderText(null);
									message.initOwner(LockRDP1.getScene().getWindow());
									message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
									message.showAndWait();
									return;
								}
								if(pwdlist.getItems().size()!=0) {
									mainController.progressBar.setProgress(-1);
									pwd.set(pwdlist.getSelectionModel().getSelectedItem());
								}	
								if(keylist.getItems().size()!=0) {
									key.set(keylist.getSelectionModel().getSelectedItem());
								}
								if(certlist.getItems().size()!=0) {
									certif.set(certlist.getSelectionModel().getSelectedItem());
								}
								int i=0;
								String str="";

								if(!permissionData.isEmpty()) {	 
									for(i=0;i<8;i++) {
										permissions permission=permissionData.get(i);
										if(permission.select.isSelected()) {
											str=str+"1";
										}else 
											str=str+"0";
									}
									per.set(str);
								}

								// The password buffer is written only when a file is selected,
								// which the check above has already ensured.
								if(pwdlist.getSelectionModel().getSelectedItem()!=null) {pwdPointer.setString(0,pwd.get()); pwdPointer.getString(10);}

								keyPointer.setString(0,key.get());
								certPointer.setString(0,certif.get());certPointer.getString(0);
								perPointer.setString(0,per.get());

								WString PWD=new WString(pwd.get());
								WString KEY=new WString(key.get());
								WString CERTIF=new WString(certif.get());
								WString PER=new WString(per.get());
								prog.DebugAuth(PWD,KEY,CERTIF,PER,1);

								// These steps follow the DebugAuth call whatever it returns:
								// indicators change, then the target is reconnected after a
								// three-second pause.
								if(pwdlist.getSelectionModel().getSelectedItem()!=null) {
									s1.setVisible(true); s1.setManaged(true); e1.setVisible(false); e1.setManaged(false);
									s3b.setVisible(false); s3b.setManaged(false); e3b.setVisible(true); e3b.setManaged(true);

									try {
										TimeUnit.SECONDS.sleep(3);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									configController.disconnect();
									configController.connect();
									BD.setDisable(false);
									retry.set(0);

									mainController.progressBar.setProgress(100);
									mainController.progressBar.setStyle("-fx-accent: #BACB16");

									mainController.percent.setText("100%");
									initializeDebugAuth();
								}
						}
						else if(cycle.equals(Cycle_Open)) {
							Alert message=new Alert(AlertType.ERROR, "You Can't perform Debug authentication with an 'OPEN' target !", ButtonType.OK);
							message.setHeaderText(null);
							message.initOwner(LockRDP1.getScene().getWindow());
							message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
							message.showAndWait();
							initializeDebugAuth();
						}
						else {

							Alert message=new Alert(AlertType.ERROR, "please click on Discover button", ButtonType.OK);
							message.setHeaderText(null);
							message.initOwner(LockRDP1.getScene().getWindow());
							message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
							message.showAndWait();
						}


					}
				});
			}   


		}

	}

	
	
	/**
	 * Requires both a key and a certificate selection. It then disables BC, updates the step
	 * indicators and reveals V4/H4, which every discovery layout leaves hidden.
	 */
	@FXML
	private void Continue() { 
		if(keylist.getSelectionModel().getSelectedItem()==null||certlist.getSelectionModel().getSelectedItem()==null) {
			Alert message=new Alert(AlertType.ERROR, "please enter the correct file paths", ButtonType.OK);
			message.setHeaderText(null);
			message.initOwner(LockRDP1.getScene().getWindow());
			message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
			message.showAndWait();
			return;
		}
		BC.setDisable(true);
		s1.setVisible(true); s1.setManaged(true); e1.setVisible(false); e1.setManaged(false);
		s2.setVisible(false); s2.setManaged(false); e2.setVisible(true); e2.setManaged(true);
		s3.setVisible(true); s3.setManaged(true); e3.setVisible(false); e3.setManaged(false);
		V4.setVisible(true);   V4.setManaged(true); H4.setVisible(true);    H4.setManaged(true);
	}

	/**
	 * Resets progress to 0 and lets the user pick a .bin password file, with the eleven-entry
	 * recent cap. It selects the file and puts the step indicators back to the state the password
	 * layout starts from.
	 */
	@FXML void PwdBrowse(ActionEvent event) {
		mainController.progressBar.setProgress(0);
		mainController.progressBar.setStyle("-fx-accent: #BACB16");
		mainController.percent.setText("0%");
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("password");
		fileChooser.getExtensionFilters().add(new ExtensionFilter("test files", "*.bin"));
		if (MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
		}
		File file = fileChooser.showOpenDialog(browseobk.getScene().getWindow());
		if (file != null) {    	
			if(!pwdlist.getItems().contains(file.getAbsolutePath())) 
			{
				if(pwdlist.getItems().size()<=10) {   				
					pwdfilesList.add(file.getAbsolutePath());
					pwdlist.getItems().add(file.getAbsolutePath());
				}else { 
					pwdfilesList.remove(0);
					pwdlist.getItems().remove(0);
					pwdfilesList.add(file.getAbsolutePath());
					pwdlist.getItems().add(file.getAbsolutePath());
				}   			
			}

			MainWindowController.lastOpenFileDir = file.getParentFile();
			pwdlist.getSelectionModel().select(file.getAbsolutePath());
			// Puts s1/e1 and s3b/e3b back to how Disco shows them before the password step.
			s1.setVisible(false); s1.setManaged(false); e1.setVisible(true); e1.setManaged(true);
			s3b.setVisible(true); s3b.setManaged(true); e3b.setVisible(false); e3b.setManaged(false);



		}
		
	}
	/**
	 * Picks a .pem key file, adds it to keyfilesList and keylist with the eleven-entry cap, and
	 * selects it.
	 */
	@FXML
	void keybrowse(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("key");
		fileChooser.getExtensionFilters().add(new ExtensionFilter("test files", "*.pem"));
		if (MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
		}
		File file = fileChooser.showOpenDialog(KB.getScene().getWindow());
		if (file != null) {    	
			if(!keylist.getItems().contains(file.getAbsolutePath())) 
			{
				if(keylist.getItems().size()<=10) {   				
					keyfilesList.add(file.getAbsolutePath());
					keylist.getItems().add(file.getAbsolutePath());
				}else { 
					keyfilesList.remove(0);
					keylist.getItems().remove(0);
					keyfilesList.add(file.getAbsolutePath());
					keylist.getItems().add(file.getAbsolutePath());
				}   			
			}

			MainWindowController.lastOpenFileDir = file.getParentFile();
			keylist.getSelectionModel().select(file.getAbsolutePath());

		}
	}


	/**
	 * Picks a .b64 or .cert certificate file, with the same eleven-entry cap, and selects it.
	 */
	@FXML
	void certbrowse(ActionEvent event) {

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("certificate");
		fileChooser.getExtensionFilters().add(new ExtensionFilter("test files", "*.b64","*.cert"));
		if (MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);

		}

		File file = fileChooser.showOpenDialog(CB.getScene().getWindow());
		if (file != null) {  

			if(!certlist.getItems().contains(file.getAbsolutePath())) 
			{
				if(certlist.getItems().size()<=10) {   				
					certfilesList.add(file.getAbsolutePath());
					certlist.getItems().add(file.getAbsolutePath());
				}else { 
					certfilesList.remove(0);
					certlist.getItems().remove(0);
					certfilesList.add(file.getAbsolutePath());
					certlist.getItems().add(file.getAbsolutePath());
				}   			
			}
			MainWindowController.lastOpenFileDir = file.getParentFile();
			certlist.getSelectionModel().select(file.getAbsolutePath());


		}
	}



	/**
	 * Thread version of DebugAuth's buffer writes, with the same placeholders, permission string
	 * and final discovery word of 11, but without countPointer.
	 */
	class getInput extends Thread {
		public void run() {
			String pwd="aaaaaaa";
			String key="bbbbbbb";
			String certif="cccccc";
			String per="ddddd";

			if(pwdlist.getItems().size()!=0) {
				pwd=pwdlist.getSelectionModel().getSelectedItem();
			}	
			if(keylist.getItems().size()!=0) {
				key=keylist.getSelectionModel().getSelectedItem();
			}
			if(certlist.getItems().size()!=0) {
				certif=certlist.getSelectionModel().getSelectedItem();
			}
			int i=0;
			String str="";


			if(!permissionData.isEmpty()) {	 
				for(i=0;i<8;i++) {
					permissions p=permissionData.get(i);
					if(p.select.isSelected()) {
						str=str+"1";

					}else 
						str=str+"0";
				}
				per=str;
			}
			Pointer pwdPointer=prog.getPwdPointer();
			pwdPointer.setString(0,pwd);
			Pointer keyPointer=prog.getKeyPointer();
			keyPointer.setString(0,key);
			Pointer certPointer=prog.getCertPointer();
			certPointer.setString(0,certif);
			Pointer perPointer=prog.getPerPointer();
			perPointer.setString(0,per);

			Pointer discoveryPointer=prog.getDiscoveryPointer();
			discoveryPointer.setInt(0, 11);

		}
	}

	//thread to fire authenticate function in programmer lib
	class auth extends Thread {
		/**
		 * Return value of the DebugAuth call made by run; it stays 0 until run finishes.
		 */
		int result;
		/**
		 * Does nothing if the thread was interrupted before running. A discovery word already
		 * equal to 1 only posts a warning; the mode-2 call still follows.
		 */
		public void run()  {
			if(!Thread.interrupted ()) {

				Pointer discoveryPointer=prog.getDiscoveryPointer();
				if(discoveryPointer.getInt(0)==1) {
					Platform.runLater(() -> {
						Alert message=new Alert(AlertType.ERROR, "You cannot abort authentication ! ", ButtonType.OK);
						message.setHeaderText(null);
						message.initOwner(LockRDP1.getScene().getWindow());
						message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
						message.showAndWait();
					});
				}
				String pwd="aaaaaaa";
				String key="bbbbbbb";
				String certif="cccccc";
				String per="ddddd";
				WString wPwd=new WString(pwd);
				WString wKey=new WString(key);
				WString wCertif=new WString(certif);
				WString wPer=new WString(per);


				// 99 is kept when DebugAuth throws; the exception is reported with an error
				// dialog.
				int result = 99;
				try {
					result = prog.DebugAuth(wPwd,wKey,wCertif,wPer,2);
				} catch (Exception e) {
					Alert message=new Alert(AlertType.ERROR, "Communication error", ButtonType.OK);
					message.setHeaderText(null);
					message.initOwner(LockRDP1.getScene().getWindow());
					message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
					message.showAndWait();
				}    


				// The local result shadows the field, so this copy is what makes the value visible
				// to whoever holds the thread object.
				this.result=result;
			}

		}

	}
	
	
	/**
	 * Returns the debug-authentication tab to its start state. It hides step indicators and panes,
	 * clears the password selection and the permissions, and resets the discovery table to "--".
	 * Called on load, before each discovery, and after each finished or refused step.
	 */
	public void initializeDebugAuth() {
		fake.setVisible(false);
		BC.setDisable(false);
		s1.setManaged(false);s1.setVisible(false);
		s2.setManaged(false);s2.setVisible(false);
		s3.setManaged(false);s3.setVisible(false);
		s3b.setVisible(false); s3b.setManaged(false);
		e1.setManaged(false);e1.setVisible(false);
		e2.setManaged(false);e2.setVisible(false);
		e3.setManaged(false);e3.setVisible(false);
		e3b.setVisible(false); e3b.setManaged(false);
		pwdlist.getSelectionModel().clearSelection();
		V1.setVisible(false); V1.setManaged(false); H1.setVisible(false); H1.setManaged(false);
		V2.setVisible(false); V2.setManaged(false); H2.setVisible(false); H2.setManaged(false);
		V3.setVisible(false); V3.setManaged(false); H3.setVisible(false); H3.setManaged(false);
		V4.setVisible(false); V4.setManaged(false); H4.setVisible(false); H4.setManaged(false);
		permissionData.clear();


		TableColumn Permission=new TableColumn(" Permission ");
		TableColumn Select=new TableColumn("Select");

		// Columns are added only while the table has none, so repeated calls do not stack
		// duplicate columns.
		if(check.getColumns().isEmpty()) {
		//creating table view	
		check.getColumns().addAll(Permission,Select);
		}
		// PropertyValueFactory looks for a nameProperty or selectProperty method first, then falls
		// back to getName and getSelect, which the permissions rows provide.
		Permission.setCellValueFactory(new PropertyValueFactory<parsed,String>("name"));
		Select.setCellValueFactory(new PropertyValueFactory<parsed,String>("select"));

		Permission.setMinWidth(300);
		
		check.setFixedCellSize(40);
		check.setMinWidth(400);
		// The discovery table's columns are created once, with value made the wider column.
		if(DiscoveryTab.getColumns().isEmpty()) {
		TableColumn name=new TableColumn("name");
		TableColumn value=new TableColumn("value");
		value.setMinWidth(230);
		name.setMinWidth(60);

		DiscoveryTab.getColumns().addAll(name,value);
		name.setCellValueFactory(new PropertyValueFactory<parsed,String>("name"));
		value.setCellValueFactory(new PropertyValueFactory<parsed,String>("value"));
		}
		discoveryParams.clear();
		discoveryParams.addAll(new parsed("Locking Mechanism","--"),new parsed("Soc ID","--"),new parsed("Life Cycle","--"),new parsed("Device ID","--"));
		DiscoveryTab.setItems(discoveryParams);

		DiscoveryTab.setFixedCellSize(45);

		}
	
/**
 * Enables the OB key provisioning tab only for a connected, non-MPU target with device id 1140 or
 * 1156. It fills the description, adds the name/value columns and seeds three empty OBK rows.
 */
public void initializeProvisionningInterface() {
		
	    OBKeyProv.setDisable(true);
		if(configController.isConnected) {
			if(configController.device.deviceId==1140||configController.device.deviceId==1156) {
				OBKeyProv.setDisable(false);
			}
			 // A target with isMPU set keeps the tab disabled even when its device id matched
			 // above.
			 if(prog.isMPU) {
					OBKeyProv.setDisable(true);
			  }		
		}  

		Button OBKP=new Button();
		OBKP.setAlignment(Pos.BOTTOM_RIGHT);
		String s="\u2022The OB key file is used to program OBKey content.                                                                                                                                                                                                                                            \n\n\u2022OBKey files are generated by STM32 Trusted Package Creator based on XML template.\n\n\u2022OBK file info:\n\n\t1) Destination address: OBKey physical address.\n\t2) DoEncrypt: whether it\u2019s needed to request OBKey encryption or not.\n\t3) Size: OBKey size to be programmed. ";
		description.setText(s);
		description.setStyle("10");
		 


		TableColumn name=new TableColumn("name");
		TableColumn value=new TableColumn("value");

		//createing table view	
		obk.getColumns().addAll(name,value);
		name.setCellValueFactory(new PropertyValueFactory<parsed,String>("name"));
		value.setCellValueFactory(new PropertyValueFactory<parsed,String>("value"));

		// Appends placeholder rows; browseobkfile clears and replaces them once a file is read.
		parsedData.addAll(new parsed("Destination",""),new parsed("Size",""),new parsed("Do Encrypt",""));
		obk.setItems(parsedData);

		obk.setFixedCellSize(80);
	}

	//execute obk prov function
	@FXML
	public void startprov() {
		// Provisions the selected OBK file with OBkeyProv on the JavaFX thread. A missing
		// selection shows an error. Status 0 ends at full progress with the usual accent colour;
		// any other status ends at full progress with a different accent colour.
		String obkFile=obklist.getSelectionModel().getSelectedItem();
		if(obkFile==null) {
			Alert message=new Alert(AlertType.ERROR, "Please select a proper obk file", ButtonType.OK);
			message.setHeaderText(null);
			message.initOwner(obklist.getScene().getWindow());
			message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
			message.showAndWait();
			return;
		}
		WString obkFilepath=new WString(obkFile);
		 mainController.progressBar.setProgress(0.75);
		 mainController.progressBar.setStyle("-fx-accent: #BACB16");
		 mainController.percent.setText("50%");
		int prov=prog.OBkeyProv(obkFilepath);
		if(prov==0) {
	        mainController.progressBar.setProgress(1.0);
			mainController.progressBar.setStyle("-fx-accent: #BACB16");
			mainController.percent.setText("100%");

		}else {
	        mainController.progressBar.setProgress(1.0);
	        mainController.progressBar.setStyle("-fx-accent: #AE0158");
			mainController.percent.setText("100%");

		}

	}

	//choose OBK file
	@FXML
	void browseobkfile(ActionEvent event) {

		// Picks an .obk file and records it with the eleven-entry cap. It then reads the file's
		// first 12 bytes as destination, size and encrypt flag into the OBK table and writes the
		// flag to the discovery word.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("test");
		fileChooser.getExtensionFilters().add(new ExtensionFilter("test files", "*.obk"));
		if (MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
		}
		File f = fileChooser.showOpenDialog(pwdbrowse.getScene().getWindow());
		if (f != null) { 

			if(!obklist.getItems().contains(f.getAbsolutePath())) 
			{
				if(obklist.getItems().size()<=10) {   				
					obkFilesList.add(f.getAbsolutePath());
					obklist.getItems().add(f.getAbsolutePath());
				}else { 
					obkFilesList.remove(0);
					obklist.getItems().remove(0);
					obkFilesList.add(f.getAbsolutePath());
					obklist.getItems().add(f.getAbsolutePath());
				}   			
			}

			MainWindowController.lastOpenFileDir = f.getParentFile();
			obklist.getSelectionModel().select(f.getAbsolutePath());

			String obkFile=obklist.getSelectionModel().getSelectedItem();

			File file=new File(obkFile);

			try {
				Pointer discoveryPointer=prog.getDiscoveryPointer();

				FileInputStream fis = new FileInputStream(file);

				int r=0;
				int i;

				String dest="";
				String size="";
				String encrypt="";
				String ch="";
				// Each field is a 4-byte little-endian word
				for(i=0;i<4;i++) {
					// Each byte is prepended as two hex digits: the bytes 00 10 00 08 build
					// "08001000", so dest reads "0x08001000".
					r=fis.read();
					char rr=(char)r;
					ch=Integer.toHexString(rr);
					if(r<16)
						ch="0"+ch;
					dest=ch+dest;
				}
				dest="0x"+dest;


				for(i=0;i<4;i++) {
					r=fis.read();
					char rr=(char)r;
					ch=Integer.toHexString(rr);
					if(r<16)
						ch="0"+ch;
					size=ch+size;
				}
				size="0x"+size;

				for(i=0;i<4;i++) {
					r=fis.read();
					char rr=(char)r;
					ch=Integer.toHexString(rr);
					if(r<16)
						ch="0"+ch;
					encrypt=ch+encrypt;
				}
				// copy_enc keeps the eight hex digits without the display indentation, for the
				// parse below.
				String copy_enc=encrypt;
				encrypt= "  "+encrypt;

				parsedData.clear();
				parsedData.addAll(new parsed("Destination",dest),new parsed("Size",size),new parsed("Do Encrypt",encrypt));
				obk.setItems(parsedData);

				obk.setSelectionModel(new TableNoSelection(obk));
				//use fixed cell size in order to set table view height correctly
				obk.setFixedCellSize(80);

				//close the stream
				fis.close();

				// parseInt reads the eight digits in base 10, so "00000001" gives 1, and a field
				// containing a-f throws. The stream is closed before this point, so a parse error,
				// caught below, still leaves it closed and the table already filled.
				int enc=Integer.parseInt(copy_enc);
	    		discoveryPointer.setInt(0, enc);
			}
			catch(Exception e) {
				e.printStackTrace();
			}


		}
	}
	
	/**
	 * Row model for the OBK and discovery tables; PropertyValueFactory reads name and value
	 * through getName and getValue.
	 */
	public class parsed{
		public SimpleStringProperty name;
		public SimpleStringProperty value;
        
		public parsed(String name, String value) {
			this.name=new SimpleStringProperty(name);
			this.value=new SimpleStringProperty(value);
		}

		public String getName() {
			return name.get();
		}

		public void setName(String name) {
			this.name.set(name);
		}

		public String getValue() {
			return value.get();
		}

		public void setValue(String value) {
			this.value.set(value);
		}


	}
	public class discoveryParams{
	}
	

	
	/**
	 * SSP-tab version of refreshHSM, using sspHsmSlotID and sspHsmData, with the same query order
	 * and stop-at-first-failure behaviour. Its error dialogs are owned by hsmGetInfo's window.
	 */
	@FXML
	private void refreshSspHSM(ActionEvent event) {
    	String fwID="";
    	String maxCounter="";
    	String hsmState="";
    	String Version="";
    	String Type="";
    	sspHsmData.clear();
    	sspHsmData.addAll(new HsmModel("Firmware ID:", ""),
				new HsmModel("Max counter:", ""), new HsmModel("HSM Status:", ""), new HsmModel("Version:", ""),
				new HsmModel("Type:", ""));
		sspHsmInfo.setItems(sspHsmData);
		WString FirmwareId=prog.getFWID(sspHsmSlotID.getValue());
		if(FirmwareId!=null) {
			fwID=FirmwareId.toString();
			int Counter=prog.getCounterAPI(sspHsmSlotID.getValue());
			if(Counter!=0) {
				maxCounter=Integer.toString(Counter);
				String State=prog.getHsmStatus(sspHsmSlotID.getValue());
				if(State!="") {
					hsmState=State;
					String HSMVersion=prog.getHsmVersion(sspHsmSlotID.getValue());
					if(HSMVersion!="") {
						Version=HSMVersion;
						String HSMType=prog.getHsmType(sspHsmSlotID.getValue());
						if(HSMType!="") {
							Type=HSMType;
							sspHsmData.clear();
							sspHsmData.addAll(new HsmModel("Firmware ID:", fwID),
									new HsmModel("Max counter:", maxCounter), new HsmModel("HSM Status:", hsmState), new HsmModel("Version:", Version),
									new HsmModel("Type:", Type));
						}else {
							Alert message=new Alert(AlertType.ERROR, "Failed to get HSM Type!", ButtonType.OK);
							message.setHeaderText(null);
							message.initOwner(hsmGetInfo.getScene().getWindow());
							message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
							message.showAndWait();
							return;
							}
					}else {
						Alert message=new Alert(AlertType.ERROR, "Failed to get HSM Version!", ButtonType.OK);
						message.setHeaderText(null);
						message.initOwner(hsmGetInfo.getScene().getWindow());
						message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
						message.showAndWait();
						return;
						}
				}else {
					Alert message=new Alert(AlertType.ERROR, "Failed to get State!", ButtonType.OK);
					message.setHeaderText(null);
					message.initOwner(hsmGetInfo.getScene().getWindow());
					message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
					message.showAndWait();
					return;
					}
			}else {
				Alert message=new Alert(AlertType.ERROR, "Failed to get Counter!", ButtonType.OK);
				message.setHeaderText(null);
				message.initOwner(hsmGetInfo.getScene().getWindow());
				message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
				message.showAndWait();
				return;
				}
		}else {
			Alert message=new Alert(AlertType.ERROR, "Failed to get HSM info!", ButtonType.OK);
			message.setHeaderText(null);
			message.initOwner(hsmGetInfo.getScene().getWindow());
			message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
			message.showAndWait();
			return;
			}
	}

	
	/*************************SSP***************************************/
	
	@FXML
	private void browseSspLicenseFile(ActionEvent event) {
		// Picks a .bin SSP license file with the eleven-entry cap, selects it and stores it in
		// sspFilePathLicense.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open License File");

		fileChooser.getExtensionFilters().add(new ExtensionFilter("License files", "*.bin"));

		if (MainWindowController.lastOpenFileSSPlicense != null && MainWindowController.lastOpenFileSSPlicense.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileSSPlicense);
		}
		File file = fileChooser.showOpenDialog(browseSspLicenseFile.getScene().getWindow());
		if (file != null) {    	
			if(!sspLicenseFile.getItems().contains(file.getAbsolutePath())) 
			{
				if(sspLicenseFile.getItems().size()<=10) {  
					sspLicenseFilesList.add(file.getAbsolutePath());
					sspLicenseFile.getItems().add(file.getAbsolutePath());
				}else { 
					sspLicenseFilesList.remove(0);
					sspLicenseFile.getItems().remove(0);
					sspLicenseFilesList.add(file.getAbsolutePath());
					sspLicenseFile.getItems().add(file.getAbsolutePath());

				}   			
			}		
			MainWindowController.lastOpenFileSSPlicense = file.getParentFile();
			sspLicenseFile.getSelectionModel().select(file.getAbsolutePath());  
			sspFilePathLicense=file.getAbsolutePath();		
		}

	}
	
	@FXML
	private void browseSspFile(ActionEvent event) {
		// Picks an .ssp or .bin file with the same cap and stores it in filePathSSP; unlike
		// browseSfiFile, nothing is parsed.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open SSP file to program");
		fileChooser.getExtensionFilters()
		.add(new ExtensionFilter("SSP files", "*.ssp", "*.bin"));
		if (MainWindowController.lastOpenFileSSP != null && MainWindowController.lastOpenFileSSP.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileSSP);
		}
		File file = fileChooser.showOpenDialog(browseSspFile.getScene().getWindow());
		if (file != null) {    	
			if(!selectSspFile.getItems().contains(file.getAbsolutePath())) 
			{
				if(selectSspFile.getItems().size()<=10) {   				
					sspFilesList.add(file.getAbsolutePath());
					selectSspFile.getItems().add(file.getAbsolutePath());
				}else { 
					sspFilesList.remove(0);
					selectSspFile.getItems().remove(0);
					sspFilesList.add(file.getAbsolutePath());
					selectSspFile.getItems().add(file.getAbsolutePath());


				}   			
			}

			MainWindowController.lastOpenFileSSP = file.getParentFile();
			selectSspFile.getSelectionModel().select(file.getAbsolutePath());
			filePathSSP=file.getAbsolutePath();		
		}		
		
	}
	
	@FXML
	private void browseTfaFile(ActionEvent event) {
		// Picks a .stm32 or .bin TFA-SSP file with the same cap and stores it in filePathTFA.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open File to program");
		fileChooser.getExtensionFilters()
		.add(new ExtensionFilter("TFA-SSP files", "*.stm32", "*.bin"));
		if (MainWindowController.lastOpenFileTFA != null && MainWindowController.lastOpenFileTFA.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileTFA);
		}
		File file = fileChooser.showOpenDialog(browseTfaFile.getScene().getWindow());
		if (file != null) {  
			if(!selectTfaFile.getItems().contains(file.getAbsolutePath())) 
			{
				if(selectTfaFile.getItems().size()<=10) {   				
					tfaFilesList.add(file.getAbsolutePath());
					selectTfaFile.getItems().add(file.getAbsolutePath());
				}else { 
					tfaFilesList.remove(0);
					selectTfaFile.getItems().remove(0);
					tfaFilesList.add(file.getAbsolutePath());
					selectTfaFile.getItems().add(file.getAbsolutePath());
				}   			
			}
			MainWindowController.lastOpenFileTFA = file.getParentFile();
			selectTfaFile.getSelectionModel().select(file.getAbsolutePath());
			filePathTFA=file.getAbsolutePath();		
		}
	}
	/**
	 * Sets up the SSP tab only for a connected MPU target, disabling the SFI, RDP, OBK and DA tabs
	 * for it. A connected non-MPU target disables SSP and returns; with no connection, nothing
	 * changes. Setup restores the three recent lists, the HSM slot spinner and table, reads the
	 * current SSP phase and wires the TPC link.
	 */
	public void initializeSSPinterface() {
		if(configController.isConnected) {
			if(prog.isMPU) {
				SSP.setDisable(false);
				if (SFI != null)
				SFI.setDisable(true);
				if (RDPRegPswd != null)
				RDPRegPswd.setDisable(true);
				if (OBKeyProv != null)
				OBKeyProv.setDisable(true);
				if (DA != null)
				DA.setDisable(true);
			}else {
				SSP.setDisable(true);
				return;
			}
		}
		else return;
		
		ssptogo = new ToggleGroup();
		sspWithLicense.setToggleGroup(ssptogo);
		sspWithHsm.setToggleGroup(ssptogo);

		

		if(!sspLicenseFilesList.isEmpty()) 
		{
			for (int i = 0; i <sspLicenseFilesList.size() ; i++)
			{  
				sspLicenseFile.getItems().add(sspLicenseFilesList.get(i));           
			}  
			if(sspLicenseFile.getItems().contains(sspFilePathLicense)) {
				sspLicenseFile.getSelectionModel().select(sspFilePathLicense);
			}else {
				sspLicenseFile.getSelectionModel().select(sspLicenseFile.getItems().size()-1);
			}
		}
		if(!sspFilesList.isEmpty()) 
		{
			for (int i = 0; i <sspFilesList.size() ; i++)
			{  
				selectSspFile.getItems().add(sspFilesList.get(i));           
			} 
			if(selectSspFile.getItems().contains(filePathSSP)) {
				selectSspFile.getSelectionModel().select(filePathSSP);
			}else {
				selectSspFile.getSelectionModel().select(selectSspFile.getItems().size()-1);
			}
		}
		if(!tfaFilesList.isEmpty()) 
		{
			for (int i = 0; i <tfaFilesList.size() ; i++)
			{  
				selectTfaFile.getItems().add(tfaFilesList.get(i));           
			} 
			if(selectTfaFile.getItems().contains(filePathTFA)) {
				selectTfaFile.getSelectionModel().select(filePathTFA);
			}else {
				selectTfaFile.getSelectionModel().select(selectTfaFile.getItems().size()-1);
			}

		}
		sspHsmSlotID.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 9));
		sspHsmSlotID.getValueFactory().setValue(1);
		sspHsmData.addAll(new HsmModel("Firmware ID:", ""), new HsmModel("Max Counter:", ""),
				new HsmModel("HSM Status:", ""), new HsmModel("Version:", ""), new HsmModel("Type:", ""));
		sspHsmInfo.setItems(sspHsmData);

		sspHsmInfo.skinProperty().addListener(new ChangeListener<Skin<?>>() {
			@Override
			public void changed(ObservableValue<? extends Skin<?>> observable, Skin<?> oldValue, Skin<?> newValue) {
				Pane header = (Pane) sspHsmInfo.lookup("TableHeaderRow");
				header.setMaxHeight(0);
				header.setMinHeight(0);
				header.setPrefHeight(0);
				header.setVisible(false);
			}
		});
		sspHsmInfo.setSelectionModel(new TableNoSelection(sspHsmInfo));
		sspHsmInfo.setFixedCellSize(30);
		sspHsmInfo.maxHeightProperty().bind(sspHsmInfo.fixedCellSizeProperty().multiply(Bindings.size(sspHsmInfo.getItems()))
				.add(2));
		hsmHeader.setStyle("-fx-font-size: 12;-fx-font-weight: bold; -fx-text-fill: #03234B");
		hsmInfos.setStyle("-fx-font-size: 12 ;-fx-text-fill: #03234B;-fx-alignment: CENTER;");
		// The phase id is shown as uppercase hex: 5 becomes "0x5", and a return of -1 would show
		// "0xFFFFFFFF".
		int phaseID = -1;
		phaseID = prog.getSspActualPhaseID();
		sspActualPhase.setText("0x" + (Integer.toHexString(phaseID).toUpperCase()));
		String currentDirectory = System.getProperty("user.dir");
		String PathTPC = currentDirectory.concat("/STM32TrustedPackageCreator.exe");
		File TPC = new File(PathTPC);
		new MainWindowController();
		
		// Starts TPC with the arguments -tab ssp 0 instead of opening it as a document; a missing
		// file and a failed start show the same error.
		sspTPCHypLink.setOnAction((event) -> {

			if(!TPC.exists()) {
				Alert message = new Alert(AlertType.ERROR,"Cannot launch TPC for the current install package", ButtonType.OK);
				message.initOwner(TPCHypLink.getScene().getWindow());
				message.setHeaderText(null);
				message.showAndWait();                                   
			}else{
				try {
					Runtime.getRuntime().exec(new String[] {PathTPC, "-tab", "ssp", "0"});
				} catch (Exception e) {
					Alert message = new Alert(AlertType.ERROR,"Cannot launch TPC for the current install package", ButtonType.OK);
					message.initOwner(sspTPCHypLink.getScene().getWindow());
					message.setHeaderText(null);
					message.showAndWait();                                   
				}

			}

		});
	}
	
    /**
     * Programs an SSP image. It needs an SSP file, a license in license mode and a TFA-SSP file.
     * It asks for confirmation, then stops the connection monitor and runs programSsp on a daemon
     * thread. No connection check is made here.
     */
    @FXML
    private void programSsp(ActionEvent event) {
    	String sspFile = selectSspFile.getSelectionModel().getSelectedItem();
			if(sspFile!=null && !sspFile.isEmpty()) {
				WString sspFilepath=new WString(sspFile);
				String licenseFile = sspLicenseFile.getSelectionModel().getSelectedItem();
				if(licenseFile==null||licenseFile.isEmpty()) {
					if(sspWithLicense.isSelected()){
						Alert message=new Alert(AlertType.ERROR, "Please select a proper License file", ButtonType.OK);
						message.initOwner(browseSspLicenseFile.getScene().getWindow());
						message.setHeaderText(null);
						message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
						message.showAndWait();
						return;
					}
				}
				// Same null-default rule as programSfi: a path is passed only in license mode with
				// a selected file.
				WString licenseFilePath=null;
				if(licenseFile!=null&&sspWithLicense.isSelected())
				{
					 licenseFilePath=new WString(licenseFile);	
				}
				else  if((licenseFile==null&&!sspWithLicense.isSelected())||sspWithHsm.isSelected())
				{
					licenseFilePath=null;
				}
				WString tfaFilepath=null;
				String tfaFile = selectTfaFile.getSelectionModel().getSelectedItem();
				if (tfaFile==null||tfaFile.isEmpty()) {
					    Alert message=new Alert(AlertType.ERROR, "Please select a proper tfa-ssp file", ButtonType.OK);
					    message.setHeaderText(null);
					    message.initOwner(browseTfaFile.getScene().getWindow());
					    message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
		    			message.showAndWait(); 
				    		return;
	    				}else {
						    Alert alert2 = new Alert(AlertType.CONFIRMATION, "Start SSP..." + "\n" + "Do you confirm ?",
								    ButtonType.CANCEL, ButtonType.OK);
						    alert2.setHeaderText(null);
						    alert2.initOwner(startSspProgramming.getScene().getWindow());
						    alert2.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
						    Optional<ButtonType> result2 = alert2.showAndWait();

						    // Only CANCEL returns here; any other result continues to programming.
						    if (result2.isPresent() && result2.get() == ButtonType.CANCEL) {
							return;
						    }
		    					tfaFilepath=new WString(tfaFile);					
		
	    		
	    					// The slot comes from sspHsmSlotID and is passed in both modes; the
	    					// last argument to programSsp is 0.
	    					int hsmSlot=sspHsmSlotID.getValue();
							
	
							
								mainController.setProgress(0);
								configController.stopConnectionMonitor();
								mainController.setProgress(-1);
								
								WString finalTfaFilepath=tfaFilepath;
								WString finalLicenseFilePath=licenseFilePath;
								Task<Integer> sspTask = new Task<Integer>() {   
									
									int status;
									@Override protected Integer call() throws Exception {			
											status=prog.programSsp(sspFilepath,finalLicenseFilePath,finalTfaFilepath,hsmSlot,0);				
											return status;
									}
			
									// Restarts the monitor stopped above; in either outcome, the
									// phase text becomes "-".
									protected void succeeded() {
										configController.startConnectionMonitor();
										if(getValue() != 0) 
										{	
											mainController.setProgress(2);
											mainController.percent.setText("0%");	
											sspActualPhase.setText("-");
										}
										else
										{
											mainController.setProgress(1);
											mainController.percent.setText("100%");
											sspActualPhase.setText("-");
										}
								
									} 
	
					    		}; 
					    		AnalyticsManager.sendGuiRequest("CubePRG_PF_SecureProgramming_SSP","true",false);
					    		Thread sspThread = new Thread(sspTask,"Program SSP");
					    		sspThread.setDaemon(true); 
					    		sspThread.start(); 
		    				}
					    
					
				
	    		}	else{
			    Alert message=new Alert(AlertType.ERROR, "Please select a proper ssp file", ButtonType.OK);
			    message.setHeaderText(null);
			    message.initOwner(startSspProgramming.getScene().getWindow());
			    message.getDialogPane().setMinHeight(Pane.USE_PREF_SIZE);
			    message.showAndWait();
		    	}
    	
	}

	/**
	 * Saves the MPU chip certificate to a chosen .bin file. The TFA-SSP path, or "" when none is
	 * selected, is sent with the request, which runs on a daemon thread; on status 0 the SSP phase
	 * is read again. The folder is remembered as soon as the thread starts.
	 */
	@FXML
	private void getMpuCertificate(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		ExtensionFilter extFilter = new ExtensionFilter("Certificate files (*.bin)", "*.bin");
		fileChooser.getExtensionFilters().add(extFilter);
		if (MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
		}
		final File file = fileChooser.showSaveDialog(certificate.getScene().getWindow());
		if (file == null) {
			return;
		}
		mainController.setProgress(0);
		mainController.setProgress(-1);
		// tfaFile is assigned here, not held in a final local, because the Task reads the field
		// when call runs.
		tfaFile = selectTfaFile.getSelectionModel().getSelectedItem();
		if (tfaFile == null)
			tfaFile = "";

		Task<Integer> cerTask = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				return prog.getMpuChipCertificate(new WString(file.getAbsolutePath()), new WString(tfaFile));
			}

			// Calls startConnectionMonitor on the JavaFX thread after the call returns, whatever
			// the status.
			protected void succeeded() {
				configController.startConnectionMonitor();
				if (getValue() != 0) {
					mainController.setProgress(2);
					mainController.percent.setText("0%");
				} else {
					mainController.setProgress(1);
					mainController.percent.setText("100%");
					int phaseID = -1;
					phaseID = prog.getSspActualPhaseID();
					sspActualPhase.setText("0x" + (Integer.toHexString(phaseID).toUpperCase()));
				}
			}
		};
		Thread cerThread = new Thread(cerTask, "Get Certificate");
		cerThread.setDaemon(true);
		cerThread.start();
		MainWindowController.lastOpenFileDir = file.getParentFile();
	}

	/**
	 * Same pattern for an HSM license on an MPU target, with the slot from sspHsmSlotID.
	 */
	@FXML
	private void getMpuLicense(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		ExtensionFilter extFilter = new ExtensionFilter("License files (*.bin)", "*.bin");
		fileChooser.getExtensionFilters().add(extFilter);
		if (MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
		}
		final File file = fileChooser.showSaveDialog(mpuGetLicense.getScene().getWindow());
		if (file == null) {
			return;
		}
		mainController.setProgress(0);
		mainController.setProgress(-1);
		// Same "" fallback for a missing TFA-SSP file as in getMpuCertificate.
		tfaFile = selectTfaFile.getSelectionModel().getSelectedItem();
		if (tfaFile == null)
			tfaFile = "";
		Task<Integer> licenseTask = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				// The spinner value is read inside call, on the worker thread, not when the button
				// is clicked.
				return prog.getHsmMpuLicense(sspHsmSlotID.getValue(), new WString(file.getAbsolutePath()),
						new WString(tfaFile));
			}

			protected void succeeded() {
				configController.startConnectionMonitor();
				if (getValue() != 0) {
					mainController.setProgress(2);
					mainController.percent.setText("0%");
				} else {
					mainController.setProgress(1);
					mainController.percent.setText("100%");
					int phaseID = -1;
					phaseID = prog.getSspActualPhaseID();
					sspActualPhase.setText("0x" + (Integer.toHexString(phaseID).toUpperCase()));
				}
			}
		};
		Thread licenseThread = new Thread(licenseTask, "Get License");
		licenseThread.setDaemon(true);
		licenseThread.start();
		MainWindowController.lastOpenFileDir = file.getParentFile();
	}

	/**
	 * Requests the MPU product ID on a daemon thread, passing a reference for the call to fill and
	 * the TFA-SSP path, or "" when none is selected.
	 */
	@FXML
	private void getMpuProductID(ActionEvent event) {
		mainController.setProgress(0);
		mainController.setProgress(-1);
		PointerByReference getProductID = new PointerByReference();
		tfaFile = selectTfaFile.getSelectionModel().getSelectedItem();
		if (tfaFile == null)
			tfaFile = "";

		Task<Integer> pidTask = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				return prog.getMpuProductID(getProductID, new WString(tfaFile));
			}

			protected void succeeded() {
				configController.startConnectionMonitor();
				if (getValue() != 0) {
					sspProductId.setText("-");
					mainController.setProgress(2);
					mainController.percent.setText("0%");
				} else {
					// On status 0, the string behind the returned pointer is cut to its first 8
					// characters.
					String pid = getProductID.getValue().getString(0).substring(0, 8);
					sspProductId.setText(pid);
					mainController.setProgress(1);
					mainController.percent.setText("100%");
					int phaseID = -1;
					phaseID = prog.getSspActualPhaseID();
					sspActualPhase.setText("0x" + (Integer.toHexString(phaseID).toUpperCase()));
				}
			}
		};
		Thread pidThread = new Thread(pidTask, "Get PID");
		pidThread.setDaemon(true);
		pidThread.start();
	}
  

    /**
     * Row model for the SFI segment table: one-based index, type label, size and hex address, each
     * held as a JavaFX property behind a getter and setter.
     */
    public class ParsedInfoModel {
    	private SimpleIntegerProperty Index;
        private SimpleStringProperty Type;
        private SimpleIntegerProperty Size;
        private SimpleStringProperty Address;
        
        public ParsedInfoModel(int Index, String Type, int Size, String Address) {
            this.Index = new SimpleIntegerProperty(Index);
            this.Type =  new SimpleStringProperty(Type);
            this.Size = new SimpleIntegerProperty(Size);
            this.Address = new SimpleStringProperty(Address);
        }
        
		public int getIndex() {
			return Index.get();
		}
		public void setIndex(int Index) {
			this.Index.set(Index);
		}
	  
		public String getType() {
			return Type.get();
		}
		public void setType(String Type) {
			this.Type.set(Type);
		}
		public int getSize() {
			return Size.get();
		}
	
		public void setSize(int Size) {
			this.Size.set(Size);
		}
	
		public String getAddress() {
			return Address.get();
		}
		public void setAddress(String Address) {
			this.Address.set(Address);
		}
	  
    }
	
    /**
     * Row model for the HSM tables: a label such as "Version:" and its value.
     */
    public class HsmModel {
        private SimpleStringProperty header;
        private SimpleStringProperty info;
        
        public HsmModel(String header, String info) {
            this.header = new SimpleStringProperty(header);
            this.info =  new SimpleStringProperty(info);
        }

		public String getHeader() {
			return header.get();
		}

		public void setHeader(String header) {
			this.header.set(header);
		}

		public String getInfo() {
			return info.get();
		}

		public void setInfo(String info) {
			this.info.set(info);
		}
		
        
    }
	
	/**
	 * Row model for the permission table: a label and a radio button, with each new row's button
	 * joining the outer group.
	 */
	public class permissions{
		public SimpleStringProperty name;
		public RadioButton select ;

		public permissions(String name) {
			this.name=new SimpleStringProperty(name);
			this.select= new RadioButton();
			// group is the outer controller's field, so the buttons of every permission row,
			// including rows from earlier refreshes, share one toggle group and at most one can be
			// selected.
			select.setToggleGroup(group);
		}

		public String getName() {
			return name.get();
		}

		public void setName(String name) {
			this.name.set(name);
		}

		public RadioButton getSelect() {
			return select;
		}

		public void setSelect(RadioButton select) {
			this.select = select;
		}

	}

	/**
	 * Selection model that ignores cell selection; it is set on the read-only tables so that
	 * clicks do not highlight cells.
	 */
	private class TableNoSelection<S> extends TableView.TableViewSelectionModel<S> {

		public TableNoSelection(TableView<S> tableView) {
			super(tableView);
		}

		/**
		 * Reports no selected cells and isSelected false for any cell; the cell-level select,
		 * clear and move methods below do nothing.
		 */
		@Override public ObservableList<TablePosition> getSelectedCells() {
			return FXCollections.emptyObservableList();
		}

		@Override public boolean isSelected(int row, TableColumn<S,?> column) {
			return false;
		}
		@Override public void select(int row, TableColumn<S, ?> column) {}

		@Override public void clearAndSelect(int row, TableColumn<S, ?> column) {}

		@Override public void clearSelection(int row, TableColumn<S, ?> column) {}

		@Override public void selectLeftCell() {}

		@Override public void selectRightCell() {}

		@Override public void selectAboveCell() {}

		@Override public void selectBelowCell() {}
	}
	
	/**
	 * Shared toggle group for all permission radio buttons, created with the controller.
	 */
	final ToggleGroup group = new ToggleGroup();
	
	

}
