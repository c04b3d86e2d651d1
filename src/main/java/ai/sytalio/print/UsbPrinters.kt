package ai.sytalio.print

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import java.io.IOException

/**
 * USB printers: finding them, matching saved ones, asking for permission and
 * sending print data.
 */
object UsbPrinters {
    /** Printer-class devices that are plugged in right now. */
    fun find(context: Context): List<FoundPrinter> {
        val manager = manager(context)
        return manager.deviceList.values
            .mapNotNull { device ->
                val (intf, _) = printerInterface(device) ?: return@mapNotNull null
                val granted = manager.hasPermission(device)
                FoundPrinter(
                    maker = device.manufacturerName?.trim()?.ifEmpty { null },
                    model = device.productName?.trim()?.ifEmpty { null },
                    // Only readable with permission.
                    serial = if (granted) serialOf(device) else null,
                    connection = Connection.USB,
                    usbVendorId = device.vendorId,
                    usbProductId = device.productId,
                    confirmed = intf.interfaceClass == UsbConstants.USB_CLASS_PRINTER,
                    needsPermission = !granted,
                )
            }
            .sortedBy { !it.confirmed } // confirmed printers first
    }

    /** The interface + bulk-out endpoint that receive print data: a
     *  printer-class interface if there is one, else a vendor-specific one. */
    fun printerInterface(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        val candidates = (0 until device.interfaceCount)
            .map { device.getInterface(it) }
            .mapNotNull { intf ->
                val out = (0 until intf.endpointCount)
                    .map { intf.getEndpoint(it) }
                    .firstOrNull {
                        // Only the first bulk OUT endpoint is used; interfaces without one are
                        // dropped.
                        it.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                            it.direction == UsbConstants.USB_DIR_OUT
                    } ?: return@mapNotNull null
                intf to out
            }
        // A printer-class interface wins even when a vendor-specific one comes earlier.
        return candidates.firstOrNull { it.first.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
            ?: candidates.firstOrNull {
                it.first.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC
            }
    }

    /** The attached device a saved printer refers to (by serial when both
     *  sides have one, else the single attached device with that id).
     *  Matching by serial needs permission — without it the serial is unreadable. */
    fun deviceFor(context: Context, printer: SavedPrinter): UsbDevice? {
        val manager = manager(context)
        val candidates = manager.deviceList.values.filter {
            it.vendorId == printer.usbVendorId && it.productId == printer.usbProductId
        }
        val serial = printer.serial
        if (serial != null) {
            // Without permission serialOf returns null and cannot match, so this falls through to
            // the id-only match below.
            candidates.firstOrNull { manager.hasPermission(it) && serialOf(it) == serial }
                ?.let { return it }
        }
        // Null when nothing is attached or when several devices share the ids and none matched by
        // serial.
        return candidates.singleOrNull()
    }

    /** Send bytes to a saved printer. Throws [IOException] — including
     *  [NoPermission] — on any failure. */
    fun send(context: Context, printer: SavedPrinter, bytes: ByteArray) {
        val manager = manager(context)
        val device = deviceFor(context, printer)
            ?: throw IOException("USB printer ${printer.where} is not plugged in" +
                " (or two identical ones are and neither matches)")
        // The request does not wait for the dialog; this send still fails, and a later one works
        // once the user allows.
        if (!manager.hasPermission(device)) {
            // Ask again, then report the missing permission.
            requestPermission(context, device) {}
            throw NoPermission(printer.where)
        }
        val (intf, endpoint) = printerInterface(device)
            ?: throw IOException("${printer.where} has no printer interface")
        val connection = manager.openDevice(device)
            ?: throw IOException("Could not open USB printer ${printer.where}")
        try {
            // Passing true detaches any kernel driver holding the interface.
            if (!connection.claimInterface(intf, true)) {
                throw IOException("USB printer ${printer.where} is busy")
            }
            var sent = 0
            // bulkTransfer may accept less than asked, so the offset advances by what was written;
            // 40000 bytes go out as 16384, 16384, then 7232.
            while (sent < bytes.size) {
                val len = minOf(CHUNK, bytes.size - sent)
                val written = connection.bulkTransfer(
                    endpoint, bytes, sent, len, TRANSFER_TIMEOUT_MS)
                // A negative result means an error or a timeout; zero also stops the loop, which
                // would otherwise never advance.
                if (written <= 0) {
                    throw IOException("USB printer ${printer.where} stopped taking data" +
                        " (is it out of paper or off?)")
                }
                sent += written
            }
            // Released only after every byte is sent; close in finally runs on every path.
            connection.releaseInterface(intf)
        } finally {
            connection.close()
        }
    }

    /** Ask Android for permission to the device (its system dialog).
     *  Whether access was given comes back via [done]. */
    fun requestPermission(context: Context, device: UsbDevice, done: (Boolean) -> Unit) {
        val manager = manager(context)
        // When access is already granted, done runs at once on the caller's thread.
        if (manager.hasPermission(device)) {
            done(true)
            return
        }
        val app = context.applicationContext
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // Every pending request hears each answer; one for another device is left to its own.
                if (IntentCompat.getParcelableExtra(
                        intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java) != device) return
                // The receiver handles a single answer, so it unregisters itself first;
                // runCatching absorbs the exception unregisterReceiver throws if it is already
                // gone.
                runCatching { app.unregisterReceiver(this) }
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                AppLog.info("USB permission for ${device.productName ?: device.deviceName}: " +
                    if (granted) "allowed" else "denied")
                done(granted)
            }
        }
        // Registered on the application context; the permission result comes
        // back through an explicit broadcast to this package.
        ContextCompat.registerReceiver(app, receiver,
            IntentFilter(ACTION_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED)
        // From Android 12 the PendingIntent must be mutable so the system can add
        // EXTRA_PERMISSION_GRANTED; an immutable one would arrive without it and read as denied.
        val piFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE
            else 0
        manager.requestPermission(
            device,
            PendingIntent.getBroadcast(
                app, device.deviceId, Intent(ACTION_PERMISSION).setPackage(app.packageName),
                piFlags),
        )
    }

    /** Ask for permission on every attached USB printer we've already saved. */
    fun requestMissing(context: Context) {
        val manager = manager(context)
        PrinterStore.all(context)
            .filter { it.connection == Connection.USB }
            .forEach { printer ->
                val device = deviceFor(context, printer) ?: return@forEach
                if (!manager.hasPermission(device)) {
                    requestPermission(context, device) {}
                }
            }
    }

    private fun serialOf(device: UsbDevice): String? =
        try {
            // Reading the serial without permission throws SecurityException; blank serials become
            // null.
            device.serialNumber?.trim()?.ifEmpty { null }
        } catch (e: SecurityException) {
            null
        }

    private fun manager(context: Context) =
        context.getSystemService(Context.USB_SERVICE) as UsbManager

    class NoPermission(name: String) : IOException(
        "Android hasn't allowed the app to use USB printer $name yet" +
            " — open SytaLio Cloud Print on this device and tap Allow")

    private const val ACTION_PERMISSION = "ai.sytalio.print.USB_PERMISSION"
    private const val CHUNK = 16 * 1024
    private const val TRANSFER_TIMEOUT_MS = 10_000
}
