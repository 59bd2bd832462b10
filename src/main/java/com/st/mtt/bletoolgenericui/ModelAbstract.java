package com.st.mtt.bletoolgenericui;

import com.fazecast.jSerialComm.SerialPort;

/**
 * State of the tool shared by its views: the mode and the DUT and tester COM ports.
 */
public abstract class ModelAbstract {

    public enum enumTransitions {
        START_TX, START_RX, START_TONE, START_PER_TEST, NEXT_PER_CHANNEL
    }

    public enum ToolMode {
        BLE("BLE"), IEEE_802_15_4("IEEE 802.15.4"), OPEN_THREAD("OpenThread"), LORA("LoRa");

        private final String label;

        ToolMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    // Nothing in this code opens a port, so both stay null.
    private SerialPort comPortSelected;
    private SerialPort testerComPort;

    public SerialPort getComPortSelected() {
        return comPortSelected;
    }

    public SerialPort getTesterComPort() {
        return testerComPort;
    }

    public boolean isDutOpenned() {
        return comPortSelected != null && comPortSelected.isOpen();
    }

    public boolean isTesterOpenned() {
        return testerComPort != null && testerComPort.isOpen();
    }
}
