package com.st.api;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

/**
 * Singleton wrapper over the native programmer library. Every device job of the GUI goes through
 * it. The library reports through the display callbacks: assign them in callbacks, then call
 * setDisplayCallbacks.
 */
public class Programmer {

    private static Programmer instance;

    private final IProgrammer lib = Native.load("programmer", IProgrammer.class);

    public IProgrammer.displayCallBacks callbacks = new IProgrammer.displayCallBacks();

    /** true while the connected target is an MPU */
    public boolean isMPU = false;

    private Programmer() {
    }

    public static synchronized Programmer getInstance() {
        if (instance == null) {
            instance = new Programmer();
        }
        return instance;
    }

    /** The text of a NUL-terminated byte array, such as the device information fields. */
    public static String byteArrayToString(byte[] bytes) {
        return Native.toString(bytes);
    }

    public void setDisplayCallbacks() {
        lib.setDisplayCallbacks(callbacks);
    }

    public void setLoadersPath(String path) {
        lib.setLoadersPath(path);
    }

    /** Asks the running operation to stop. */
    public void cancel() {
        lib.cancel();
    }

    /** true from a cancel until the next operation starts */
    public boolean isCanceled() {
        return lib.isCanceled() != 0;
    }

    // ---------------------------------------------------------------- probes and connection

    public String[] getStLinkList() {
        String[] list = new String[lib.getStLinkCount()];
        for (int i = 0; i < list.length; i++) {
            list[i] = lib.getStLinkSerial(i);
        }
        return list;
    }

    public String[] getUartList() {
        String[] list = new String[lib.getUartCount()];
        for (int i = 0; i < list.length; i++) {
            list[i] = lib.getUartPort(i);
        }
        return list;
    }

    public String[] getUsbList() {
        String[] list = new String[lib.getUsbCount()];
        for (int i = 0; i < list.length; i++) {
            list[i] = lib.getUsbDevice(i);
        }
        return list;
    }

    public int connectStLink(IProgrammer.debugConnectParameters parameters) {
        return connected(lib.connectStLink(parameters));
    }

    public int connectUart(String port, int baudrate) {
        return connected(lib.connectUart(port, baudrate));
    }

    public int connectUsb(String device) {
        return connected(lib.connectUsb(device));
    }

    private int connected(int status) {
        IProgrammer.deviceInfo info = GetDeviceStructure();
        isMPU = status == 0 && info != null && byteArrayToString(info.type).equals("MPU");
        return status;
    }

    public void disconnect() {
        lib.disconnect();
        isMPU = false;
    }

    public boolean checkDeviceConnection() {
        return lib.checkDeviceConnection() == 1;
    }

    /** The connected device's information, null when none is connected. */
    public IProgrammer.deviceInfo GetDeviceStructure() {
        Pointer p = lib.getDeviceGeneralInf();
        return p == null ? null : new IProgrammer.deviceInfo(p);
    }

    /** The series of the connected device, "" when none is connected. */
    public String getSeries() {
        IProgrammer.deviceInfo info = GetDeviceStructure();
        return info == null ? "" : byteArrayToString(info.series);
    }

    // ---------------------------------------------------------------- memory and flash

    /** 0 on success; data then points at size bytes read from address. */
    public int ReadMemory(int address, PointerByReference data, int size) {
        return lib.readMemory(address, data, size);
    }

    public int WriteMemory(int address, byte[] data) {
        return lib.writeMemory(address, data, data.length);
    }

    /** Erases the whole flash, or the memory of the given external loader; 0 on success. */
    public int MassErase(String loaderPath) {
        return lib.massErase(loaderPath);
    }

    public int checkBlank() {
        return lib.checkBlank();
    }

    /** The values of the device memory (first) that differ from the file (second). */
    public IProgrammer.differentDataValues[] GetDifferentDataValues(String file, String startAddress, int dataWidth) {
        PointerByReference out = new PointerByReference();
        int address = startAddress == null || startAddress.isEmpty() ? 0 : Long.decode(startAddress).intValue();
        return differences(lib.compareMemoryToFile(new WString(file), address, dataWidth, out), out);
    }

    public IProgrammer.differentDataValues[] GetFileDifferentDataValues(String firstFile, String secondFile, int dataWidth) {
        PointerByReference out = new PointerByReference();
        return differences(lib.compareFiles(new WString(firstFile), new WString(secondFile), dataWidth, out), out);
    }

    private IProgrammer.differentDataValues[] differences(int count, PointerByReference out) {
        if (count < 0) {
            return null;
        }
        if (count == 0) {
            return new IProgrammer.differentDataValues[0];
        }
        return (IProgrammer.differentDataValues[]) new IProgrammer.differentDataValues(out.getValue()).toArray(count);
    }

    /** 1 when the connected target offers the serial wire viewer */
    public int swvIsSupported() {
        return lib.swvIsSupported();
    }

    public void removeExternalLoader(String path) {
        lib.removeExternalLoader(path);
    }

    public int setExternalLoaderPath(String path, PointerByReference loader) {
        return lib.setExternalLoaderPath(path, loader);
    }

    // ---------------------------------------------------------------- tool windows: programming, option bytes, MCU core, fault analyzer, registers

    public static final int CORE_HALT = 0, CORE_RUN = 1, CORE_STEP = 2, CORE_RESET = 3;

    /** The option bytes of the connected target, null with no target. */
    public IProgrammer.optionByte[] getOptionBytes() {
        PointerByReference out = new PointerByReference();
        int count = lib.getOptionBytes(out);
        if (count <= 0) {
            return count < 0 ? null : new IProgrammer.optionByte[0];
        }
        return (IProgrammer.optionByte[]) new IProgrammer.optionByte(out.getValue()).toArray(count);
    }

    /** command: "NAME=value [NAME=value ...]"; 0 on success */
    public int setOptionBytes(String command) {
        return lib.setOptionBytes(command);
    }

    /** The number of flash sectors; start and sectorSize receive the flash address and the sector size. */
    public int getFlashSectors(com.sun.jna.ptr.IntByReference start, com.sun.jna.ptr.IntByReference sectorSize) {
        return lib.getFlashSectors(start, sectorSize);
    }

    public int eraseSectors(int[] sectors) {
        return lib.eraseSectors(sectors, sectors.length);
    }

    /** Programs a .bin file at address, or a .hex file; 0 on success. */
    public int downloadFile(String path, int address, boolean skipErase, boolean verify) {
        return lib.downloadFile(new WString(path), address, skipErase ? 1 : 0, verify ? 1 : 0);
    }

    /** CORE_HALT, CORE_RUN, CORE_STEP or CORE_RESET; 0 on success */
    public int coreCommand(int command) {
        return lib.coreCommand(command);
    }

    /** R0-R12, SP, LR, PC, xPSR; null with no target */
    public int[] readCoreRegisters() {
        PointerByReference out = new PointerByReference();
        int count = lib.readCoreRegisters(out);
        return count < 0 ? null : out.getValue().getIntArray(0, count);
    }

    /** "Halted", "Running", "Halted on fault", "" with no target */
    public String getCoreState() {
        return lib.getCoreState();
    }

    // ---------------------------------------------------------------- wireless stack (FUS): nonzero is success

    public int getRSSstate(String[] state, String[] status) {
        PointerByReference st = new PointerByReference();
        PointerByReference stat = new PointerByReference();
        int result = lib.getRSSstate(st, stat);
        if (result != 0) {
            state[0] = st.getValue().getString(0);
            status[0] = stat.getValue().getString(0);
        }
        return result;
    }

    public int firmwareUpgrade(WString path, int address, int firstInstall, int startStack, int verify) {
        return lib.firmwareUpgrade(path, address, firstInstall, startStack, verify);
    }

    public int firmwareDelete() {
        return lib.firmwareDelete();
    }

    public int antiRollBack() {
        return lib.antiRollBack();
    }

    public int startFus() {
        return lib.startFus();
    }

    public int startWirelessStack() {
        return lib.startWirelessStack();
    }

    public int updateAuthKey(WString path) {
        return lib.updateAuthKey(path);
    }

    public int authKeyLock() {
        return lib.authKeyLock();
    }

    public int writeUserKey(WString path, byte keyType) {
        return lib.writeUserKey(path, keyType);
    }

    // ---------------------------------------------------------------- security: RDP calls nonzero is success

    public int LockRDP1(long first, long second) {
        return lib.LockRDP1(first, second);
    }

    public int UnLockRDP1(long first, long second) {
        return lib.UnLockRDP1(first, second);
    }

    public int LockRDP2(long first, long second) {
        return lib.LockRDP2(first, second);
    }

    public int UnLockRDP2(long first, long second) {
        return lib.UnLockRDP2(first, second);
    }

    public int DisablePswdRDP1() {
        return lib.DisablePswdRDP1();
    }

    public int DisablePswdRDP2() {
        return lib.DisablePswdRDP2();
    }

    public int getOEMLockstatus() {
        return lib.getOEMLockstatus();
    }

    public int getAuthID() {
        return lib.getAuthID();
    }

    public boolean SFIParsedInfo(WString sfiPath) {
        return lib.SFIParsedInfo(sfiPath) != 0;
    }

    public int SegmentsNbr(WString sfiPath) {
        return lib.SegmentsNbr(sfiPath);
    }

    public char SFISegmentsType(WString sfiPath, int index) {
        return (char) lib.SFISegmentsType(sfiPath, index);
    }

    public int SFISegmentsSize(WString sfiPath, int index) {
        return lib.SFISegmentsSize(sfiPath, index);
    }

    public int SFISegmentsAddress(WString sfiPath, int index) {
        return lib.SFISegmentsAddress(sfiPath, index);
    }

    public int programSfi(WString sfi, WString license, WString rsse, int hsmSlot, int protocol) {
        return lib.programSfi(sfi, license, rsse, hsmSlot, protocol);
    }

    public int getChipCertificate(WString outPath) {
        return lib.getChipCertificate(outPath);
    }

    public int getHSMLicense(int slot, WString outPath) {
        return lib.getHSMLicense(slot, outPath);
    }

    /** -1 or -5 on failure */
    public long getProductID() {
        return lib.getProductID();
    }

    /** null on failure */
    public WString getFWID(int slot) {
        String id = lib.getFWID(slot);
        return id == null ? null : new WString(id);
    }

    public int getCounterAPI(int slot) {
        return lib.getCounterAPI(slot);
    }

    /** The literal "" on failure: callers test the reference. */
    public String getHsmStatus(int slot) {
        return orEmpty(lib.getHsmStatus(slot));
    }

    public String getHsmVersion(int slot) {
        return orEmpty(lib.getHsmVersion(slot));
    }

    public String getHsmType(int slot) {
        return orEmpty(lib.getHsmType(slot));
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public Pointer getPwdPointer() {
        return lib.getPwdPointer();
    }

    public Pointer getKeyPointer() {
        return lib.getKeyPointer();
    }

    public Pointer getCertPointer() {
        return lib.getCertPointer();
    }

    public Pointer getPerPointer() {
        return lib.getPerPointer();
    }

    public Pointer getCountPointer() {
        return lib.getCountPointer();
    }

    public Pointer getDiscoveryPointer() {
        return lib.getDiscoveryPointer();
    }

    public Pointer getDevicePointer() {
        return lib.getDevicePointer();
    }

    public Pointer getcyclePointer() {
        return lib.getcyclePointer();
    }

    public Pointer getCryptoPointer() {
        return lib.getCryptoPointer();
    }

    public Pointer getSoc1() {
        return lib.getSoc1();
    }

    public Pointer getSoc2() {
        return lib.getSoc2();
    }

    public Pointer getSoc3() {
        return lib.getSoc3();
    }

    public Pointer getSoc4() {
        return lib.getSoc4();
    }

    /** mode 2 discovers, mode 1 authenticates */
    public int DebugAuth(WString pwd, WString key, WString cert, WString permission, int mode) {
        return lib.DebugAuth(pwd, key, cert, permission, mode);
    }

    public int OBkeyProv(WString obkPath) {
        return lib.OBkeyProv(obkPath);
    }

    public int getSspActualPhaseID() {
        return lib.getSspActualPhaseID();
    }

    public int programSsp(WString ssp, WString license, WString tfa, int hsmSlot, int protocol) {
        return lib.programSsp(ssp, license, tfa, hsmSlot, protocol);
    }

    public int getMpuChipCertificate(WString outPath, WString tfaPath) {
        return lib.getMpuChipCertificate(outPath, tfaPath);
    }

    public int getHsmMpuLicense(int slot, WString outPath, WString tfaPath) {
        return lib.getHsmMpuLicense(slot, outPath, tfaPath);
    }

    public int getMpuProductID(PointerByReference out, WString tfaPath) {
        return lib.getMpuProductID(out, tfaPath);
    }

    // ---------------------------------------------------------------- tool windows: Sigfox, SWV, OTP, external loaders

    /** The device's Sigfox ID and PAC, null when it holds none. */
    public String[] readSigfoxCredentials() {
        PointerByReference id = new PointerByReference();
        PointerByReference pac = new PointerByReference();
        if (lib.readSigfoxCredentials(id, pac) != 0) {
            return null;
        }
        return new String[] {id.getValue().getString(0), pac.getValue().getString(0)};
    }

    public int writeSigfoxCredentials(String path) {
        return lib.writeSigfoxCredentials(new WString(path));
    }

    public int startSwv(double systemClock) {
        return lib.startSwv(systemClock);
    }

    /** The bytes received on the stimulus port, null once the reception stopped. */
    public byte[] readSwv(int port) {
        PointerByReference data = new PointerByReference();
        int n = lib.readSwv(port, data);
        return n < 0 ? null : n == 0 ? new byte[0] : data.getValue().getByteArray(0, n);
    }

    public void stopSwv() {
        lib.stopSwv();
    }

    /** The OTP words as pairs of value and lock state (1 locked), null on failure. */
    public int[] readOtp() {
        PointerByReference words = new PointerByReference();
        int n = lib.readOtp(words);
        return n < 0 ? null : words.getValue().getIntArray(0, 2 * n);
    }

    public int writeOtpWord(int id, int value) {
        return lib.writeOtpWord(id, value);
    }

    public int lockOtpWord(int id) {
        return lib.lockOtpWord(id);
    }

    public int downloadOtpFile(String path, int startId, boolean lock) {
        return lib.downloadOtpFile(new WString(path), startId, lock);
    }
}
