/*
 * The app host that the README's start command runs, standing in for an Android device: under
 * Robolectric, inside the network sandbox, it starts the API stand-in (fed from the folder in
 * -Dhost.jobs) and a network printer stand-in at 10.99.0.2:9100, points the app at the API,
 * launches MainActivity as the launcher icon does, plays Android's part in starting the
 * PrintService that it asks for, and keeps the main looper running for -Dhost.seconds. Half-way
 * it restarts the API stand-in, which then knows no client. It prints the main screen's texts
 * when they change and, at the end, what the printer got, and writes the main screen to
 * target/main-screen.png.
 */
package ai.sytalio.print.stubs

import ai.sytalio.print.MainActivity
import ai.sytalio.print.PrintService
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val seconds = System.getProperty("host.seconds", "60").toLong()
        val api = ApiServer(File(System.getProperty("host.jobs", "examples/jobs")))
        val printer = EscPosPrinter("10.99.0.2", "Acme", "R80", "AC-0001")
        System.setProperty("sytalio.apiBaseUrl", api.url)
        System.setProperty("sytalio.updateUrl", "${api.url}/android-latest.json")

        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val service = Robolectric.buildService(PrintService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)

        val start = System.currentTimeMillis()
        var restarted = false
        var shown = ""
        while (System.currentTimeMillis() - start < seconds * 1000) {
            shadowOf(Looper.getMainLooper()).idle()
            val texts = texts(activity.window.decorView).joinToString("\n  ")
            if (texts != shown) println("[screen]\n  $texts").also { shown = texts }
            if (!restarted && System.currentTimeMillis() - start > seconds * 500) {
                println("[host] restarting the API stand-in")
                api.stop()
                api.start()
                restarted = true
            }
            Thread.sleep(100)
        }
        printer.prints.forEachIndexed { i, bytes -> println("[printer] print ${i + 1}: ${bytes.size} bytes") }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        service.destroy()
        api.close()
        printer.close()
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
