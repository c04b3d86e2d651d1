package ai.sytalio.print

import android.Manifest
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID

/** Paired Bluetooth printers: listing them and printing over an RFCOMM serial-port socket. */
object BtPrinters {
    /** The serial port profile that Bluetooth receipt printers speak. */
    private val SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** The runtime permission Bluetooth needs, or null where none is asked for (before Android 12). */
    val permission: String?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT else null

    fun hasPermission(context: Context): Boolean =
        permission?.let { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED } ?: true

    /** Bonded devices of the imaging class, less those named in [builtinIds] (a built-in head). */
    fun find(context: Context, builtinIds: Set<String>): List<FoundPrinter> {
        val adapter = adapter(context) ?: return emptyList()
        return adapter.bondedDevices.orEmpty()
            .filter { it.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING }
            .filter { it.name !in builtinIds }
            .map {
                FoundPrinter(
                    confirmed = true,
                    announcedName = it.name,
                    connection = Connection.BLUETOOTH,
                    address = it.address,
                )
            }
    }

    fun send(context: Context, address: String, bytes: ByteArray) {
        val adapter = adapter(context) ?: throw IOException("This device has no Bluetooth")
        adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP).use { socket ->
            socket.connect()
            socket.outputStream.apply {
                write(bytes)
                flush()
            }
        }
    }

    private fun adapter(context: Context) =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
}
