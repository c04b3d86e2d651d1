package ai.sytalio.print

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's log. Each line carries its time and is appended to a file in the app's own
 * storage, so it outlives the process; every line is mirrored to logcat.
 */
object AppLog {
    private const val TAG = "SytaLioPrint"

    @Volatile private var file: File? = null
    private val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /** Points the log at the app's files; every component calls it when it starts. */
    fun init(context: Context) {
        file = File(context.applicationContext.filesDir, "app.log")
    }

    fun info(message: String) {
        Log.i(TAG, message)
        write("I", message)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
        write("W", message)
    }

    fun error(message: String, error: Throwable) {
        Log.e(TAG, message, error)
        write("E", "$message: $error")
    }

    /** The kept lines, oldest first. */
    @Synchronized fun recent(): List<String> =
        file?.takeIf { it.exists() }?.readLines() ?: emptyList()

    @Synchronized private fun write(level: String, message: String) {
        // A log line that can't be written must not break the caller.
        runCatching { file?.appendText("${time.format(Date())} $level $message\n") }
    }
}
