package com.st.api;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

/**
 * JNA mapping of the native programmer library. Programmer is the only caller; it loads the
 * library with Native.load and wraps these functions. Unless noted, an int result of 0 means
 * success.
 */
public interface IProgrammer extends Library {

    /**
     * Message types of the log callback. The ordinals are the numbers the library sends: 2, 4 and 5
     * raise the info, warning and error pop-ups, 6 to 8 are verbosity levels 1 to 3.
     */
    enum MSGTYPE {
        Normal, Info, GreenInfo, Title, Warning, Error, Verbosity_1, Verbosity_2, Verbosity_3,
        GreenInfoNoPopup, WarningNoPopup, ErrorNoPopup, LogGuiNoDisplay
    }

    /** Probe connection parameters. */
    @Structure.FieldOrder({"serialNumber", "dbgPort", "frequency", "connectionMode", "resetMode", "accessPort"})
    class debugConnectParameters extends Structure {
        public byte[] serialNumber = new byte[33];
        /** 0 SWD, 1 JTAG */
        public int dbgPort;
        /** kHz */
        public int frequency;
        /** 0 normal, 1 hot plug, 2 under reset */
        public int connectionMode;
        /** 0 software, 1 hardware, 2 core */
        public int resetMode;
        public int accessPort;
    }

    /** Information on the connected device. */
    @Structure.FieldOrder({"deviceId", "flashSize", "bootloaderVersion", "type", "cpu", "name", "series",
            "description", "revisionId"})
    class deviceInfo extends Structure {
        public short deviceId;
        /** Kbytes */
        public int flashSize;
        public int bootloaderVersion;
        /** "MCU" or "MPU" */
        public byte[] type = new byte[4];
        public byte[] cpu = new byte[20];
        public byte[] name = new byte[100];
        public byte[] series = new byte[100];
        public byte[] description = new byte[150];
        public byte[] revisionId = new byte[8];

        public deviceInfo() {
        }

        public deviceInfo(Pointer p) {
            super(p);
            read();
        }
    }

    /** One difference found by a comparison: the address and the two values. */
    @Structure.FieldOrder({"address", "firstValue", "secondValue"})
    class differentDataValues extends Structure {
        public int address;
        public int firstValue;
        public int secondValue;

        public differentDataValues() {
        }

        public differentDataValues(Pointer p) {
            super(p);
            read();
        }
    }

    /** The display callbacks the library calls as it works. */
    @Structure.FieldOrder({"initProgressBar", "logMessage", "loadBar"})
    class displayCallBacks extends Structure {
        public interface InitPB extends Callback {
            void invoke();
        }

        public interface logM extends Callback {
            void invoke(int msgType, WString text);
        }

        public interface loadB extends Callback {
            void invoke(int x, int y, int z);
        }

        public InitPB initProgressBar;
        public logM logMessage;
        public loadB loadBar;
    }

    // ---------------------------------------------------------------- session, probes, connection

    void setDisplayCallbacks(displayCallBacks callbacks);

    void setLoadersPath(String path);

    void cancel();

    int isCanceled();

    int getStLinkCount();

    String getStLinkSerial(int index);

    int getUartCount();

    String getUartPort(int index);

    int getUsbCount();

    String getUsbDevice(int index);

    int connectStLink(debugConnectParameters parameters);

    int connectUart(String port, int baudrate);

    int connectUsb(String device);

    void disconnect();

    /** 1 while the target answers */
    int checkDeviceConnection();

    /** null when no target is connected */
    Pointer getDeviceGeneralInf();

    // ---------------------------------------------------------------- memory and flash

    /** data receives a library buffer of size bytes, valid until the next read */
    int readMemory(int address, PointerByReference data, int size);

    int writeMemory(int address, byte[] data, int size);

    int massErase(String loaderPath);

    /** 0 blank, 1 not blank, negative on error */
    int checkBlank();

    /** number of differences, the array in out; negative on error */
    int compareMemoryToFile(WString file, int address, int dataWidth, PointerByReference out);

    int compareFiles(WString firstFile, WString secondFile, int dataWidth, PointerByReference out);

    int swvIsSupported();

    void removeExternalLoader(String path);

    int setExternalLoaderPath(String path, PointerByReference loader);

    // ---------------------------------------------------------------- tool windows: programming, option bytes, MCU core, fault analyzer, registers

    /** One option byte field of the connected target. */
    @Structure.FieldOrder({"name", "value", "bits", "description"})
    class optionByte extends Structure {
        public String name;
        public int value;
        public int bits;
        public String description;

        public optionByte() {
        }

        public optionByte(Pointer p) {
            super(p);
            read();
        }
    }

    /** number of option bytes, their array in out; negative with no target */
    int getOptionBytes(PointerByReference out);

    /** command: "NAME=value [NAME=value ...]" */
    int setOptionBytes(String command);

    /** number of flash sectors; start and sectorSize receive the flash address and the sector size */
    int getFlashSectors(com.sun.jna.ptr.IntByReference start, com.sun.jna.ptr.IntByReference sectorSize);

    int eraseSectors(int[] sectors, int count);

    /** programs a .bin (at address) or .hex file */
    int downloadFile(WString path, int address, int skipErase, int verify);

    /** 0 halt, 1 run, 2 step, 3 reset */
    int coreCommand(int command);

    /** number of core registers (R0-R12, SP, LR, PC, xPSR), their values in out; negative with no target */
    int readCoreRegisters(PointerByReference out);

    /** "Halted", "Running", "Halted on fault", "" with no target */
    String getCoreState();

    // ---------------------------------------------------------------- wireless stack (FUS)

    /** 1 on success: state and status receive strings */
    int getRSSstate(PointerByReference state, PointerByReference status);

    int firmwareUpgrade(WString path, int address, int firstInstall, int startStack, int verify);

    int firmwareDelete();

    int antiRollBack();

    int startFus();

    int startWirelessStack();

    int updateAuthKey(WString path);

    int authKeyLock();

    int writeUserKey(WString path, int keyType);

    // ---------------------------------------------------------------- security

    int LockRDP1(long first, long second);

    int UnLockRDP1(long first, long second);

    int LockRDP2(long first, long second);

    int UnLockRDP2(long first, long second);

    int DisablePswdRDP1();

    int DisablePswdRDP2();

    int getOEMLockstatus();

    int getAuthID();

    int SFIParsedInfo(WString sfiPath);

    int SegmentsNbr(WString sfiPath);

    /** the segment's type letter */
    byte SFISegmentsType(WString sfiPath, int index);

    int SFISegmentsSize(WString sfiPath, int index);

    int SFISegmentsAddress(WString sfiPath, int index);

    int programSfi(WString sfi, WString license, WString rsse, int hsmSlot, int protocol);

    int getChipCertificate(WString outPath);

    int getHSMLicense(int slot, WString outPath);

    /** negative on failure */
    long getProductID();

    /** null on failure */
    String getFWID(int slot);

    /** 0 on failure */
    int getCounterAPI(int slot);

    /** null on failure */
    String getHsmStatus(int slot);

    String getHsmVersion(int slot);

    String getHsmType(int slot);

    Pointer getPwdPointer();

    Pointer getKeyPointer();

    Pointer getCertPointer();

    Pointer getPerPointer();

    Pointer getCountPointer();

    Pointer getDiscoveryPointer();

    Pointer getDevicePointer();

    Pointer getcyclePointer();

    Pointer getCryptoPointer();

    Pointer getSoc1();

    Pointer getSoc2();

    Pointer getSoc3();

    Pointer getSoc4();

    int DebugAuth(WString pwd, WString key, WString cert, WString permission, int mode);

    int OBkeyProv(WString obkPath);

    int getSspActualPhaseID();

    int programSsp(WString ssp, WString license, WString tfa, int hsmSlot, int protocol);

    int getMpuChipCertificate(WString outPath, WString tfaPath);

    int getHsmMpuLicense(int slot, WString outPath, WString tfaPath);

    int getMpuProductID(PointerByReference out, WString tfaPath);

    // ---------------------------------------------------------------- tool windows: Sigfox, SWV, OTP, external loaders

    /** 0 on success: id and pac receive the device's Sigfox ID and PAC in hex digits */
    int readSigfoxCredentials(PointerByReference id, PointerByReference pac);

    int writeSigfoxCredentials(WString path);

    /** systemClock in MHz */
    int startSwv(double systemClock);

    /** the number of bytes received on the stimulus port, data receives them; -1 once stopped */
    int readSwv(int port, PointerByReference data);

    void stopSwv();

    /** the number of OTP words, words receives pairs of value and lock state (1 locked); -1 on error */
    int readOtp(PointerByReference words);

    int writeOtpWord(int id, int value);

    int lockOtpWord(int id);

    int downloadOtpFile(WString path, int startId, boolean lock);

    /** A registered external loader, as setExternalLoaderPath describes it. */
    @Structure.FieldOrder({"name", "device", "address", "size", "sectorSize"})
    class externalLoader extends Structure {
        public byte[] name = new byte[100];
        public byte[] device = new byte[100];
        public int address;
        public int size;
        public int sectorSize;

        public externalLoader(Pointer p) {
            super(p);
            read();
        }
    }
}
