/*
 * Listens to a USB serial device chosen by the vendor and product ids saved in the shared store,
 * and turns each line it sends into events. tryToListenDevice probes the attached drivers and
 * picks the matching device and its first port. It then opens the port at once if permission is
 * held, or asks for permission through root and through UsbManager, whose broadcast reply opens
 * the port. Once the port is open, a SerialInputOutputManager feeds received bytes to the
 * listener. The listener buffers them, splits out complete lines and passes each line, plus a
 * bracket-stripped copy, to the injected EventsHandler. closeConnections stops that reader and
 * closes the port.
 */
package com.evbetia.player.app.serialevents;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.ProlificSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.Loggable;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class SerialEventsManager extends Loggable {

    /**
     * Created on the first getInstance call; later calls ignore their context argument and return
     * the same object.
     */
    private static SerialEventsManager instance;

    private final UsbManager usbManager;
    private final Context context;
    private final SharedStore sharedStore;
    private UsbSerialDriver usbSerialDriver;
    private UsbDevice usbDevice;
    private UsbSerialPort usbSerialPort;

    private SerialInputOutputManager usbIoManager;

    /**
     * Keeps received text that has not yet been ended by a line break, carried across onNewData
     * calls.
     */
    private String readBuffer = "";
    private static final String USB_PERMISSION_ACTION = "USB_PERMISSION_ACTION";

    /**
     * Resolved from Koin only when getValue is first called, which happens when the first line
     * arrives.
     */
    private final Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);

    public static SerialEventsManager getInstance(Context context) {
        if (instance == null) {
            instance = new SerialEventsManager(context);
        }
        return instance;
    }

    private SerialEventsManager(Context context) {
        this.context = context;
        this.sharedStore = AppContext.getInstance().getSharedStore();
        this.usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        logInfo("USBmanager : " + usbManager);
    }
    public void tryToListenDevice() {
        ProbeTable customTable = UsbSerialProber.getDefaultProbeTable();
        // Two extra vendor and product id pairs are added to the default table, so those devices
        // are handled by the Prolific driver.
        customTable.addProduct(1659, 9171, ProlificSerialDriver.class);
        customTable.addProduct(6790, 29987, ProlificSerialDriver.class);
        UsbSerialProber prober = new UsbSerialProber(customTable);
        List<UsbSerialDriver> availableDrivers = getAvailableDrivers(prober);

        if (availableDrivers.isEmpty()) {
            logInfo("availableDrivers.isEmpty()");
            return;
        }

        Integer prefSerialEventsVendorId = sharedStore.getPrefSerialEventsVendorId();
        Integer prefSerialEventsProductId = sharedStore.getPrefSerialEventsProductId();
        logInfo("looking device with vendorId: " +prefSerialEventsVendorId + " and productId: "+ prefSerialEventsProductId);
        for (UsbSerialDriver availableDriver : availableDrivers) {
            logInfo("found device with vendorId: " +availableDriver.getDevice().getVendorId() + " and productId: "+ availableDriver.getDevice().getProductId());
            // The ids are compared boxed, so an unset (null) preference matches no device.
            if (Integer.valueOf(availableDriver.getDevice().getVendorId()).equals(prefSerialEventsVendorId)
                    && Integer.valueOf(availableDriver.getDevice().getProductId()).equals(prefSerialEventsProductId)) {
                usbSerialDriver = availableDriver;
                usbDevice = availableDriver.getDevice();
                break;
            }
        }

        // Without a matching device nothing is opened and no permission is requested.
        if (usbSerialDriver == null || usbDevice == null) {
            logInfo("Didn't find usb device - stop");
            return;
        }

        // Only the driver's first port is used.
        usbSerialPort = usbSerialDriver.getPorts().get(0);

        if (usbDevice == null || usbSerialPort == null) {
            return;
        }

        // With permission already held the port opens now; otherwise it opens later from the
        // permission broadcast.
        if (usbManager.hasPermission(usbDevice)) {
            logInfo("usb permission is granted");
            sendOpenSignal();
        } else {
            logInfo("No usb permission. Requesting permission");
            // The root grant is tried only when the store has no record for this vendor and
            // product pair, and the system permission request follows in both cases.
            if (!AppContext.getInstance().getSharedStore().isUsbDevicePermissionGranted(usbDevice.getVendorId(), usbDevice.getProductId())) {
                logInfo("Requesting permission with root");
                requestPermissionWithRoot();
            }
            logInfo("Requesting permission with intent");
            requestPermissionWithIntent();
        }
    }

    private List<UsbSerialDriver> getAvailableDrivers(UsbSerialProber prober) {
        List<UsbSerialDriver> availableDrivers = Collections.emptyList();
        try {
            availableDrivers = prober.findAllDrivers(usbManager);
        } catch (Exception e) {
            logError("Cannot receive usb drivers from UsbManager");
        }
        return availableDrivers;
    }

    private void requestPermissionWithIntent() {
        IntentFilter filter = new IntentFilter(USB_PERMISSION_ACTION);
        // From Android 13 a receiver must declare whether it is exported; not exporting it keeps
        // it to broadcasts from this app, which the package-bound pending intent below sends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(getUsbPermissionBroadcastReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(getUsbPermissionBroadcastReceiver(), filter);
        }
        // The answer arrives asynchronously at the receiver registered just above.
        usbManager.requestPermission(usbDevice, getUsbPermissionPendingIntent(context));
    }

    /**
     * Returns true only when the grant, saving the record and the reboot call all complete without
     * an exception; the caller does not use the result.
     */
    private boolean requestPermissionWithRoot() {
        try {
            UsbPermissionRetriever usbPermissionRetriever = new UsbPermissionRetriever(context);
            usbPermissionRetriever.grantUSBPermission(usbDevice);
            // The record is saved before the reboot, so on the next run the root path is skipped
            // for this device.
            AndroidAppContext.getInstance().getSharedStore().saveUsbDevicePermissionDevice(usbDevice.getVendorId(), usbDevice.getProductId());
            usbPermissionRetriever.reboot();
            return true;
        } catch (Exception ex) {
            logError("Can not request permission using Root for the device", ex);
            return false;
        }
    }

    public void closeConnections() {
        // Both are set only after sendOpenSignal got as far as creating the reader, and the reader
        // is stopped before the port is closed.
        if (usbSerialPort != null && usbIoManager != null) {
            try {
                usbIoManager.stop();
                usbSerialPort.close();
            } catch (Exception e) {
                logError("closeConnections error: ",e);
            }
        }
    }

    private PendingIntent getUsbPermissionPendingIntent(Context context) {
        int pendingRequestCode = 0;
        int pendingIntentFlags = 0;
        // From Android 12 a pending intent must state its mutability; below that, flags stay 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // the USB service adds the permission result extras to this intent
            pendingIntentFlags = PendingIntent.FLAG_MUTABLE;
        }
        Intent permissionIntent = new Intent(USB_PERMISSION_ACTION);
        permissionIntent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, pendingRequestCode, permissionIntent, pendingIntentFlags);
    }

    private BroadcastReceiver getUsbPermissionBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                logInfo("received permission");

                if (USB_PERMISSION_ACTION.equals(action)) {
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    // Both the broadcast extra and UsbManager.hasPermission must confirm before
                    // the port is opened.
                    if (granted && usbDevice != null && usbManager.hasPermission(usbDevice)) {
                        sendOpenSignal();
                    } else {
                        logError("getUsbPermissionBroadcastReceiver, usb permission not granted");
                    }
                }
            }
        };
    }

    private void sendOpenSignal() {
        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
        try {
            // Line settings are 115200 baud, 8 data bits, 1 stop bit and no parity. A failure here
            // is only logged and leaves usbIoManager unset, so closeConnections does nothing.
            usbSerialPort.open(usbDeviceConnection);
            usbSerialPort.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);

            // The manager reads from the port and delivers data and run errors to the listener
            // callbacks below.
            usbIoManager = new SerialInputOutputManager(usbSerialPort, getListener());
            usbIoManager.start();
            logInfo("start to listen signals");
        } catch (Exception ex) {
            logError("sendOpenSignal exception: ", ex);
        }
    }

    private SerialInputOutputManager.Listener getListener() {
        return new SerialInputOutputManager.Listener() {
            @Override
            public void onRunError(Exception e) {
                logError("SerialInputOutputManager, onRunError: ", e);
            }

            @Override
            public void onNewData(byte[] data) {
                // Bytes are decoded as US-ASCII, so any byte outside that range does not keep its
                // value.
                String newData = new String(data, Charset.forName("US-ASCII"));
                readBuffer = readBuffer + newData;
                // The loop runs while a full "\r\n" line is buffered. For example, buffer "A\r\nB"
                // yields signal "A", because the text up to "\n" is "A\r" and trim drops the "\r";
                // "B" then waits for more data. One chunk holding several lines gives several
                // events.
                while (readBuffer.length() > 0 && readBuffer.contains("\r\n")) {
                    String signal = readBuffer.substring(0, readBuffer.indexOf("\n")).trim();
                    logInfo("get new Signal: " + signal);
                    // The whole trimmed line is always sent first.
                    eventsHandler.getValue().onEvent(Collections.singletonList(signal));

                    // Brackets are searched in the line. For example, "x[12]y" yields "x12": the
                    // text after "]" is dropped.
                    int startIndex = signal.indexOf("[");
                    int finishIndex = signal.indexOf("]");
                    // also send the signal with the bracket part stripped, when brackets are present
                    if (startIndex >= 0 && finishIndex > startIndex) {
                        String subString = signal.substring(0, startIndex) + signal.substring(startIndex + 1, finishIndex);

                        eventsHandler.getValue().onEvent(Collections.singletonList(subString));
                    }

                    // Drops the consumed line, including its "\n", from the front of the buffer.
                    readBuffer = readBuffer.substring(readBuffer.indexOf("\n") + 1);
                }
            }
        };
    }

}
