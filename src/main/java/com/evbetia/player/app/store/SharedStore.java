/*
 * Reads and writes the app's settings in the private "player" SharedPreferences file: the serial
 * device ids, the USB devices already granted, and the report server URL. Writes use apply, so
 * they show in memory at once and reach disk later.
 */
package com.evbetia.player.app.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's preferences.
 */
public class SharedStore {
    private static final String SERIAL_VENDOR_ID = "serialEventsVendorId";
    private static final String SERIAL_PRODUCT_ID = "serialEventsProductId";
    private static final String USB_PERMISSION_DEVICES = "usbPermissionDevices";
    private static final String REPORT_SERVER_URL = "reportServerUrl";

    private final SharedPreferences prefs;

    public SharedStore(Context context) {
        prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE);
    }

    public Integer getPrefSerialEventsVendorId() {
        return getInteger(SERIAL_VENDOR_ID);
    }

    public Integer getPrefSerialEventsProductId() {
        return getInteger(SERIAL_PRODUCT_ID);
    }

    /**
     * Both ids are written in one edit, so the vendor and product ids are stored together.
     */
    public void setPrefSerialEventsDevice(int vendorId, int productId) {
        prefs.edit().putInt(SERIAL_VENDOR_ID, vendorId).putInt(SERIAL_PRODUCT_ID, productId).apply();
    }

    /**
     * Whether the root grant was already done for this vendor/product pair.
     */
    public boolean isUsbDevicePermissionGranted(int vendorId, int productId) {
        // Devices are stored as "vendor:product" strings, e.g. 1027 and 24577 give "1027:24577".
        return prefs.getStringSet(USB_PERMISSION_DEVICES, new HashSet<>()).contains(vendorId + ":" + productId);
    }

    public void saveUsbDevicePermissionDevice(int vendorId, int productId) {
        // Copies the set first, because a set returned by getStringSet must not be modified.
        Set<String> devices = new HashSet<>(prefs.getStringSet(USB_PERMISSION_DEVICES, new HashSet<>()));
        devices.add(vendorId + ":" + productId);
        prefs.edit().putStringSet(USB_PERMISSION_DEVICES, devices).apply();
    }

    /**
     * Where report files are uploaded; null when reporting is off.
     */
    public String getReportServerUrl() {
        return prefs.getString(REPORT_SERVER_URL, null);
    }

    public void setReportServerUrl(String url) {
        // Passing null removes the key, which turns reporting off.
        prefs.edit().putString(REPORT_SERVER_URL, url).apply();
    }

    private Integer getInteger(String key) {
        // Gives null for a missing key instead of 0, so "not set" differs from a stored 0.
        return prefs.contains(key) ? prefs.getInt(key, 0) : null;
    }
}
