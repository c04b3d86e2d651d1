package ai.sytalio.print

import android.os.Looper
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

/** Android's part: runs the PrintService that the app asked to start. Destroy it when done. */
fun startRequestedService(): ServiceController<PrintService> {
    val intent = shadowOf(app).nextStartedService ?: throw AssertionError("no service start requested")
    return Robolectric.buildService(PrintService::class.java, intent).create().startCommand(0, 1)
}
