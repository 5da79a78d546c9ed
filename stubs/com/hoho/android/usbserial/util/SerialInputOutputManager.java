// Part of the usb-serial-for-android stand-in: see driver/UsbSerialProber.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/**
 * Reads a port on its own thread and hands each chunk read to the listener, until stopped or
 * until a read fails (the error goes to the listener).
 */
public class SerialInputOutputManager {
    private static final int READ_TIMEOUT_MS = 100;
    private static final int BUFFER_SIZE = 4096;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running;
    private Thread thread;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void start() {
        running = true;
        thread = new Thread(this::run, "SerialInputOutputManager");
        thread.start();
    }

    /**
     * Stops reading and waits for the reader thread to end (within one read timeout).
     */
    public void stop() {
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void run() {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (running) {
                int count = port.read(buffer, READ_TIMEOUT_MS);
                if (count > 0) {
                    listener.onNewData(Arrays.copyOf(buffer, count));
                }
            }
        } catch (Exception e) {
            if (running) {
                listener.onRunError(e);
            }
        }
    }
}
