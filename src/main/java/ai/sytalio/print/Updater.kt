package ai.sytalio.print

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * In-house update check: reads a small JSON manifest published next to the APK, then
 * offers the newer build.
 */
object Updater {
    private val MANIFEST_URL: String
        get() = System.getProperty("sytalio.updateUrl", "https://updates.example/download/android-latest.json")
    private const val CHECK_EVERY_MS = 6 * 60 * 60_000L // 6 h
    private const val RETRY_AFTER_FAILURE_MS = 10 * 60_000L // 10 min

    @Volatile private var lastCheckAt = 0L
    @Volatile private var notifiedCode = 0
    private val running = AtomicBoolean(false)

    /**
     * Returns at once; the fetch runs on its own thread, so the main thread never waits on the
     * network.
     */
    fun maybeCheck(context: Context) {
        if (!enabled) return
        if (System.currentTimeMillis() - lastCheckAt < CHECK_EVERY_MS) return
        if (!running.compareAndSet(false, true)) return // a check is already in flight
        // Stamped before the fetch so calls within the period return early; a failure rewinds it.
        lastCheckAt = System.currentTimeMillis()
        // Application context, so the background thread holds no Activity.
        val app = context.applicationContext
        Thread({
            try {
                check(app)
            } finally {
                running.set(false)
            }
        }, "update-check").start()
    }

    fun checkSoon() {
        // Only clears the stamp; the next maybeCheck call then runs a check.
        lastCheckAt = 0L
    }

    fun openDownload(context: Context, info: UpdateInfo) {
        // NEW_TASK lets this start from a context that is not an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(info.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    private fun check(context: Context) {
        try {
            val info = fetchLatest() ?: return // the manifest was malformed or unsafe
            if (info.versionCode <= BuildConfig.VERSION_CODE) {
                ClientState.update { it.copy(update = null) } // installed up to date — clear any banner
                return
            }
            AppLog.info("update available: ${info.versionName} (${info.versionCode})")
            ClientState.update { it.copy(update = info) }
            if (notifiedCode != info.versionCode) { // notify once per build found
                notifiedCode = info.versionCode
                Notifier.updateAvailable(context, info)
            }
        } catch (e: Exception) {
            // Retry sooner than the ordinary six-hour period.
            AppLog.error("update check failed, retrying in 10 minutes", e)
            // Failing at time T sets lastCheckAt to T − 6 h + 10 min, so the period test passes
            // again at T + 10 min.
            lastCheckAt = System.currentTimeMillis() - CHECK_EVERY_MS + RETRY_AFTER_FAILURE_MS
        }
    }

    /** Reads the manifest, or null when it's malformed or pointing somewhere unsafe. */
    private fun fetchLatest(): UpdateInfo? {
        val text = get(MANIFEST_URL).toString(Charsets.UTF_8)
        val json = JSONObject(text)
        // A missing or non-numeric versionCode becomes 0 and is rejected below.
        val code = json.optInt("versionCode", 0)
        val url = json.optString("url")
        // Only ever trust an https download — the manifest must not steer us to plaintext.
        if (code <= 0 || !url.startsWith("https://")) return null.also { AppLog.warn("update manifest ignored: $text") }

        return UpdateInfo(
            versionCode = code,
            versionName = json.optString("versionName", code.toString()),
            url = url,
        )
    }

    private fun get(url: String): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Cache-Control", "no-cache")
            val code = conn.responseCode
            // Any non-2xx status throws, which check turns into a 10-minute retry.
            if (code !in 200..299) throw IOException("GET $url -> HTTP $code")
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    val enabled: Boolean get() = MANIFEST_URL.isNotEmpty()
}
