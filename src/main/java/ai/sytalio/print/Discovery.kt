package ai.sytalio.print

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Finds the printers this device can print to.
 *
 * Printers attached to this device (built-in receipt printer, USB receipt
 * printer, a paired Bluetooth printer) are listed by asking the OS.
 *
 * Network printers are found through mDNS advertisements
 * (`_pdl-datastream._tcp`) and a sweep of the local subnets for an open port
 * 9100. Each candidate then gets an ESC/POS status handshake; a status reply
 * marks it [FoundPrinter.confirmed].
 */
class Discovery(private val context: Context) {

    // ---------------------------------------------------------------- local

    /** Receipt-printer hardware attached to this device, no network involved. */
    fun findLocal(): List<FoundPrinter> {
        val builtin = BuiltinPrinters.find(context)
        // A USB or Bluetooth failure is logged and counts as no printers, so the other sources are
        // still listed. A failure in BuiltinPrinters.find is not caught and propagates.
        val usb = runCatching { UsbPrinters.find(context) }
            .onFailure { AppLog.error("USB printer check failed", it) }.getOrElse { emptyList() }
        // The set is empty unless BuiltinPrinters.isSunmi holds.
        val builtinIds = if (BuiltinPrinters.isSunmi(context)) setOf("InnerPrinter") else emptySet()
        val bluetooth = runCatching { BtPrinters.find(context, builtinIds) }
            .onFailure { AppLog.error("Bluetooth printer check failed", it) }
            .getOrElse { emptyList() }

        val all = builtin + usb + bluetooth
        AppLog.info("discovery: ${all.size} attached printers: " +
            all.joinToString { "${it.connection.wire} ${it.label}" })
        return all
    }

    // --------------------------------------------------------------- network

    /**
     * Find network 9100 printers. Candidates come from mDNS advertisements
     * (`_pdl-datastream._tcp`) and from a sweep of the local subnets for an
     * open port 9100; each candidate is then identified with an ESC/POS status
     * handshake.
     *
     * [onFound] is called the moment each printer turns up, in completion
     * order, so the screen can list hits; the returned list is sorted for
     * display (confirmed first, then by address).
     */
    fun scan(onFound: (FoundPrinter) -> Unit = {}): List<FoundPrinter> {
        val started = System.currentTimeMillis()
        val advertised = Collections.synchronizedMap(mutableMapOf<String, String>())
        val listener = Thread({ listenMdns(advertised) }, "mdns")
        listener.start()

        // Printers that do not advertise over mDNS are found by trying the
        // printer port on every address of the local subnets.
        val swept = localSubnets()
            .flatMap { (own, prefix) -> sweepTargets(own, prefix) }
            .distinct()
        AppLog.info("discovery: sweeping ${swept.size} addresses on port $PORT")
        val opened = Collections.synchronizedList(mutableListOf<String>())
        val sweep = Executors.newFixedThreadPool(SWEEP_THREADS)
        for (host in swept) {
            sweep.execute {
                // With 253 silent addresses, 48 workers and a 400 ms connect timeout, the sweep
                // takes about six rounds, roughly 2.4 s.
                if (portOpen(host, PORT, SWEEP_CONNECT_MS)) opened.add(host)
            }
        }
        sweep.shutdown()
        // Waits at most 60 s. Whatever has been added to opened by then is used.
        sweep.awaitTermination(60, TimeUnit.SECONDS)

        // Waits at most MDNS_LISTEN_MS + 2 s. Services resolved after that do not become
        // candidates.
        listener.join(MDNS_LISTEN_MS + 2000)

        // Identify each candidate in parallel — a handshake waits out a reply window.
        val hosts = (opened + advertised.keys).distinct()
        val pool = Executors.newFixedThreadPool(8)
        val found = Collections.synchronizedList(mutableListOf<FoundPrinter>())
        for (host in hosts) {
            pool.execute {
                // Hosts found only by the sweep get a null name, which replaces any name the probe
                // set.
                val hit = identify(host).copy(announcedName = advertised[host])
                found.add(hit)
                onFound(hit)
            }
        }
        pool.shutdown()
        // Waits at most 60 s. The list is sorted from what has been collected by then.
        pool.awaitTermination(60, TimeUnit.SECONDS)

        val printers = found
            .sortedWith(compareBy({ !it.confirmed }, { ipSortKey(it.host) }))

        AppLog.info("discovery: ${printers.size} found (${printers.count { it.confirmed }} confirmed) in " +
            "${System.currentTimeMillis() - started}ms: " +
            printers.joinToString { "${it.host} ${it.label}${if (it.confirmed) "" else " ?"}" })
        return printers
    }

    /**
     * Find where a printer that was saved at one address has moved to.
     *
     * Runs a full [scan] and accepts only an unambiguous answer: a single
     * confirmed printer with the same serial, or otherwise a single confirmed
     * printer whose identity does not contradict the stored one.
     */
    fun relocate(printer: SavedPrinter, others: List<SavedPrinter>): FoundPrinter? {
        // Hosts already held by another saved network printer are never offered
        // back as the moved printer.
        val otherHosts = others
            .filter { it.id != printer.id && it.connection == Connection.NETWORK }
            .map { it.host }.toSet()

        // Only confirmed printers count, and never at an address owned by another saved network
        // printer.
        val found = scan().filter { it.confirmed && it.host !in otherHosts }
        // Prefer an exact serial match outright, if exactly one printer has it.
        if (printer.serial != null) {
            // If two printers share the serial, this gives null and falls through. Both are then
            // dropped below as contradictions, because both sides have a serial.
            found.singleOrNull { it.serial == printer.serial }?.let { return it }
        }
        // Otherwise accept a move only if exactly one printer remains whose
        // identity does not contradict the stored one.
        val peers = found.filterNot {
            // A contradiction: a serial on both sides (the exact match was tried
            // above), or a known model that differs from the stored one.
            (printer.serial != null && it.serial != null) ||
                (printer.model != null && it.model != null && it.model != printer.model)
        }
        // Null when no printer qualifies or when more than one does.
        return peers.singleOrNull()
    }

    /**
     * Ask one host whether it is a receipt printer, and if so who. Never
     * throws: an offline or non-printing address comes back with
     * [FoundPrinter.confirmed] false, noting whether it has an open IPP port.
     */
    fun identify(host: String, port: Int = PORT): FoundPrinter {
        val printer = probe(host, port)
        if (printer.confirmed) return printer
        // The IPP port is only checked for hosts that did not answer as receipt printers.
        return printer.copy(officePrinter = portOpen(host, IPP_PORT, SWEEP_CONNECT_MS))
    }

    private fun probe(host: String, port: Int): FoundPrinter {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 1500)
                // Set after connect, so every later read on this socket, including those in
                // askInfo, waits at most PROBE_READ_MS.
                socket.soTimeout = PROBE_READ_MS
                val out = socket.getOutputStream()
                val input = socket.getInputStream()
                out.write(EscPos.STATUS_REQUEST)
                out.flush()
                val first = readByte(input) ?: return@use FoundPrinter(host, port, false)
                if (!EscPos.isStatusReply(first)) return@use FoundPrinter(host, port, false)

                // GS I 66, 67, 68: manufacturer, model, serial number.
                FoundPrinter(
                    host,
                    port,
                    true,
                    askInfo(socket, 66),
                    askInfo(socket, 67),
                    askInfo(socket, 68),
                )
            }
        } catch (e: IOException) {
            // Unreachable, or not speaking ESC/POS.
            AppLog.warn("discovery: probe $host failed: ${e.message}")
            FoundPrinter(host, port, false)
        }
    }

    /**
     * One GS-I request on an open connection. Each reply is one NUL-terminated
     * field; what the printer does not answer just times out and is absent.
     */
    private fun askInfo(socket: Socket, n: Int): String? {
        return try {
            socket.getOutputStream().apply {
                write(EscPos.infoRequest(n))
                flush()
            }
            val buffer = java.io.ByteArrayOutputStream()
            val input = socket.getInputStream()
            // The read stops at a NUL, a timeout, end of stream, or 64 bytes, whichever comes
            // first.
            while (buffer.size() < 64) {
                val byte = readByte(input) ?: break
                buffer.write(byte)
                if (byte == 0) break
            }
            parseInfoReply(buffer.toByteArray())
        } catch (e: IOException) {
            null
        }
    }

    /** One byte of reply, or null at end of stream or when the read times out. */
    private fun readByte(input: java.io.InputStream): Int? =
        try {
            // read() returns -1 at end of stream, which becomes null.
            input.read().takeIf { it >= 0 }
        } catch (e: java.net.SocketTimeoutException) {
            null // no reply within the read timeout.
        }

    /** Connect-only check, no write. */
    private fun portOpen(host: String, port: Int, timeoutMs: Int): Boolean =
        try {
            // The socket is closed right after the connect succeeds. Nothing is sent.
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            true
        } catch (e: IOException) {
            false
        }

    /** This device's IPv4 (address, prefix length) pairs, excluding link-local ones. */
    private fun localSubnets(): List<Pair<ByteArray, Int>> =
        try {
            // Any failure here, including a null interface enumeration, yields no subnets. The
            // scan then relies on mDNS alone.
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback && !it.isVirtual }
                .flatMap { ni ->
                    ni.interfaceAddresses
                        .filter { it.address is Inet4Address }
                        .map { it.address.address to it.networkPrefixLength.toInt() }
                }
                // 169.254/16 is link-local auto-config.
                .filterNot { (addr, _) -> addr[0].toInt() and 0xFF == 169 && addr[1].toInt() and 0xFF == 254 }
        } catch (e: Exception) {
            AppLog.error("discovery: listing network interfaces failed", e)
            emptyList()
        }

    /** Collect `_pdl-datastream._tcp` advertisements for [MDNS_LISTEN_MS]. */
    @Suppress("DEPRECATION")
    private fun listenMdns(into: MutableMap<String, String>) {
        val nsd = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
        // Wi-Fi multicast is filtered unless a MulticastLock is held; hold a
        // non-reference-counted one for this short browse.
        val multicastLock = (context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.createMulticastLock("example-print-discovery")
            ?.apply { setReferenceCounted(false); acquire() }
        val pending = Collections.synchronizedList(mutableListOf<NsdServiceInfo>())
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(regType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                AppLog.warn("discovery: mDNS start failed ($errorCode)")
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
            override fun onServiceFound(serviceInfo: NsdServiceInfo) { pending.add(serviceInfo) }
        }
        try {
            nsd.discoverServices("_pdl-datastream._tcp", NsdManager.PROTOCOL_DNS_SD, listener)
            Thread.sleep(MDNS_LISTEN_MS)
        } catch (e: Exception) {
            AppLog.warn("discovery: mDNS unavailable: ${e.message}")
        } finally {
            // Discovery is stopped even when the sleep is interrupted or the start threw.
            try { nsd.stopServiceDiscovery(listener) } catch (_: Exception) {}
        }
        // Resolve one service at a time, waiting up to 2s for each.
        for (serviceInfo in pending.toList()) {
            val done = CountDownLatch(1)
            try {
                nsd.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) { done.countDown() }
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        val host = resolved.host
                        // A resolved host without a text address is stored under "" and removed
                        // below.
                        if (host is Inet4Address) into[host.hostAddress ?: ""] = resolved.serviceName
                        done.countDown()
                    }
                })
                done.await(2, TimeUnit.SECONDS)
            } catch (_: Exception) { }
        }
        into.remove("") // a host with no usable address is no candidate
        multicastLock?.release()
    }

    private fun ipSortKey(host: String): Long =
        host.split('.').fold(0L) { acc, octet -> acc * 256 + (octet.toLongOrNull() ?: 0L) }

    companion object {
        /** Raw ESC/POS printer port. */
        const val PORT = 9100

        private const val IPP_PORT = 631

        private const val PROBE_READ_MS = 800
        // A silent address costs the TCP connect timeout; the sweep is spread
        // across this many workers.
        private const val SWEEP_THREADS = 48
        private const val SWEEP_CONNECT_MS = 400

        private const val MDNS_LISTEN_MS = 3000L

        /** Networks wider than this are swept as this prefix around the device. */
        private const val MIN_PREFIX = 24

        /**
         * The addresses to try on an IPv4 subnet, as dotted-quad strings.
         *
         * The prefix is clamped to /24../30, so any network wider than a /24
         * is swept as the /24 around this device. The device's own address is
         * excluded.
         */
        fun sweepTargets(own: ByteArray, prefix: Int): List<String> {
            val bits = prefix.coerceIn(MIN_PREFIX, 30)
            // Bytes are signed, so each one is masked with 0xFF before it is packed. Without the
            // mask, 192 would fold in as -64.
            val ownInt = own.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
            // The shift is done on a Long and cut back to 32 bits, so at /24 the mask is
            // 0xFFFFFF00 rather than a value with bits set above bit 31.
            val mask = (0xFFFFFFFFL shl (32 - bits)) and 0xFFFFFFFFL
            val network = ownInt and mask
            val inv = mask.inv() and 0xFFFFFFFFL
            // Real hosts only: the network and broadcast addresses are excluded.
            return ((network + 1) until (network or inv))
                .filter { it != ownInt }
                .map { "${(it shr 24) and 0xFF}.${(it shr 16) and 0xFF}.${(it shr 8) and 0xFF}.${it and 0xFF}" }
        }

        /**
         * Parse a GS I info reply: a '_' header, the field payload, then a NUL.
         * Anything not printable ASCII is rejected.
         */
        fun parseInfoReply(bytes: ByteArray): String? {
            // Example: bytes '_', 'A', 'B', 'C', 0 parse to "ABC". 0x5F is the '_' header. With no
            // NUL, the payload runs to the end of the buffer, and the header guarantees that end
            // is at least 1.
            if (bytes.size < 2 || bytes[0].toInt() != 0x5F) return null
            val end = bytes.indexOf(0.toByte()).let { if (it < 0) bytes.size else it }
            val payload = String(bytes, 1, end - 1, Charsets.US_ASCII).trim()
            if (payload.isEmpty() || payload.any { it < ' ' || it >= 0x7f.toChar() }) return null
            return payload
        }
    }
}
