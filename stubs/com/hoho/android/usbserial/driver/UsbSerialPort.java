// Part of the usb-serial-for-android stand-in: see UsbSerialProber.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * One serial port of a device: an interface with a bulk IN endpoint, set up with the CDC line
 * coding request.
 */
public class UsbSerialPort {
    /** Stop bits and parity as coded in the CDC line coding (bCharFormat, bParityType). */
    public static final int STOPBITS_1 = 0;
    public static final int PARITY_NONE = 0;

    private static final int SET_LINE_CODING_REQUEST_TYPE = 0x21; // class request to an interface
    private static final int SET_LINE_CODING = 0x20;
    private static final int CONTROL_TIMEOUT_MS = 1000;

    private final UsbDevice device;
    private final int interfaceIndex;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint readEndpoint;

    public UsbSerialPort(UsbDevice device, int interfaceIndex) {
        this.device = device;
        this.interfaceIndex = interfaceIndex;
    }

    /**
     * Takes over the opened device connection and claims the port's interface.
     */
    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) {
            throw new IOException("device connection not opened");
        }
        usbInterface = device.getInterface(interfaceIndex);
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("cannot claim interface " + interfaceIndex);
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                readEndpoint = endpoint;
            }
        }
        if (readEndpoint == null) {
            connection.releaseInterface(usbInterface);
            throw new IOException("no bulk IN endpoint on interface " + interfaceIndex);
        }
        this.connection = connection;
    }

    /**
     * stopBits goes into the line coding unchanged, so this stub's STOPBITS_1 is 0, the CDC code
     * for one stop bit. In the library, STOPBITS_1 is 1, 2 stop bits is 2 and 1.5 is 3, and each
     * driver translates the value into its own coding.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // dwDTERate (little endian), bCharFormat, bParityType, bDataBits
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) stopBits, (byte) parity, (byte) dataBits};
        int sent = connection.controlTransfer(SET_LINE_CODING_REQUEST_TYPE, SET_LINE_CODING, 0,
                usbInterface.getId(), lineCoding, lineCoding.length, CONTROL_TIMEOUT_MS);
        if (sent != lineCoding.length) {
            throw new IOException("setting line coding failed: " + sent);
        }
    }

    /**
     * Reads what the device sent, waiting at most timeoutMs: the number of bytes, 0 when none came.
     * A transfer failing before the timeout is an IOException (e.g. the device was detached).
     */
    public int read(byte[] dest, int timeoutMs) throws IOException {
        long start = System.nanoTime();
        int count = connection.bulkTransfer(readEndpoint, dest, dest.length, timeoutMs);
        if (count < 0 && (System.nanoTime() - start) / 1000000 < timeoutMs) {
            throw new IOException("bulk transfer failed");
        }
        return Math.max(count, 0);
    }

    /**
     * Releases the interface and closes the device connection.
     */
    public void close() throws IOException {
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
    }
}
