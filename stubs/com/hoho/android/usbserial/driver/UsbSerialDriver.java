// Part of the usb-serial-for-android stand-in: see UsbSerialProber.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * A driver for one USB device; implementations have a constructor taking the UsbDevice.
 */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
