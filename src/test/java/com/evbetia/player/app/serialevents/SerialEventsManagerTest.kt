/*
 * Robolectric tests for SerialEventsManager reading text lines from a USB serial device and
 * showing each as a toast. A shadow UsbDeviceConnection feeds bytes from a shared queue into bulk
 * reads, counts interface claims and releases, and records the last control transfer. reset clears
 * that state, Koin and the manager's singleton before and after every test. Tests add fake devices
 * to the shadow UsbManager and set the preferred vendor and product ids in SharedStore. They then
 * check which devices are opened, the line coding sent, the permission flow, and that closing
 * stops reading.
 */
package com.evbetia.player.app.serialevents

import android.content.Intent
import android.hardware.usb.*
import android.os.Looper
import android.os.PowerManager
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.store.SharedStore
import com.evbetia.player.ui.MainActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SerialEventsManagerTest.Device::class])
class SerialEventsManagerTest {
    // Robolectric's connection hands bulk transfers to the outgoing stream only: this one reads
    // the device's bytes from `input` and records claims, releases and the line coding.
    @Implements(UsbDeviceConnection::class)
    class Device : ShadowUsbDeviceConnection() {
        companion object {
            /**
             * Kept in the companion so the test and every shadow instance share it; the reader
             * thread takes its bytes from this queue.
             */
            val input = LinkedBlockingQueue<ByteArray>()
            var claims = 0
            var releases = 0
            var coding: ByteArray? = null
        }

        @Implementation
        override fun claimInterface(i: UsbInterface, force: Boolean) = super.claimInterface(i, force).also { claims++ }

        @Implementation
        override fun releaseInterface(i: UsbInterface) = super.releaseInterface(i).also { releases++ }

        @Implementation
        override fun controlTransfer(t: Int, r: Int, v: Int, x: Int, b: ByteArray, l: Int, o: Int): Int {
            // Keeps the first l bytes of the most recent control transfer for comparison with the
            // expected line coding.
            coding = b.copyOf(l)
            return l
        }

        @Implementation
        override fun bulkTransfer(e: UsbEndpoint, b: ByteArray, l: Int, t: Int): Int {
            // Waits up to the read timeout for queued bytes; -1 reports a transfer with no data.
            val d = input.poll(t.toLong(), TimeUnit.MILLISECONDS) ?: return -1
            // Assumes each queued chunk fits in b.
            d.copyInto(b)
            return d.size
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * These getters evaluate again on each use instead of caching.
     */
    private val usb get() = shadowOf(app.getSystemService(UsbManager::class.java))
    private val store get() = SharedStore(app)

    /**
     * Runs before and after each test, so no Koin context, manager singleton or shadow counters
     * carry over; coding is not cleared.
     */
    @Before
    @After
    fun reset() {
        stopKoin()
        fresh()
        Device.input.clear()
        Device.claims = 0
        Device.releases = 0
    }

    private fun device(vendor: Int, product: Int): UsbDevice {
        // One interface of class 255 with a single bulk IN endpoint at address 0x81.
        val i = UsbInterface(0, 0, null, 255, 0, 0)
        i.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val c = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(i)) }
        // The product id is part of the device path, so different devices get different paths.
        return UsbDevice.Builder("/dev/bus/usb/001/$product", vendor, product, 0, 0, 0, null, null, "1",
            arrayOf(c), null, false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "1" })
    }

    private fun fresh() =
        SerialEventsManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    private fun listen() {
        fresh()
        SerialEventsManager.getInstance(app).tryToListenDevice()
    }

    @Test
    fun linesFromTheDeviceBecomeEventsOnScreen() {
        // These ids must be ones the manager supports, unlike 1 and 2 further down.
        store.setPrefSerialEventsDevice(1659, 9171)
        usb.addOrUpdateUsbDevice(device(1659, 9171), true)
        // Setting up MainActivity starts listening, which opens the port and sends the line
        // coding.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertArrayEquals(byteArrayOf(0, 0xC2.toByte(), 1, 0, 0, 0, 8), Device.coding) // 115200 8N1
        // The second line arrives over two chunks. Two lines give three toasts: A, B[12], and B12
        // without the brackets.
        Device.input.put("A\r\nB[12]".toByteArray())
        Device.input.put("\r\n".toByteArray())
        val end = System.currentTimeMillis() + 5000
        // Polls for up to 5 s, idling the main looper so toasts posted from the reader thread get
        // shown.
        while (ShadowToast.shownToastCount() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(3, ShadowToast.shownToastCount())
        assertTrue(listOf("A", "B[12]", "B12").all { ShadowToast.showedToast(it) })

        activity.destroy()
        // Destroying the activity closes the connection, releasing the interface once.
        assertEquals(1, Device.releases)
        Device.input.put("C\r\n".toByteArray())
        Thread.sleep(300) // a reader left running would take the bytes or fail on the closed port
        // The chunk is still queued, so no reader took it.
        assertEquals(1, Device.input.size)
        // No onRunError entry in the log means the reader stopped without a read failure.
        assertTrue(ShadowLog.getLogsForTag("SerialEventsManager").none { it.msg.contains("onRunError") })
    }

    @Test
    fun noMatchingDeviceOpensNothing() {
        AndroidAppContext(app)
        listen() // no device
        // A device is present but no preferred ids are set yet.
        usb.addOrUpdateUsbDevice(device(6790, 29987), true)
        listen() // ids unset
        store.setPrefSerialEventsDevice(1659, 9171)
        listen() // other ids
        store.setPrefSerialEventsDevice(1, 2)
        usb.addOrUpdateUsbDevice(device(1, 2), true)
        listen() // not in the probe table
        // None of the four attempts claimed an interface.
        assertEquals(0, Device.claims)
    }

    @Test
    fun withoutPermissionRootOnceThenIntent() {
        AndroidAppContext(app).sharedStore.setPrefSerialEventsDevice(1659, 9171)
        val d = device(1659, 9171)
        // The device is added without permission.
        usb.addOrUpdateUsbDevice(d, false)
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        listen()
        // The first attempt without permission records the ids as granted and reboots once, but
        // opens nothing.
        assertTrue(store.isUsbDevicePermissionGranted(1659, 9171))
        assertEquals(1, power.timesRebooted)
        assertEquals(0, Device.claims)
        // Sends the permission result broadcast; the manager's receiver then opens the device and
        // claims its interface.
        app.sendBroadcast(Intent("USB_PERMISSION_ACTION").setPackage(app.packageName)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, Device.claims)
        SerialEventsManager.getInstance(app).closeConnections()

        // Permission is missing again, but the store already records a grant, so there is no
        // second reboot.
        usb.addOrUpdateUsbDevice(d, false)
        listen()
        assertEquals(1, power.timesRebooted)
        // Two receivers for the permission action are registered, one from each attempt without
        // permission.
        assertEquals(2, shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction("USB_PERMISSION_ACTION") })
    }
}
