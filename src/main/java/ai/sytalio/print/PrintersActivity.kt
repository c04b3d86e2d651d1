package ai.sytalio.print

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * The Printers screen (its title comes from the manifest label): the saved printers with rename,
 * test and remove, a search for printers to add, and adding a network printer by its IP address.
 * R.java names no layout for it, so the views are built in code.
 */
class PrintersActivity : AppCompatActivity() {

    private lateinit var saved: LinearLayout
    private lateinit var findButton: Button
    private lateinit var foundSection: LinearLayout
    private lateinit var foundStatus: TextView
    private lateinit var found: LinearLayout

    /** Hits of the last search, in the order they are listed. */
    private val hits = mutableListOf<FoundPrinter>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.init(this)
        saved = vertical()
        found = vertical()
        foundStatus = TextView(this)
        findButton = button(R.string.btn_find) { find() }
        // Hidden until the first search.
        foundSection = vertical(header(R.string.found_header), foundStatus, found)
            .apply { visibility = View.GONE }
        val root = vertical(
            header(R.string.saved_header), saved,
            findButton, button(R.string.btn_add_ip) { edit(SavedPrinter(name = "")) },
            foundSection,
            button(R.string.btn_close) { finish() },
        ).apply { setPadding(32, 16, 32, 16) }
        setContentView(ScrollView(this).apply { addView(root) })
    }

    override fun onResume() {
        super.onResume()
        // The print service may have added printers while this screen was away.
        render()
    }

    /** Lists the saved printers, and the last search's hits marked against them. */
    private fun render() {
        val printers = PrinterStore.all(this)
        saved.removeAllViews()
        if (printers.isEmpty()) saved.addView(text(getString(R.string.none_saved)))
        printers.forEach { p ->
            saved.addView(text(p.name).apply { setTypeface(null, Typeface.BOLD) })
            saved.addView(text(p.where + " · " + getString(connectionName(p.connection))))
            saved.addView(LinearLayout(this).apply {
                addView(button(R.string.btn_rename) { rename(p) })
                addView(button(R.string.btn_test) { test(p) })
                addView(button(R.string.btn_remove) { remove(p) })
            })
        }
        found.removeAllViews()
        hits.forEach { hit ->
            found.addView(text(hit.label).apply { setTypeface(null, Typeface.BOLD) })
            // An office printer is also unconfirmed; the office note says more, so it wins.
            val notes = listOfNotNull(
                hit.draft().where,
                when {
                    hit.officePrinter -> getString(R.string.office_printer)
                    !hit.confirmed -> getString(R.string.unconfirmed)
                    else -> null
                },
                getString(R.string.usb_allow_hint).takeIf { hit.needsPermission },
            )
            found.addView(text(notes.joinToString("\n")))
            found.addView(
                if (printers.any { hit.matches(it) }) text(getString(R.string.already_added))
                else button(R.string.btn_add) { add(hit) }
            )
        }
    }

    private fun connectionName(c: Connection) = when (c) {
        Connection.NETWORK -> R.string.conn_network
        Connection.USB -> R.string.conn_usb
        Connection.BLUETOOTH -> R.string.conn_bluetooth
        Connection.BUILTIN -> R.string.conn_builtin
    }

    /**
     * Lists the attached printers, then each network printer as it answers, then the count and a
     * Bluetooth hint where one applies.
     */
    private fun find() {
        findButton.isEnabled = false
        foundSection.visibility = View.VISIBLE
        foundStatus.text = getString(R.string.searching)
        hits.clear()
        render()
        val discovery = Discovery(this)
        Thread {
            val local = discovery.findLocal()
            runOnUiThread { hits.addAll(local); render() }
            val network = discovery.scan { hit -> runOnUiThread { hits.add(hit); render() } }
            runOnUiThread {
                // The hits come again in the scan's display order.
                hits.clear()
                hits.addAll(local + network)
                val bluetooth = when {
                    !BtPrinters.hasPermission(this) -> getString(R.string.bt_permission_hint)
                    local.none { it.connection == Connection.BLUETOOTH } -> getString(R.string.bt_pair_hint)
                    else -> null
                }
                val count = if (hits.isEmpty()) getString(R.string.found_none)
                    else getString(R.string.found_count, hits.size)
                foundStatus.text = listOfNotNull(count, bluetooth).joinToString("\n")
                findButton.isEnabled = true
                render()
            }
        }.start()
    }

    /** Opens the editor for a found printer, first asking for USB access where it is missing. */
    private fun add(hit: FoundPrinter) {
        val draft = hit.draft(PrinterStore.autoName(hit, PrinterStore.all(this).map { it.name }))
        if (!hit.needsPermission) return edit(draft)
        val device = UsbPrinters.deviceFor(this, draft) ?: return toast(getString(R.string.usb_unplugged))
        UsbPrinters.requestPermission(this, device) { granted ->
            if (granted) edit(draft) else toast(getString(R.string.usb_denied))
        }
    }

    /**
     * The printer editor, filled from [draft]. Address and port apply to a network printer only;
     * saving one first asks the host who it is, for its maker, model and serial.
     */
    private fun edit(draft: SavedPrinter) {
        val network = draft.connection == Connection.NETWORK
        val ip = field(R.string.field_ip, draft.host)
        val port = field(R.string.field_port, draft.port.toString())
            .apply { inputType = InputType.TYPE_CLASS_NUMBER }
        val name = field(R.string.field_name, draft.name)
        // Each button's id is its paper width in mm.
        val paper = RadioGroup(this).apply {
            addView(RadioButton(context).apply { id = 80; setText(R.string.paper_80) })
            addView(RadioButton(context).apply { id = 58; setText(R.string.paper_58) })
            check(if (draft.paperMm == 58) 58 else 80)
        }
        val form = if (network) vertical(text(getString(R.string.editor_hint)), ip, port, name, paper)
            else vertical(name, paper)
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.editor_title)
            .setView(ScrollView(this).apply { addView(form.apply { setPadding(48, 16, 48, 0) }) })
            .setPositiveButton(R.string.btn_save, null)
            .setNeutralButton(R.string.btn_test_print, null)
            .setNegativeButton(R.string.btn_cancel, null)
            .show()

        // The printer the form describes, or null when its address is not IPv4. An invalid port
        // falls back to the usual 9100.
        fun printer(): SavedPrinter? {
            val host = ip.text.toString().trim()
            ip.error = if (network && !isIpv4(host)) getString(R.string.err_ip) else null
            if (ip.error != null) return null
            return draft.copy(
                name = name.text.toString().trim(),
                host = host,
                port = port.text.toString().toIntOrNull()?.takeIf { it in 1..65535 } ?: Discovery.PORT,
                paperMm = paper.checkedRadioButtonId,
            )
        }
        // Not yet saved, so sendDirect: Printing.send would save a relocated draft.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            printer()?.let { test(it, Printing::sendDirect) }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val p = printer() ?: return@setOnClickListener
            name.error = nameError(p.name, p.id)
            if (name.error != null) return@setOnClickListener
            if (!network) {
                save(p)
                dialog.dismiss()
                return@setOnClickListener
            }
            Thread {
                val who = Discovery(this).identify(p.host, p.port)
                runOnUiThread {
                    save(p.copy(maker = who.maker, model = who.model, serial = who.serial))
                    dialog.dismiss()
                }
            }.start()
        }
    }

    private fun rename(p: SavedPrinter) {
        val name = field(R.string.field_name, p.name)
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.btn_rename)
            .setView(vertical(name).apply { setPadding(48, 16, 48, 0) })
            .setPositiveButton(R.string.btn_save, null)
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
        // Set after show() so that a wrong name keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val label = name.text.toString().trim()
            name.error = nameError(label, p.id)
            if (name.error == null) {
                save(p.copy(name = label))
                dialog.dismiss()
            }
        }
    }

    /** Why [name] can't be given to the printer with [id], or null when it can. */
    private fun nameError(name: String, id: String): String? = when {
        name.isEmpty() -> getString(R.string.err_name)
        // Case is ignored, as PrinterStore.autoName does.
        PrinterStore.all(this).any { it.id != id && it.name.equals(name, true) } ->
            getString(R.string.err_name_taken)
        else -> null
    }

    private fun save(p: SavedPrinter) {
        PrinterStore.save(this, p)
        render()
    }

    /** Prints the test page on [p] off the main thread and says how it went. */
    private fun test(
        p: SavedPrinter,
        send: (Context, SavedPrinter, ByteArray) -> Unit = Printing::send,
    ) {
        Thread {
            val error = runCatching { send(this, p, Printing.testTicket(p, p.name)) }.exceptionOrNull()
            runOnUiThread {
                toast(if (error == null) getString(R.string.test_sent) else getString(R.string.test_failed, error.message))
            }
        }.start()
    }

    private fun remove(p: SavedPrinter) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.remove_confirm, p.name))
            .setPositiveButton(R.string.btn_remove) { _, _ ->
                PrinterStore.remove(this, p.id)
                render()
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    /** Four decimal numbers of 0 to 255, joined by dots. */
    private fun isIpv4(s: String) = s.split('.').let { parts ->
        parts.size == 4 && parts.all { n -> n.length in 1..3 && n.all { it in '0'..'9' } && n.toInt() <= 255 }
    }

    private fun vertical(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach { addView(it) }
    }

    private fun header(res: Int) = TextView(this).apply {
        setText(res)
        textSize = 18f
        setTypeface(null, Typeface.BOLD)
        setPadding(0, 24, 0, 8)
    }

    private fun text(s: String) = TextView(this).apply { text = s }

    private fun button(res: Int, onClick: () -> Unit) = Button(this).apply {
        setText(res)
        setOnClickListener { onClick() }
    }

    /** A text field with its label as the hint. */
    private fun field(hint: Int, value: String) = EditText(this).apply {
        setHint(hint)
        setText(value)
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
}
