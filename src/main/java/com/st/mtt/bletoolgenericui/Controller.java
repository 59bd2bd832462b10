package com.st.mtt.bletoolgenericui;

import com.fazecast.jSerialComm.SerialPort;

import java.nio.charset.StandardCharsets;

/**
 * Drives the DUT and the tester through their COM ports.
 */
public class Controller {

    private ModelAbstract model;

    public void init(ModelAbstract model) {
        this.model = model;
    }

    public void stopTx(SerialPort port) {
        send(port, "STOP_TX");
    }

    public void stopReceiverTest() {
        send(model.getComPortSelected(), "STOP_RX");
    }

    public void stopTone() {
        send(model.getComPortSelected(), "STOP_TONE");
    }

    public void stopPerTest(SerialPort port) {
        send(port, "STOP_PER_TEST");
    }

    public void closeComPort(SerialPort port) {
        port.closePort();
    }

    /**
     * Ends the treatment of the data read from the ports. Nothing in this code reads a port, so
     * there is none to end; it is safe before init.
     */
    public void closeDataTreatment() {
    }

    /**
     * Writes a command as a text line on the port if it is open. The command names are this
     * tool's own; no device protocol is defined here.
     */
    private void send(SerialPort port, String command) {
        if (port != null && port.isOpen()) {
            byte[] line = (command + "\n").getBytes(StandardCharsets.US_ASCII);
            port.writeBytes(line, line.length);
        }
    }
}
