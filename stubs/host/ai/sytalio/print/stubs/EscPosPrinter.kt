/*
 * Stand-in for a network ESC/POS receipt printer (port 9100), which this machine doesn't have.
 * It answers DLE EOT 1 with a status byte and GS I 66/67/68 with the maker, model and serial it
 * is given, and keeps the bytes of each print: everything sent on a connection from the first
 * byte that isn't one of those requests until the connection closes.
 */
package ai.sytalio.print.stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class EscPosPrinter(
    host: String,
    private val maker: String?,
    private val model: String?,
    private val serial: String?,
    port: Int = 9100,
) : Closeable {
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(host, port))
    }

    /** The bytes of each print, in arrival order. */
    val prints = CopyOnWriteArrayList<ByteArray>()

    init {
        thread(isDaemon = true, name = "escpos-printer") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { serve(socket) } }
            }
        }
    }

    private fun serve(socket: Socket) = socket.use {
        val input = socket.getInputStream()
        val out = socket.getOutputStream()
        val print = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) break
            if (print.size() > 0 || (b != 0x10 && b != 0x1d)) {
                print.write(b)
                continue
            }
            val request = byteArrayOf(b.toByte(), input.read().toByte(), input.read().toByte())
            val reply = when {
                request.contentEquals(byteArrayOf(0x10, 0x04, 0x01)) -> byteArrayOf(0x12)
                request[0].toInt() == 0x1d && request[1].toInt() == 0x49 -> when (request[2].toInt()) {
                    66 -> maker
                    67 -> model
                    68 -> serial
                    else -> null
                }?.let { "_$it\u0000".toByteArray(Charsets.US_ASCII) }
                else -> null.also { print.write(request) }
            }
            reply?.let { out.write(it); out.flush() }
        }
        if (print.size() > 0) prints.add(print.toByteArray())
    }

    override fun close() = server.close()
}
