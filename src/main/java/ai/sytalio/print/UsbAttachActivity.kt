package ai.sytalio.print

import android.app.Activity
import android.os.Bundle

/**
 * Launched when a USB device is attached. It starts the print service, shows no UI and
 * finishes at once.
 */
class UsbAttachActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logging is set up first, since this activity may be the first component to run.
        AppLog.init(this)
        AppLog.info("USB device attached; access granted to the app")
        PrintService.start(this)
        // Finishing right away leaves no window on screen.
        finish()
    }
}
