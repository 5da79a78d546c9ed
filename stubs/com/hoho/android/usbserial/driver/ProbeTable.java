// Part of the usb-serial-for-android stand-in: see UsbSerialProber.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * Which driver class handles which vendor/product pair.
 */
public class ProbeTable {
    private final Map<String, Class<? extends UsbSerialDriver>> drivers = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        drivers.put(vendorId + ":" + productId, driverClass);
        return this;
    }

    /**
     * The driver class for the device, or null when the device is not in the table.
     */
    public Class<? extends UsbSerialDriver> findDriver(UsbDevice device) {
        return drivers.get(device.getVendorId() + ":" + device.getProductId());
    }
}
