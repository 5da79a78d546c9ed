/*
 * Stand-in for the USB serial library usb-serial-for-android (com.hoho.android.usbserial), which
 * Maven Central does not serve. Written from what SerialEventsManager calls, nothing more: a probe
 * table of vendor/product ids, a prober over UsbManager's device list, one driver kind with one
 * port that opens the device connection, claims the interface, sets the line coding and reads the
 * bulk IN endpoint, and a reader thread (util.SerialInputOutputManager). It works on Android's USB
 * API; under tests the device itself is Robolectric's USB shadows (ShadowUsbManager,
 * ShadowUsbDeviceConnection).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a driver for each attached device listed in the probe table.
 */
public class UsbSerialProber {
    private final ProbeTable probeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        this.probeTable = probeTable;
    }

    /**
     * The stand-in knows no products of its own: the table starts empty and callers add theirs.
     */
    public static ProbeTable getDefaultProbeTable() {
        // The library's default table already lists the vendor and product ids of its built-in
        // drivers, so devices it finds with no addProduct call are not found here.
        return new ProbeTable();
    }

    /**
     * A driver for each attached device in the table; devices not in it are left out.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Class<? extends UsbSerialDriver> driverClass = probeTable.findDriver(device);
            if (driverClass != null) {
                try {
                    drivers.add(driverClass.getConstructor(UsbDevice.class).newInstance(device));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + driverClass.getName(), e);
                }
            }
        }
        return drivers;
    }
}
