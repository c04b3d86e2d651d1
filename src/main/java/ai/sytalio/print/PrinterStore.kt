package ai.sytalio.print

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

// Registro di stampanti salvate (SavedPrinter). Singola fonte di verita' stampanti.
// Identita': SavedPrinter.id, stabile. Nessun dedup per nome.
object PrinterStore {
    private const val PREFS = "sytalio_print"
    private const val KEY = "printers"

    // Contatore di revisione della lista. Incrementato SOLO qui, dall'unico write point.
    @Volatile
    var revision = 0
        private set

    @Synchronized
    fun all(context: Context): List<SavedPrinter> {
        // A missing key means no printers saved yet.
        val raw = prefs(context).getString(KEY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { SavedPrinter.fromJson(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            AppLog.error("saved printers unreadable", e)
            emptyList()
        }
    }

    // null se non trovata.
    fun byName(context: Context, name: String): SavedPrinter? =
        all(context).firstOrNull { it.name == name }

    @Synchronized
    fun save(context: Context, printer: SavedPrinter) {
        // Un save esplicito rende di nuovo utilizzabile il dispositivo: lo toglie dai rimossi.
        setRemoved(context, removed(context) - printer.deviceKey)
        val list = all(context).toMutableList()
        val i = list.indexOfFirst { it.id == printer.id }
        if (i >= 0) list[i] = printer else list.add(printer)
        write(context, list)
    }

    @Synchronized
    fun remove(context: Context, id: String) {
        val list = all(context)
        // La remove utente blacklista il dispositivo: l'auto-save del re-scan non lo riprende.
        list.firstOrNull { it.id == id }?.let { setRemoved(context, removed(context) + it.deviceKey) }
        write(context, list.filter { it.id != id })
    }

    // ── Blacklist dispositivi rimossi ("l'ho rimossa io, non ripresentarla al re-scan") ───────
    // deviceKey dei dispositivi (vedi SavedPrinter.deviceKey). Persistita in SharedPreferences.
    // Non tocca revision: non fa parte della lista stampanti.
    fun removed(context: Context): Set<String> {
        // An unreadable blacklist reads as empty, without logging.
        val raw = prefs(context).getString(KEY_REMOVED, null) ?: return emptySet()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        }.getOrNull() ?: emptySet()
    }

    private fun setRemoved(context: Context, keys: Set<String>) {
        // commit sincrono, come write().
        prefs(context).edit().putString(KEY_REMOVED, JSONArray(keys.toList()).toString()).commit()
    }

    private const val KEY_REMOVED = "removedPrinters"

    // Salvataggio automatico dopo un re-scan: si salvano solo le stampanti confermate
    // e non da ufficio, gia' assenti dalla lista e non rimosse dall'utente.
    // Le stampanti di rete spostate (stesso serial) vengono ricollegate al nuovo host.
    @Synchronized
    fun addFound(context: Context, found: List<FoundPrinter>): List<SavedPrinter> {
        val list = all(context).toMutableList()
        val removed = removed(context) // intoccabili: l'utente le ha rimosse di proposito
        val added = mutableListOf<SavedPrinter>()
        val networkHosts = found.filter { it.connection == Connection.NETWORK }.map { it.host }.toSet()
        val candidates = found.filter { it.confirmed && !it.officePrinter }
        var mutated = false
        candidates.forEach { f ->
            // Gia' presente OPPURE gia' rigettata dall'utente: non tornare a bussare al re-scan.
            if (list.any { f.matches(it) }) return@forEach
            // Removed keys come from SavedPrinter.deviceKey, so a found device is compared through
            // its draft's deviceKey.
            if (f.draft().deviceKey in removed) return@forEach
                // ── Re-link per serial: host cambiato, stessa stampante ──
                // Solo se esattamente un device trovato ha quel serial.
                if (f.connection == Connection.NETWORK && f.serial != null &&
                    found.count { it.serial == f.serial } == 1) {
                    // Il candidato deve essere orfano: il suo host non e' fra quelli
                    // trovati in rete in questa scansione.
                    val orphanIdx = list.indexOfFirst {
                        // The saved entry's host must not have answered this scan. Otherwise a
                        // printer still present at its old host would be moved onto a different
                        // device.
                        it.connection == Connection.NETWORK && it.serial == f.serial &&
                            it.host !in networkHosts
                    }
                    if (orphanIdx >= 0) {
                        AppLog.info("printer \"${list[orphanIdx].name}\" moved ${list[orphanIdx].host} -> ${f.host}")
                        // Patch SOLO indirizzo: nome e impostazioni dell'utente intatti.
                        list[orphanIdx] = list[orphanIdx].copy(host = f.host, port = f.port)
                        mutated = true
                        return@forEach
                    }
                }
            // Names are checked against the list including printers added earlier in this loop, so
            // two new printers never get the same name.
            val saved = f.draft(autoName(f, list.map { it.name }))
            list.add(saved)
            added.add(saved)
        }
        // Nothing is written when nothing changed, so revision stays the same.
        if (added.isNotEmpty() || mutated) write(context, list)
        // Una riga per stampante effettivamente salvata. Gli spostamenti non entrano in `added`.
        added.forEach { AppLog.info("printer added automatically: \"${it.name}\" ${it.connection.wire} ${it.where}") }
        return added
    }

    // Auto-naming dalla connessione: "<label> (<where>)", "USB <label>", "<label>",
    // "Built-in <marca>", al massimo 60 caratteri. Collisione -> suffisso numerico da 2 a 99.
    fun autoName(f: FoundPrinter, taken: List<String>): String {
        val base = when (f.connection) {
            Connection.NETWORK -> "${f.label} (${f.draft().where})"
            Connection.USB -> "USB ${f.label}"
            Connection.BLUETOOTH -> f.label
            Connection.BUILTIN -> "Built-in ${BuiltinPrinters.brand(f.builtin).orEmpty()}".trim()
        }.take(60)
        var name = base
        if (taken.any { it.equals(name, ignoreCase = true) }) {
            // Example: with "USB X" and "usb x 2" taken, the result is "USB X 3". If suffixes 2
            // through 99 are all taken, first throws NoSuchElementException.
            name = (2..99).map { "$base $it" }.first { c -> taken.none { it.equals(c, ignoreCase = true) } }
        }
        return name
    }

    // Report delle stampanti salvate: la prima della lista e' la predefinita.
    fun reportJson(context: Context): JSONArray {
        val arr = JSONArray()
        // The order of all() decides the default. An empty store gives an empty array with no
        // default.
        all(context).forEachIndexed { index, p ->
            arr.put(p.toReport(index == 0))
        }
        return arr
    }

    /**
     * An unreadable list reads as empty, so the next write replaces it with only the printers
     * passed here.
     */
    private fun write(context: Context, list: List<SavedPrinter>) {
        // commit sincrono: la scrittura e' su disco al ritorno.
        prefs(context).edit().putString(KEY, JSONArray().apply { list.forEach { put(it.toJson()) } }.toString()).commit()
        // revision++ SEGUE la scrittura.
        revision++
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
