/*
 * Robolectric tests for printers attached to the device: Bluetooth, USB and the two built-in
 * heads. Each test fakes the hardware through Robolectric shadows or the vendor printer classes,
 * whose fields it sets. It lists the printer with Discovery.findLocal, turns the hit into a
 * SavedPrinter with draft, and checks that Printing.send delivers the ticket bytes unchanged.
 * UsbEndpoints stands in for the USB connection, so bulk OUT writes land in a shared buffer that
 * the USB test reads back.
 */
package ai.sytalio.print

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.content.pm.PackageInfo
import android.hardware.usb.*
import com.imin.printer.PrinterHelper
import com.sunmi.peripheral.printer.InnerPrinterManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as Host
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/** Robolectric's connection, noting what the app hands to a bulk OUT endpoint (its pipe is dropped at release). */
@Implements(UsbDeviceConnection::class)
class UsbEndpoints : ShadowUsbDeviceConnection() {
    /**
     * Copies only bulk OUT transfers, so reads on the IN endpoint stay out of bulkOut, then lets
     * Robolectric carry out the transfer as usual.
     */
    @Implementation override fun bulkTransfer(e: UsbEndpoint, b: ByteArray, off: Int, len: Int, ms: Int): Int {
        if (e.type == UsbConstants.USB_ENDPOINT_XFER_BULK && e.direction == UsbConstants.USB_DIR_OUT) bulkOut.write(b, off, len)
        return super.bulkTransfer(e, b, off, len, ms)
    }
    /**
     * One buffer shared by every connection and test; the USB test resets it right before the send
     * it checks.
     */
    companion object { val bulkOut = ByteArrayOutputStream() }
}

/**
 * Host is Robolectric's Config, renamed on import; it installs UsbEndpoints for every test in this
 * class.
 */
@RunWith(RobolectricTestRunner::class)
@Host(shadows = [UsbEndpoints::class])
class AttachedPrintersTest {
    /**
     * Any bytes would do: each test checks that the printer received exactly these.
     */
    private val ticket = "\u001b@Table 4: 2 x Espresso\n\u001dV\u0001".toByteArray()
    /**
     * A getter, so each use fetches the adapter again instead of keeping one.
     */
    private val bt get() = BluetoothAdapter.getDefaultAdapter()

    /**
     * Grants BLUETOOTH_CONNECT, enables the adapter and bonds one device per pair; device i gets
     * address 00:11:22:33:44:0i, so index 1 gives 00:11:22:33:44:01, and ten or more devices would
     * break the pattern.
     */
    private fun bond(vararg devices: Pair<String, Int>) {
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        shadowOf(bt).setEnabled(true)
        shadowOf(bt).setBondedDevices(devices.mapIndexed { i, (name, cls) ->
            bt.getRemoteDevice("00:11:22:33:44:0$i").also {
                shadowOf(it).setName(name)
                shadowOf(it).setBluetoothClass(BluetoothClass(cls))
            }
        }.toSet())
    }

    @Test fun bluetoothPrinterIsListedAndPrinted() {
        // Only the second device, at 00:11:22:33:44:01, is expected to pass BtPrinters.find's
        // imaging-class filter, as the assertion below shows.
        bond("Headset" to 0x0404, "BT-58" to 0x0680)
        val found = Discovery(app).findLocal().single()
        assertEquals(listOf(Connection.BLUETOOTH, "00:11:22:33:44:01"), listOf(found.connection, found.address))
        Printing.send(app, found.draft("Bar"), ticket)
        // A socket is asked for again only to reach its shadow's outputStreamSink, which the
        // assertion expects to hold the bytes Printing.send wrote.
        val socket = bt.getRemoteDevice(found.address).createRfcommSocketToServiceRecord(UUID.randomUUID())
        val sink = shadowOf(socket).outputStreamSink
        // Reads everything available, so any bytes sent beyond the ticket would fail the match.
        assertArrayEquals(ticket, sink.readNBytes(sink.available()))
    }

    /**
     * Sets up MainActivity and reports whether its latest permission request includes
     * BLUETOOTH_CONNECT; when there has been no request, the answer is false.
     */
    private fun asksForBluetooth(): Boolean {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return shadowOf(screen).lastRequestedPermission?.requestedPermissions.orEmpty().contains(BLUETOOTH_CONNECT)
    }

    @Test fun mainScreenAsksForBluetoothOnlyWhenMissingAndNeeded() {
        // With no Bluetooth printer saved the screen must not ask; once one is saved it asks; once
        // the permission is granted it stops asking.
        assertFalse(asksForBluetooth())
        PrinterStore.save(app, SavedPrinter(name = "Bar", connection = Connection.BLUETOOTH, address = "00:11:22:33:44:01"))
        assertTrue(asksForBluetooth())
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        assertFalse(asksForBluetooth())
    }

    @Test fun usbPrinterAsksForAccessThenPrints() {
        val usb = app.getSystemService(UsbManager::class.java)
        // A printer-class interface with two bulk endpoints; by the USB direction bit, 0x81 is IN
        // and 0x01 is OUT.
        val intf = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2)
        intf.setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x01, 2, 64, 0)))
        val config = UsbConfiguration(1, null, 0, 50).apply { setInterfaces(arrayOf(intf)) }
        val dev = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Winbond", "POS-80",
            "1.0", arrayOf(config), null, false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "A1" })
        // Added without permission, so findLocal must flag needsPermission.
        shadowOf(usb).addOrUpdateUsbDevice(dev, false)
        val found = Discovery(app).findLocal().single()
        assertEquals(listOf(Connection.USB, true, true), listOf(found.connection, found.confirmed, found.needsPermission))
        val saved = found.draft("Kitchen")
        // Without access the send throws NoPermission and, as the next assert checks, registers a
        // receiver for the USB permission answer.
        assertThrows(UsbPrinters.NoPermission::class.java) { Printing.send(app, saved, ticket) }
        assertTrue("asks again", shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction("ai.sytalio.print.USB_PERMISSION") })

        // Re-added with permission, so the listing no longer needs to ask.
        shadowOf(usb).addOrUpdateUsbDevice(dev, true)
        assertFalse(Discovery(app).findLocal().single().needsPermission)
        // Cleared here so bytes from any earlier send can't count.
        UsbEndpoints.bulkOut.reset()
        Printing.send(app, saved, ticket)
        assertArrayEquals(ticket, UsbEndpoints.bulkOut.toByteArray())
    }

    /** Built-in heads block their caller, so the app reaches them off the main thread. */
    private fun builtinJob(pkg: String, printed: ByteArrayOutputStream, vararg faults: Pair<String, () -> Unit>) {
        // The head is expected to be listed once its vendor package is installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        printed.reset()
        var failure: Throwable? = null
        // Assertions run on a worker thread; any failure is caught into failure and rethrown on
        // the test thread, because an exception on another thread would not fail the test.
        val job = thread {
            try {
                val found = Discovery(app).findLocal().single()
                // The expected 58 follows from the paper field each caller sets first.
                assertEquals(listOf(Connection.BUILTIN, 58), listOf(found.connection, found.paperMm))
                val saved = found.draft("Counter")
                Printing.send(app, saved, ticket)
                assertArrayEquals(ticket, printed.toByteArray())
                // Faults run in order and are not undone between pairs; after each one, the next
                // send must throw an IOException whose message equals the paired text.
                for ((message, fault) in faults) {
                    fault()
                    assertEquals(message, assertThrows(IOException::class.java) { Printing.send(app, saved, ticket) }.message)
                }
            } catch (t: Throwable) { failure = t }
        }
        // Polls until the worker ends, with 60 as waitFor's limit.
        waitFor("built-in job", 60) { !job.isAlive }
        failure?.let { throw it }
    }

    @Test fun sunmiHeadIsListedAndPrintsUntilPaperRunsOut() {
        val head = InnerPrinterManager.getInstance().service
        // The finally resets the head's fields even when the job fails, so later tests start from
        // those values.
        try {
            head.paper = 1
            bond("InnerPrinter" to 0x0680) // the head's own Bluetooth face is not a second printer
            builtinJob("woyou.aidlservice.jiuiv5", head.printed, "Built-in printer is out of paper" to { head.state = 4 })
        } finally { head.paper = 2; head.state = 1 }
    }

    @Test fun iminHeadIsListedAndPrintsUntilJammedOrOutOfPaper() {
        val head = PrinterHelper.getInstance()
        try {
            head.paperType = 1
            // The jam is tried first; the second fault clears it, so only the paper status can
            // cause that failure.
            builtinJob("com.imin.printerservice", head.printed,
                "Built-in printer: the print run failed" to { head.jammed = true },
                "Built-in printer is out of paper" to { head.jammed = false; head.status = 7 })
        } finally { head.paperType = 0; head.status = 0; head.jammed = false }
    }
}
