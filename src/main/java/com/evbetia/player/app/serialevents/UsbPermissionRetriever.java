/*
 * Gives this app access to a USB device without a consent dialog, by calling the hidden UsbManager
 * method through reflection. It can also reboot the device.
 */
package com.evbetia.player.app.serialevents;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.PowerManager;

/**
 * Grants USB device access without the user's consent, through the platform's privileged USB API
 * (the hidden UsbManager.grantPermission, which needs the MANAGE_USB permission of a system app),
 * and reboots the device (REBOOT permission).
 */
public class UsbPermissionRetriever {
    private final Context context;

    public UsbPermissionRetriever(Context context) {
        this.context = context;
    }

    /**
     * Grants this app access to the device; throws where the platform refuses it.
     */
    public void grantUSBPermission(UsbDevice device) throws ReflectiveOperationException {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // A missing method throws NoSuchMethodException. A refusal inside the call comes back
        // wrapped in InvocationTargetException; both are ReflectiveOperationExceptions.
        UsbManager.class.getMethod("grantPermission", UsbDevice.class).invoke(usbManager, device);
    }

    public void reboot() {
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(null);
    }
}
