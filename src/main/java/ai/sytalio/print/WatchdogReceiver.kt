package ai.sytalio.print

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Woken by the alarm that [PrintService.scheduleWatchdog] arms; revives the print service. */
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppLog.init(context)
        PrintService.start(context)
    }
}
