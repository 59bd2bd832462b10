/*
 * Runs CloseRequestMain in a separate java process on the current class path, with user home, temp
 * dir and preferences root all pointed at a new temporary directory. It waits up to 60 seconds for
 * the exit. The child's combined output goes to a file whose text must show data treatment
 * stopping and the exit call, with exit code 0.
 */
package com.st.mtt.bletooljavafxui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** RfStage exits the JVM on close, so it runs in a child JVM. */
class RfStageCloseTest {

    @Test
    void closeStopsDataTreatmentAndExits() throws Exception {
        // The temporary directory is created under the directory named by the system property
        // RfStage.TMP_DIR.
        Path home = Files.createTempDirectory(Paths.get(System.getProperty(RfStage.TMP_DIR)), "rf-close");
        File out = home.resolve("out.txt").toFile();
        Process child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "-Djava.io.tmpdir=" + home,
                "-Djava.util.prefs.userRoot=" + home, CloseRequestMain.class.getName())
                .redirectErrorStream(true).redirectOutput(out).start();
        try {
            assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        } finally {
            // Kills the child if the wait timed out, so the child never outlives the test.
            child.destroyForcibly();
        }
        String log = Files.readString(out.toPath());
        // Passing the log as the message shows the child's output when an assertion fails.
        assertEquals(0, child.exitValue(), log);
        assertTrue(log.contains("stopping data treatement") && log.contains("system.exit"), log);
    }
}
