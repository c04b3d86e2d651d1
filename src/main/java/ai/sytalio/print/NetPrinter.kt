package ai.sytalio.print

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/** Network receipt printers: raw bytes over TCP to the printer's port (9100). */
object NetPrinter {
    private const val CONNECT_MS = 5_000
    private const val WRITE_MS = 30_000

    /** The printer could not be reached at all, so it may have moved to another address. */
    class Unreachable(message: String, cause: Throwable) : IOException(message, cause)

    /** Throws [Unreachable] when no connection is made; any later failure is a plain IOException. */
    fun send(host: String, port: Int, bytes: ByteArray) {
        Socket().use { socket ->
            try {
                socket.connect(InetSocketAddress(host, port), CONNECT_MS)
            } catch (e: IOException) {
                throw Unreachable("Printer at $host:$port is not reachable (${e.message})", e)
            }
            socket.soTimeout = WRITE_MS
            socket.getOutputStream().apply {
                write(bytes)
                flush()
            }
        }
    }
}
