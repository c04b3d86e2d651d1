package ai.sytalio.print

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import com.imin.printer.INeoPrinterCallback
import com.imin.printer.InitPrinterCallback
import com.imin.printer.PrinterHelper
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Sunmi and iMin printers built into the device itself, reached through the
 * vendor print services. The rendered bytes are handed straight through.
 *
 * Calls block until the service answers, so they must not run on the main thread.
 */
object BuiltinPrinters {

    private const val SUNMI_SERVICE = "woyou.aidlservice.jiuiv5"
    private const val IMIN_SERVICE = "com.imin.printerservice"

    /** The kinds a link can ask [send] to reach. */
    const val SUNMI = "sunmi"
    const val IMIN = "imin"

    /** Display brand for a built-in kind, or null for an unknown one. */
    fun brand(kind: String?): String? = when (kind) {
        SUNMI -> "Sunmi"
        IMIN -> "iMin"
        else -> null
    }

    /** Built-in printers present on this device, at most one of each vendor. */
    fun find(context: Context): List<FoundPrinter> {
        val found = mutableListOf<FoundPrinter>()
        try {
            // Both vendors share one try, so a throw from the Sunmi check skips the iMin check and
            // returns what was found so far.
            if (installed(context, SUNMI_SERVICE)) Sunmi.find(context)?.let(found::add)
            if (installed(context, IMIN_SERVICE)) Imin.find(context)?.let(found::add)
        } catch (e: Exception) {
            // A vendor service that answers oddly must not block anyone installing a network printer.
            AppLog.error("built-in printer check failed", e)
        }
        return found
    }

    /**
     * This only checks that the service package is installed, not that a print head answers.
     */
    fun isSunmi(context: Context): Boolean = installed(context, SUNMI_SERVICE)

    /** Send one rendered ticket to a built-in head, blocking until it finishes. */
    fun send(context: Context, kind: String?, bytes: ByteArray) {
        when (kind) {
            SUNMI -> Sunmi.send(context, bytes)
            IMIN -> Imin.send(context, bytes)
            // An unknown kind is reported, never guessed at.
            else -> throw IOException("Unknown built-in printer \"$kind\"")
        }
    }

    private fun installed(context: Context, pkg: String): Boolean =
        try {
            context.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    /** Bytes per binder call, kept well under the binder transaction limit. */
    private const val CHUNK = 32 * 1024

    /**
     * Slices are at most CHUNK bytes and the last one is shorter, e.g. 70000 bytes gives 32768,
     * 32768 and 4464. An empty array gives no slices.
     */
    private fun chunks(bytes: ByteArray): List<ByteArray> =
        (bytes.indices step CHUNK).map { bytes.copyOfRange(it, minOf(it + CHUNK, bytes.size)) }

    /** How long to wait for a print service to bind. */
    private const val BIND_WAIT_S = 5L

    private fun checkNotMainThread() {
        // A thread with no looper gets null here, which never equals the main looper, so it
        // passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw IllegalStateException("built-in printer calls block; not on the main thread")
        }
    }

    private fun paperFrom(raw: String?): Int? = when {
        raw == null -> null
        // "58" is tested first, so a string containing both numbers yields 58.
        raw.contains("58") -> 58
        raw.contains("80") -> 80
        else -> null
    }

    // -------------------------------------------------------------------
    // Sunmi
    // -------------------------------------------------------------------

    private object Sunmi {

        // The service can go away at any time. A binding that is never forgotten
        // keeps a dead connection forever, so the callbacks drop every reference
        // and a later call starts over.
        private var bound = false
        @Volatile private var service: SunmiPrinterService? = null
        @Volatile private var connected = CountDownLatch(1)

        private val callback = object : InnerPrinterCallback() {
            override fun onConnected(s: SunmiPrinterService) {
                service = s
                connected.countDown()
            }

            override fun onDisconnected() {
                service = null
                // A fresh latch makes the next connect wait for a new onConnected instead of
                // passing straight through the one already counted down.
                connected = CountDownLatch(1)
                // This takes the same lock as connect, so clearing the flag cannot interleave with
                // a rebind.
                synchronized(this@Sunmi) { bound = false }
            }
        }

        fun connect(context: Context): SunmiPrinterService {
            checkNotMainThread()
            // Reuse the service only while it is actually alive.
            service?.takeIf { it.asBinder().isBinderAlive }?.let { return it }

            synchronized(this) {
                if (!bound) {
                    // The application context keeps the binding from being tied to the caller's
                    // lifetime.
                    bound = InnerPrinterManager.getInstance().bindService(context.applicationContext, callback)
                    if (!bound) throw IOException("Sunmi print service unavailable")
                }
            }
            // The wait result is ignored on purpose; whether service was set decides success or
            // failure.
            connected.await(BIND_WAIT_S, TimeUnit.SECONDS)
            return service ?: throw IOException("Sunmi print service did not answer")
        }

        fun find(context: Context): FoundPrinter? {
            val s = connect(context)
            // No printer means the binding succeeded but there is nothing to print to.
            if (!InnerPrinterManager.getInstance().hasPrinter(s)) return null
            // 505 means this device has no printer.
            if (s.updatePrinterState() == 505) return null
            // Any other value, or a throwing call, leaves the paper width unknown.
            val paper = when (runCatching { s.printerPaper }.getOrNull()) {
                1 -> 58
                2 -> 80
                else -> null
            }
            return FoundPrinter(
                host = "",
                port = 0,
                maker = "Sunmi",
                model = runCatching { s.printerModal }.getOrNull()?.trim()?.ifEmpty { null } ?: Build.MODEL,
                serial = runCatching { s.printerSerialNo }.getOrNull()?.trim()?.ifEmpty { null },
                confirmed = true,
                connection = Connection.BUILTIN,
                builtin = SUNMI,
                paperMm = paper,
            )
        }

        fun send(context: Context, bytes: ByteArray) {
            val s = connect(context)
            // Refuse the job up front on a state that cannot print.
            when (s.updatePrinterState()) {
                4 -> throw IOException("Built-in printer is out of paper")
                5 -> throw IOException("Built-in printer is overheated")
                6 -> throw IOException("Built-in printer cover is open")
                505 -> throw IOException("This Sunmi has no printer")
            }
            val done = CountDownLatch(1)
            var failure: String? = null
            // Buffered so a ticket never prints a half-mode burst; flushed with a
            // callback so a job throwing afterwards cannot still be pending.
            s.enterPrinterBuffer(true)
            for (c in chunks(bytes)) s.sendRAWData(c, null)
            // Both outcomes count down.
            s.exitPrinterBufferWithCallback(true, object : InnerResultCallback() {
                override fun onRunResult(isSuccess: Boolean) {}
                override fun onPrintResult(code: Int, msg: String?) {
                    if (code != 0) failure = msg ?: "error $code"
                    done.countDown()
                }
                override fun onRaiseException(code: Int, msg: String?) {
                    failure = msg ?: "error $code"
                    done.countDown()
                }
                override fun onReturnString(result: String?) {}
            })
            // Sunmi waits up to 60 s for the flush result and throws on timeout. iMin instead
            // waits 30 s and does not throw.
            if (!done.await(60, TimeUnit.SECONDS)) {
                throw IOException("Built-in printer did not finish within 60 s")
            }
            failure?.let { throw IOException("Built-in printer: $it") }
        }
    }

    // -------------------------------------------------------------------
    // iMin
    // -------------------------------------------------------------------

    private object Imin {

        // Set once the service is bound and the printer initialised; cleared
        // when the service disconnects.
        @Volatile private var ready = false
        private val helper get() = PrinterHelper.getInstance()

        fun connect(context: Context): PrinterHelper {
            checkNotMainThread()
            // Reuse the helper while it is initialised and the service is still there.
            if (ready && PrinterHelper.getNeoPrinterService() != null) return helper

            val connected = CountDownLatch(1)
            val started = helper.initPrinterService(
                context.applicationContext,
                object : InitPrinterCallback {
                    override fun onConnected() {
                        connected.countDown()
                    }

                    override fun onDisconnected() {
                        ready = false
                    }
                },
            )
            if (!started) throw IOException("iMin print service unavailable")
            // A timed-out wait is tolerated when the service reference is already set, since
            // onConnected may have fired before the latch existed or been missed.
            if (!connected.await(BIND_WAIT_S, TimeUnit.SECONDS) && PrinterHelper.getNeoPrinterService() == null) {
                throw IOException("iMin print service did not answer")
            }
            // The printer is initialised on every fresh bind, before ready is set, so a reused
            // helper is always initialised.
            helper.initPrinter(context.packageName, null)
            ready = true
            return helper
        }

        private fun problem(status: Int): String? = when (status) {
            -1, 1 -> "Built-in printer is not connected or switched off"
            3 -> "Built-in printer cover is open"
            7 -> "Built-in printer is out of paper"
            else -> null
        }

        fun find(context: Context): FoundPrinter? {
            val h = connect(context)
            // The same status is read again in send, through problem().
            val status = h.printerStatus
            // Only -1 and 1 mean there is no head; any other status still presents the printer.
            if (status == -1 || status == 1) return null
            val paper = runCatching {
                // A missing list, an index outside it, or a throwing call all come out as null
                // paper width.
                h.printerPaperTypeList?.getOrNull(h.printerPaperType)
            }.getOrNull()
            return FoundPrinter(
                host = "",
                port = 0,
                maker = "iMin",
                model = Build.MODEL,
                serial = null,
                confirmed = true,
                connection = Connection.BUILTIN,
                builtin = IMIN,
                paperMm = paperFrom(paper),
            )
        }

        fun send(context: Context, bytes: ByteArray) {
            val h = connect(context)
            problem(h.printerStatus)?.let { throw IOException(it) }

            val done = CountDownLatch(1)
            var failure: String? = null
            // Any of these three callbacks releases the wait, so the first to arrive decides the
            // outcome.
            val last = object : INeoPrinterCallback() {
                override fun onRunResult(isSuccess: Boolean) {
                    if (!isSuccess) failure = "the print run failed"
                    done.countDown()
                }

                override fun onRaiseException(code: Int, msg: String?) {
                    failure = msg ?: "error $code"
                    done.countDown()
                }

                override fun onPrintResult(code: Int, msg: String?) {
                    if (code != 0) failure = msg ?: "error $code"
                    done.countDown()
                }

                override fun onReturnString(result: String?) {}
            }
            val parts = chunks(bytes)
            // Only the last chunk carries the callback.
            parts.forEachIndexed { i, c ->
                h.sendRAWData(c, if (i == parts.lastIndex) last else null)
            }
            // A callback that never comes must not hang the caller.
            if (!done.await(30, TimeUnit.SECONDS)) {
                // A missing result is logged and treated as printed, not thrown.
                AppLog.warn("iMin print service sent no result; assuming printed")
            }
            failure?.let { throw IOException("Built-in printer: $it") }
            // Status is read again after the job, so a paper-out or open-cover raised during
            // printing still fails the call even when the callback reported success.
            problem(h.printerStatus)?.let { throw IOException(it) }
        }
    }
}
