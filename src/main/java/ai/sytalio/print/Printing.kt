package ai.sytalio.print

import android.content.Context
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

object Printing {
    // ── Ticket: PDF -> immagini -> payload ESC/POS ───
    // Ogni pagina viene rasterizzata alla larghezza della stampante e inviata come immagine,
    // ripetuta per il numero di copie (da 1 a 10).
    fun pdfTicket(context: Context, pdf: ByteArray, printer: SavedPrinter, copies: Int): ByteArray {
        val pages = Render.pdfToImages(context, pdf, printer.dots)
        val out = ByteArrayOutputStream()
        // Copies are clamped: 0 or a negative value becomes 1, and 15 becomes 10. Each copy
        // repeats all pages in order, so 2 pages times 2 copies prints p1 p2 p1 p2.
        repeat(copies.coerceIn(1, 10)) { pages.forEach { out.write(EscPos.imageTicket(it)) } }
        return out.toByteArray()
    }

    // ESC/POS grezzo, ripetuto per il numero di copie (da 1 a 10).
    fun rawTicket(esc: ByteArray, copies: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // Nessun ESC @/init aggiuntivo: raw = bytes esattamente come ricevuti.
        repeat(copies.coerceIn(1, 10)) { out.write(esc) }
        return out.toByteArray()
    }

    // Stampa di prova.
    fun testTicket(printer: SavedPrinter, name: String): ByteArray =
        EscPos.imageTicket(Render.testPage(printer.dots, printer.where, name))

    // ── Invio verso la stampante salvata ─────────────────────────────
    // Rete: se la stampante salvata non risponde (NetPrinter.Unreachable) si cerca in rete,
    // si aggiorna host:port (auto-save) e si riprova.
    // Cooldown per id: niente scan ripetuti su job multipli contro una stampante spenta.
    private val locks = ConcurrentHashMap<String, Any>()

    fun send(context: Context, printer: SavedPrinter, bytes: ByteArray) {
        if (printer.connection != Connection.NETWORK) {
            sendDirect(context, printer, bytes)
            return
        }
        // catch SOLO l'irraggiungibilita' — NON un generico IOException.
        try { sendDirect(context, printer, bytes) } catch (unreachableEx: NetPrinter.Unreachable) {
            // Other IOExceptions propagate without any relocation.
            val moved = relocate(context, printer) ?: throw unreachableEx
            // The retry is not caught, so a second failure reaches the caller.
            sendDirect(context, moved, bytes)
        }
    }

    // Invio verso l'hardware, serializzato PER STAMPANTE (lock per deviceKey).
    fun sendDirect(context: Context, printer: SavedPrinter, bytes: ByteArray) {
        // Each deviceKey maps to one lock object, so jobs for one printer never interleave bytes.
        // Jobs for different printers run in parallel.
        synchronized(locks.getOrPut(printer.deviceKey) { Any() }) {
            when (printer.connection) {
                Connection.NETWORK -> NetPrinter.send(printer.host, printer.port, bytes)
                Connection.USB -> UsbPrinters.send(context, printer, bytes)
                Connection.BLUETOOTH -> BtPrinters.send(context, printer.address
                    ?: error("Bluetooth printer without address"), bytes)
                Connection.BUILTIN -> BuiltinPrinters.send(context, printer.builtin, bytes)
            }
        }
    }

    // Ricerca in rete della stampante spostata. null se non trovata (o in cooldown):
    // chi chiama propaga l'Unreachable originale.
    private const val RELOCATE_COOLDOWN_MS = 60_000L
    private val lastRelocate = mutableMapOf<String, Long>()

    private fun relocate(context: Context, printer: SavedPrinter): SavedPrinter? {
        // Cooldown PRIMA del log: niente "searching" su ogni job contro una stampante persa.
        val now = System.currentTimeMillis()
        synchronized(lastRelocate) {
            // Checked and stamped under one lock, so only one of several concurrent failures
            // searches. The stamp is set before the search, so a failed search also starts the
            // cooldown. Example: a failure 30 s later returns null; one 61 s later searches again.
            if (now - (lastRelocate[printer.id] ?: 0L) < RELOCATE_COOLDOWN_MS) return null
            lastRelocate[printer.id] = now
        }
        AppLog.warn("printer \"${printer.name}\" not answering at ${printer.host}; searching the network")
        val hit = Discovery(context)
            .relocate(printer, PrinterStore.all(context))
            ?: run {
                AppLog.warn("printer \"${printer.name}\" not found on the network")
                return null
            }
        // Patch SOLO indirizzo: nome e impostazioni intatti.
        val fixed = printer.copy(host = hit.host, port = hit.port)
        // Persists the new host so later jobs go straight to it.
        PrinterStore.save(context, fixed)
        AppLog.info("printer \"${printer.name}\" moved ${printer.host} -> ${hit.host}")
        return fixed
    }
}
