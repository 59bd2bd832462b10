/*
 * Runs MainChild twice in separate JVMs that share one temporary home and preferences root. The
 * first run sets every saved static and closes; the second starts from what the first saved,
 * prints the restored lists and loader name, and closes again. The config.properties left after
 * each run is loaded and compared.
 */
package com.st.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The programmer GUI's close and next start, each in a child JVM (MainChild) with its own home. */
class MainCloseTest {

    /** Every key Main's close handler writes (all its statics set). */
    private static final String KEYS = "interface addresses downloadFileList lastDownloadFile downloadFileWB lastWbStack"
            + " lastWbStackLoadAddress readFileLastPath readFileLastPathWB SFILicense lastLicensePath SFIFiles lastSFIPath"
            + " RSSeFiles lastRSSePath SSPLicense sspLastLicensePath SSPFiles lastSSPPath TFAFiles lastTFAPath"
            + " readBinDirLastPath readLastOpenFile lastAddress lastCOM SelectedExtLoaders logLastPath connectionMode"
            + " resetMode speed accessPort baudrate verify skip reset fullChipErase downloadOptions obEnable obCommands"
            + " ConfigSize LogSize LoadersFilter lastDeviceId lastSvdDevice lastSvdPeriph SWVFreq SWVPort"
            + " SWVActivateColor lastSWVDir lastSWVLogPath lastOtpDownloadPath lastOtpDownloadStartID lastOtpLockCheck";

    /**
     * A fresh folder per test, so the first child finds no saved consent or settings.
     */
    @TempDir
    Path home;

    @Test
    void closeSavesEverySettingAndTheNextStartRestoresThemWithoutAskingConsentAgain() throws Exception {
        String first = runChild("set");
        assertTrue(first.contains("consent asked"), first);
        Properties saved = config();
        // KEYS holds 53 names, so together with containsAll this checks that the file has exactly
        // those keys.
        assertEquals(53, saved.size());
        assertTrue(saved.keySet().containsAll(Arrays.asList(KEYS.split(" "))), saved.toString());

        String second = runChild("resave");
        // The accepted consent is kept in the preferences under home/prefs, so it is not asked
        // again.
        assertFalse(second.contains("consent asked"), second);
        assertTrue(second.contains("lists [][][][] loader SIM_NOR_256K.ldr"), second);
        Properties resaved = config();
        // The divider dragged to 0.7 in the first run is saved, restored and saved again within
        // 0.005.
        assertEquals(0.7, Double.parseDouble(saved.getProperty("ConfigSize")), 0.005);
        assertEquals(0.7, Double.parseDouble(resaved.getProperty("ConfigSize")), 0.005);
        // Both divider positions are removed before the exact comparison; every other key must
        // come back unchanged.
        for (String divider : new String[] {"ConfigSize", "LogSize"}) {
            saved.remove(divider);
            resaved.remove(divider);
        }
        assertEquals(saved, resaved);
    }

    private String runChild(String mode) throws Exception {
        // Uses the same java executable and classpath as the test, points user.home and the
        // preferences root into the temporary folder, and passes the native library path through.
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
                "-Djava.util.prefs.userRoot=" + home.resolve("prefs"),
                "-Djna.library.path=" + System.getProperty("jna.library.path"), MainChild.class.getName(), mode)
                .redirectErrorStream(true).redirectOutput(home.resolve(mode).toFile()).start();
        // A child still running after 60 s is killed, and its output file is read all the same.
        if (!child.waitFor(60, TimeUnit.SECONDS)) {
            child.destroyForcibly();
        }
        return Files.readString(home.resolve(mode));
    }

    private Properties config() throws Exception {
        Properties properties = new Properties();
        // Takes the first config.properties anywhere under home; get() throws if no run wrote one.
        try (Reader reader = Files.newBufferedReader(Files.walk(home)
                .filter(p -> p.endsWith("config.properties")).findFirst().get())) {
            properties.load(reader);
        }
        return properties;
    }
}
