/*
 * Drives the Programmer singleton against the simulated probes and targets named "SIM-…",
 * capturing what the library reports through the three display callbacks that listen installs
 * before each test. The connect, read and logged helpers wrap the common calls and assert that
 * each returns 0. Every test disconnects at the end, so the shared singleton starts the next test
 * unconnected. The tests cover connecting over ST-LINK, UART and USB, flash write, read, erase and
 * blank check, comparing memory with .bin and Intel HEX files, and progress reporting with
 * cancellation.
 */
package com.st.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.ptr.PointerByReference;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Programmer wrapper over the native library, on the simulated probes and targets. */
class ProgrammerTest {

    /**
     * Flash base of the simulated targets; erased flash reads back as 0xFF here (-1 as a byte).
     */
    private static final int FLASH = 0x08000000;

    /**
     * One instance serves every test, so its callbacks and its connection would carry over unless
     * listen and disconnect reset them.
     */
    private final Programmer programmer = Programmer.getInstance();
    /**
     * Each entry is "ordinal text", because the message type arrives as its int ordinal; logged()
     * depends on this prefix.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * One {x, y} pair per loadBar call; initProgressBar empties it whenever a new bar starts.
     */
    private final List<int[]> progress = new ArrayList<>();
    /**
     * When set, the first progress report cancels the running operation; JUnit builds a new
     * instance per test method, so it starts false in every test.
     */
    private boolean cancelOnProgress;

    @TempDir
    Path dir;

    @BeforeEach
    void listen() {
        programmer.callbacks.initProgressBar = () -> progress.clear();
        programmer.callbacks.logMessage = (type, text) -> log.add(type + " " + text);
        // The third loadBar argument is ignored; only the first two values are recorded.
        programmer.callbacks.loadBar = (x, y, z) -> {
            progress.add(new int[] {x, y});
            if (cancelOnProgress) {
                programmer.cancel();
            }
        };
        programmer.setDisplayCallbacks();
    }

    @AfterEach
    void disconnect() {
        programmer.disconnect();
    }

    private void connect(String probe) {
        IProgrammer.debugConnectParameters p = new IProgrammer.debugConnectParameters();
        // Copies probe.length() bytes, which equals the byte count only for single-byte
        // characters, as in the SIM names.
        System.arraycopy(probe.getBytes(), 0, p.serialNumber, 0, probe.length());
        assertEquals(0, programmer.connectStLink(p));
    }

    private byte[] read(int address, int size) {
        PointerByReference out = new PointerByReference();
        // ReadMemory fills out with a pointer to size bytes; a nonzero return fails the test
        // before that pointer is read.
        assertEquals(0, programmer.ReadMemory(address, out, size));
        return out.getValue().getByteArray(0, size);
    }

    private boolean logged(IProgrammer.MSGTYPE type, String text) {
        // The ordinal plus a space as prefix keeps "1 " from matching lines of ordinal 10 or
        // above; text may appear anywhere in the message.
        return log.stream().anyMatch(l -> l.startsWith(type.ordinal() + " ") && l.contains(text));
    }

    @Test
    void connectsToAProbeOrPortAndReadsTheDeviceInformation() {
        assertEquals("SIM-M33SFI-02", programmer.getStLinkList()[1]);
        connect("SIM-M33SFI-02");
        IProgrammer.deviceInfo info = programmer.GetDeviceStructure();
        assertEquals(0x482, info.deviceId);
        assertEquals(2048, info.flashSize);
        assertEquals("Cortex-M33", Programmer.byteArrayToString(info.cpu));
        assertFalse(programmer.isMPU);
        assertTrue(programmer.checkDeviceConnection());

        // Connecting to a second probe without disconnecting first sets isMPU to true.
        connect("SIM-MPU-05");
        assertTrue(programmer.isMPU);
        programmer.disconnect();
        assertNull(programmer.GetDeviceStructure());
        assertFalse(programmer.checkDeviceConnection());

        // The first listed UART port at 115200 baud reaches a target whose device ID differs from
        // the ST-LINK one.
        assertEquals(0, programmer.connectUart(programmer.getUartList()[0], 115200));
        assertEquals(0x495, programmer.GetDeviceStructure().deviceId);
        // An unknown USB port returns -1 and logs an Error instead of throwing.
        assertEquals(-1, programmer.connectUsb("USB9"));
        assertTrue(logged(IProgrammer.MSGTYPE.Error, "No DFU device"));
    }

    @Test
    void writesReadsErasesAndBlankChecksTheFlash() {
        connect("SIM-WL-04");
        assertEquals(0, programmer.MassErase(""));
        assertEquals(0, programmer.checkBlank());
        assertEquals(0, programmer.WriteMemory(FLASH + 0x100, new byte[] {1, 2, 3, 4}));
        assertEquals(0, programmer.WriteMemory(0x20000000, new byte[] {5, 6}));
        // Reading from one byte before the written bytes shows the edges: erased 0xFF on both
        // sides of 1, 2, 3, 4.
        assertArrayEquals(new byte[] {-1, 1, 2, 3, 4, -1}, read(FLASH + 0xFF, 6));
        // Around the two bytes written at 0x20000000 the memory reads 0, not 0xFF.
        assertArrayEquals(new byte[] {0, 5, 6, 0}, read(0x1FFFFFFF, 4));
        assertEquals(1, programmer.checkBlank());
        // Blank check returns 1 and warns with the address of the first written byte.
        assertTrue(logged(IProgrammer.MSGTYPE.Warning, "0x08000100"));

        assertEquals(0, programmer.MassErase(""));
        assertArrayEquals(new byte[] {-1, -1, -1, -1}, read(FLASH + 0x100, 4));
        // A second mass erase clears flash but leaves the bytes at 0x20000000 in place.
        assertArrayEquals(new byte[] {5, 6}, read(0x20000000, 2));
        assertEquals(0, programmer.checkBlank());
    }

    @Test
    void comparesTheMemoryWithBinAndHexFiles() throws Exception {
        connect("SIM-WB-01");
        programmer.MassErase("");
        programmer.WriteMemory(FLASH, new byte[] {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88});
        Path bin = dir.resolve("fw.bin");
        Files.write(bin, new byte[] {0x11, 0x22, 0x33, 0x40, 0x55, 0x66, 0x77, (byte) 0x88, 0x09, -1});
        // In 32-bit words: word 0 reads little-endian as 0x44332211 in memory and 0x40332211 in
        // the file, word 1 matches, and the word at +8 compares erased bytes with the file's 09
        // FF, reported as 0xFFFFFF09, so there are two differences.
        IProgrammer.differentDataValues[] d = programmer.GetDifferentDataValues(bin.toString(), "0x08000000", 32);
        assertEquals(2, d.length);
        assertEquals(FLASH, d[0].address);
        assertEquals(0x44332211, d[0].firstValue);
        assertEquals(0x40332211, d[0].secondValue);
        assertEquals(FLASH + 8, d[1].address);
        assertEquals(0xFFFFFF09, d[1].secondValue);
        // Byte by byte there are still two differences, +3 (0x44 against 0x40) and +8 (0xFF
        // against 0x09), because byte +9 is 0xFF on both sides.
        assertEquals(2, programmer.GetDifferentDataValues(bin.toString(), "0x08000000", 8).length);

        Path hex = dir.resolve("fw.hex");
        // The type-04 record sets the upper address to 0x0800, so the data lands at FLASH+4 and
        // FLASH+8; the file carries its own addresses, hence the empty address argument below.
        Files.write(hex, List.of(":020000040800F2", record(4, 0x55, 0x66, 0x33, 0x44), record(8, 0), ":00000001FF"));
        // In 16-bit units, +4 holds 0x6655 on both sides, +6 differs (memory 0x8877, file 0x4433),
        // and +8 compares an erased 0xFFFF with the file's single byte 00, seen as 0xFF00.
        d = programmer.GetDifferentDataValues(hex.toString(), "", 16);
        assertEquals(2, d.length);
        assertEquals(FLASH + 6, d[0].address);
        assertEquals(0x8877, d[0].firstValue);
        assertEquals(0x4433, d[0].secondValue);
        assertEquals(0xFF00, d[1].secondValue);
        // Its checksum byte EC differs from the 4D that record() computes for these bytes, so the
        // comparison returns null and logs the line number.
        Files.write(hex, List.of(":020000040800F2", ":0400040011223345EC"));
        assertNull(programmer.GetDifferentDataValues(hex.toString(), "", 16));
        assertTrue(logged(IProgrammer.MSGTYPE.Error, "Wrong Intel HEX record at line 2"));

        Path txt = dir.resolve("fw.txt");
        Files.write(txt, new byte[4]);
        assertNull(programmer.GetDifferentDataValues(txt.toString(), "0x08000000", 32));
        assertTrue(logged(IProgrammer.MSGTYPE.Error, "File not supported"));
    }

    /** an Intel HEX data record at the given offset */
    private static String record(int offset, int... data) {
        // The checksum covers the length, both offset bytes and the data; for record(8, 0) the sum
        // is 1 + 0 + 8 + 0 = 9, so -9 & 0xFF = 0xF7 and the line is ":0100080000F7".
        int sum = data.length + (offset >> 8) + (offset & 0xFF);
        StringBuilder s = new StringBuilder(String.format(":%02X%04X00", data.length, offset));
        for (int b : data) {
            s.append(String.format("%02X", b));
            sum += b;
        }
        return s.append(String.format("%02X", -sum & 0xFF)).toString();
    }

    @Test
    void reportsLogLinesAndProgressAndStopsWhenCanceled() {
        connect("SIM-WB-01");
        assertTrue(logged(IProgrammer.MSGTYPE.Title, "ST-LINK connection"));
        // A single byte at +0xFFFF0 makes the flash non-blank before the erase.
        programmer.WriteMemory(FLASH + 0xFFFF0, new byte[] {0x5A});
        assertEquals(0, programmer.MassErase(""));
        // An uncanceled erase makes 256 progress calls, the last one {256, 256}.
        assertArrayEquals(new int[] {256, 256}, progress.get(progress.size() - 1));
        assertEquals(256, progress.size());
        assertTrue(logged(IProgrammer.MSGTYPE.GreenInfo, "Mass erase successfully achieved"));

        programmer.WriteMemory(FLASH + 0xFFFF0, new byte[] {0x5A});
        // From here on, the first loadBar call cancels: the erase stops after one step, returns -1
        // and leaves the byte at +0xFFFF0 in place.
        cancelOnProgress = true;
        assertEquals(-1, programmer.MassErase(""));
        assertTrue(programmer.isCanceled());
        assertEquals(1, progress.size());
        assertTrue(logged(IProgrammer.MSGTYPE.ErrorNoPopup, "canceled"));
        assertArrayEquals(new byte[] {0x5A}, read(FLASH + 0xFFFF0, 1));
    }
}
