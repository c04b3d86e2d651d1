package ai.sytalio.print

import ai.sytalio.print.stubs.ApiServer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

val app get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [done] holds, failing after [seconds]. */
fun waitFor(what: String, seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(50)
    }
}

/** Opens the main screen as the launcher icon does. */
fun launchMain(): MainActivity {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/** [v] and every view below it. */
fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** Android's part: runs the PrintService that the app asked to start. Destroy it when done. */
fun startRequestedService(): ServiceController<PrintService> {
    val intent = shadowOf(app).nextStartedService ?: throw AssertionError("no service start requested")
    return Robolectric.buildService(PrintService::class.java, intent).create().startCommand(0, 1)
}

/** Serves [jobs], whose payloads are files of [dir], and starts the service as the app does. Close and destroy both after. */
fun serveJobs(dir: File, vararg jobs: String): Pair<ApiServer, ServiceController<PrintService>> {
    File(dir, "jobs").mkdirs()
    jobs.forEachIndexed { i, job -> File(dir, "jobs/$i.json").writeText(job) }
    val api = ApiServer(dir, pollIntervalMs = 200)
    System.setProperty("sytalio.apiBaseUrl", api.url)
    PrintService.start(app)
    return api to startRequestedService()
}

/** The raster of each ticket (from ESC @ on) in an ESC/POS stream, its GS v 0 bands joined. */
fun rasters(bytes: ByteArray): List<MonoImage> {
    val images = mutableListOf<MonoImage>()
    var data = java.io.ByteArrayOutputStream()
    var widthBytes = 0
    fun u(i: Int) = bytes[i].toInt() and 0xff
    fun flush() {
        if (data.size() > 0) images.add(MonoImage(widthBytes, data.size() / widthBytes, data.toByteArray()))
        data = java.io.ByteArrayOutputStream()
    }
    var i = 0
    while (i < bytes.size - 1) {
        if (u(i) == 0x1b && u(i + 1) == 0x40) flush()
        if (u(i) == 0x1d && u(i + 1) == 0x76 && u(i + 2) == 0x30) {
            widthBytes = u(i + 4) + u(i + 5) * 256
            val size = widthBytes * (u(i + 6) + u(i + 7) * 256)
            data.write(bytes, i + 8, size)
            i += 8 + size
        } else i++
    }
    flush()
    return images
}

/** Whether the pixel at [x], [y] is black. */
fun MonoImage.black(x: Int, y: Int) = data[y * widthBytes + x / 8].toInt() and (0x80 ushr (x % 8)) != 0
