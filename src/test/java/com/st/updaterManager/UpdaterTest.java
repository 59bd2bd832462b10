package com.st.updaterManager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The version rule of the update check (the GUI path is in MainWindowJobsTest). */
class UpdaterTest {

    @Test
    void onlyAVersionWithAGreaterNumberIsNewer() {
        assertTrue(UpdateManager.isNewer("2.14.0", "2.13.0"));
        assertTrue(UpdateManager.isNewer("2.13.0", "2.9.0"));
        assertTrue(UpdateManager.isNewer("2.13.1", "2.13"));
        assertFalse(UpdateManager.isNewer("2.13.0", "2.13.0"));
        assertFalse(UpdateManager.isNewer("2.12.9-RC2", "2.13.0"));
    }
}
