/*
 * Checks which versions RfStage's JRE check accepts, from 1.8.0_60 up to but not including
 * RfStage.MAX_VERSION, by comparing JavaVersion values.
 */
package com.st.mtt.bletooljavafxui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JavaVersionTest {

    /** RfStage's JRE check: at least the minimum and below its first unsupported version. */
    private static boolean accepted(String version) {
        JavaVersion v = new JavaVersion(version);
        return v.isGreaterOrEqualThan(new JavaVersion("1.8.0_60")) && !v.isGreaterOrEqualThan(RfStage.MAX_VERSION);
    }

    @Test
    void acceptsJava8FromTheMinimumOnly() {
        assertTrue(accepted("1.8.0_292"));
        assertTrue(accepted("1.8.0_60"));
        // Update 40 is below the minimum; the versions from 9 on, release or early access, are
        // refused.
        assertFalse(accepted("1.8.0_40"));
        assertFalse(accepted("17.0.15"));
        assertFalse(accepted("9.0.1"));
        assertFalse(accepted("17-ea"));
    }
}
