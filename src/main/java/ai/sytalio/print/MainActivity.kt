/*
 * Runs the main screen: onCreate fills in the install code, version and dev badge, wires the four
 * buttons, asks for the notification permission on Android 13+ and starts PrintService. Between
 * onResume and onPause it listens to ClientState and redraws the screen from each Snapshot through
 * render. Each resume also checks for updates and asks for printer access. The listener handle
 * kept in unlisten is released in onPause, so the screen is not redrawn while hidden.
 */
package ai.sytalio.print

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.format.DateUtils
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    /**
     * Set in onResume and invoked then cleared in onPause, so each resume registers exactly one
     * listener and the previous one is gone before a new one is added.
     */
    private var unlisten: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.init(this)
        supportActionBar?.hide()
        setContentView(R.layout.activity_main)

        findViewById<TextView>(R.id.code).text = Config.installCode(this)
        findViewById<TextView>(R.id.version).text = getString(R.string.version, BuildConfig.VERSION_NAME)
        findViewById<View>(R.id.devBadge).visibility = if (Config.isDev) View.VISIBLE else View.GONE

        findViewById<Button>(R.id.btnPrinters).setOnClickListener {
            startActivity(Intent(this, PrintersActivity::class.java))
        }
        findViewById<Button>(R.id.btnBackground).setOnClickListener { askBatteryExemption() }
        findViewById<Button>(R.id.btnLogs).setOnClickListener { showLogs() }
        findViewById<Button>(R.id.btnUpdate).setOnClickListener { installUpdate() }

        // Android 13+: notifications need a runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)

        // requestPermissions does not wait for an answer, so the service starts whether or not
        // notifications end up allowed.
        PrintService.start(this)
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so the button disappears once the user returns from a battery
        // settings screen with the exemption granted.
        findViewById<View>(R.id.btnBackground).visibility =
            if (batteryExempt()) View.GONE else View.VISIBLE
        unlisten = ClientState.listen { render(it) }
        Updater.checkSoon()
        askForPrinterAccess()
    }

    override fun onPause() {
        unlisten?.invoke(); unlisten = null
        super.onPause()
    }

    /** Shows the given [Snapshot] together with the saved printers. */
    private fun render(s: Snapshot) {
        val rtName = findViewById<TextView>(R.id.rtName)
        val rtSub = findViewById<TextView>(R.id.rtSub)
        val rtId = findViewById<TextView>(R.id.rtId)
        val call = findViewById<TextView>(R.id.call)

        val rt = s.restaurant
        // Without a restaurant, the names show the unassigned texts and the call line shows the
        // support phone.
        if (rt != null) {
            rtName.text = rt.name
            rtSub.text = ""
            rtId.text = rt.id
            call.text = ""
        } else {
            rtName.text = getString(R.string.unassigned)
            rtSub.text = getString(R.string.unassigned_zh)
            rtId.text = ""
            call.text = getString(R.string.call_support, Config.supportPhone)
        }

        val status = findViewById<TextView>(R.id.status)
        // A connection wins over any leftover error, and with neither the app is still starting;
        // statusSub shows at most the first 140 characters of the error and is blank while
        // connected.
        status.text = when {
            s.connected -> "● " + getString(R.string.connected)
            s.lastError != null -> "● " + getString(R.string.not_connected)
            else -> getString(R.string.starting)
        }
        status.setTextColor(if (s.connected) Color.WHITE else 0xFFFDE68A.toInt())
        findViewById<TextView>(R.id.statusSub).text =
            if (s.connected) "" else (s.lastError?.take(140) ?: "")

        // Only report problems of printers that are still saved under that name.
        val saved = PrinterStore.all(this)
        findViewById<TextView>(R.id.printerNotice).apply {
            text = when {
                saved.isEmpty() -> getString(R.string.no_printers)
                // Problems are keyed by printer name, so stale entries are dropped; e.g. problems
                // for "Kitchen" and "Old" with only "Kitchen" saved show one line, and with only
                // "Old" the notice is empty.
                s.printerProblems.keys.intersect(saved.map { it.name }.toSet()).isNotEmpty() ->
                    s.printerProblems.entries
                        .filter { (name, _) -> saved.any { it.name == name } }
                        .joinToString("\n") { (name, err) -> getString(R.string.printer_problem, name, err) }
                else -> ""
            }
            // An empty notice hides the view rather than leaving a blank gap.
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        findViewById<Button>(R.id.btnUpdate).apply {
            visibility = if (s.update != null) View.VISIBLE else View.GONE
            // The label is rewritten only when an update exists; otherwise the button is just
            // hidden.
            s.update?.let { text = getString(R.string.btn_update, it.versionName) }
        }
        // Empty when nothing has printed; otherwise the message includes lastPrintAt as a relative
        // time such as "5 minutes ago".
        findViewById<TextView>(R.id.lastPrint).text =
            s.lastPrint?.let { getString(R.string.last_print, it, DateUtils.getRelativeTimeSpanString(s.lastPrintAt)) } ?: ""
    }

    /**
     * Asks for access to attached USB printers, and for the Bluetooth permission when it is
     * missing and a Bluetooth printer is saved.
     */
    private fun askForPrinterAccess() {
        // USB access is requested on every resume, independent of the Bluetooth checks below.
        UsbPrinters.requestMissing(this)

        // When BtPrinters.permission is null, nothing further is requested.
        val permission = BtPrinters.permission ?: return
        if (BtPrinters.hasPermission(this)) return
        // Only bother if a Bluetooth printer is saved.
        if (PrinterStore.all(this).none { it.connection == Connection.BLUETOOTH }) return
        requestPermissions(arrayOf(permission), 2)
    }

    private fun installUpdate() {
        // Reads the latest snapshot at click time and does nothing if the update has since been
        // cleared.
        val upd = ClientState.current.update ?: return
        Toast.makeText(this, R.string.update_how, Toast.LENGTH_LONG).show()
        Updater.openDownload(this, upd)
    }

    private fun batteryExempt(): Boolean {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    /** Asks to be exempted from battery optimization, falling back to the settings list. */
    @Suppress("BatteryLife")
    private fun askBatteryExemption() {
        // If the direct exemption request cannot be opened, the catch falls back to the general
        // battery optimization list, where the user picks the app.
        AlertDialog.Builder(this)
            .setMessage(R.string.background_explain)
            .setPositiveButton("OK") { _, _ ->
                try {
                    startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:$packageName"),
                        )
                    )
                } catch (_: Exception) {
                    startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                }
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    private fun showLogs() {
        val text = TextView(this).apply {
            typeface = Typeface.MONOSPACE
            textSize = 10f
            setTextIsSelectable(true)
            setPadding(24, 16, 24, 16)
            // Only the last 200 log lines are shown, or a dash when there are none.
            text = AppLog.recent().takeLast(200).joinToString("\n").ifEmpty { "—" }
        }
        val scroll = ScrollView(this).apply { addView(text) }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.btn_logs) + " · " + Config.installCode(this))
            .setView(scroll)
            .setPositiveButton(R.string.btn_close, null)
            .show()
        // Posted so it runs after the dialog is laid out; scrolling right away would happen before
        // the text has a height and leave the oldest lines showing.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }
}
