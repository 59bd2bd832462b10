/*
 * Stands in for a Java 8 runtime with JavaFX 8, which this machine lacks and which the RF monitor
 * requires (RfStage refuses any JRE from 9 on). It reports a 1.8.0 java.version, then starts the RF
 * monitor as that runtime would.
 */
package com.st.mtt.java8host;

import com.st.mtt.bletooljavafxui.RfStage;

public class Java8Launcher {

    public static void main(String[] args) {
        // set before RfStage is loaded, so its JRE check reads this value
        System.setProperty("java.version", "1.8.0_292");
        RfStage.main(args);
    }
}
