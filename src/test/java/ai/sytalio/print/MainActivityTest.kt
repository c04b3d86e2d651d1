/*
 * Drives MainActivity, UsbAttachActivity and PrintService under Robolectric, and checks what each
 * screen shows and which permissions, dialogs, started activities, notifications and alarms
 * Android records. Tests read those records through shadows, and reading a start request consumes
 * it, so each test takes the requests it checks in order. The update test also runs a local
 * ApiServer over a temporary folder, which serves the manifest file that the test rewrites between
 * checks.
 */
package ai.sytalio.print

import ai.sytalio.print.stubs.ApiServer
import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val dir = TemporaryFolder()

    /**
     * ClientState is reached statically, so it is reset to a fresh Snapshot before each test,
     * whatever an earlier test left in it.
     */
    @Before fun reset() = ClientState.update { Snapshot() }

    @Test fun opensFromLauncherAndStartsTheService() {
        val activity = launchMain()
        assertEquals(Config.installCode(app), activity.findViewById<TextView>(R.id.code).text.toString())
        assertEquals("Version 1.1.1", activity.findViewById<TextView>(R.id.version).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.devBadge).visibility)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(R.style.Theme_SytaLioPrint, app.applicationInfo.theme)
        assertEquals("Call support: (555) 010-0199", activity.findViewById<TextView>(R.id.call).text.toString())
        // single() fails unless the last permission request asked for exactly one permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Reading nextStartedService consumes the start request made while launching.
        assertEquals(PrintService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun backgroundButtonAsksForTheBatteryExemption() {
        val activity = launchMain()
        // Launching may already have recorded started activities, so they are cleared first and
        // the read below returns the one started from the dialog.
        shadowOf(activity).clearNextStartedActivities()
        activity.findViewById<View>(R.id.btnBackground).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.background_explain), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs anything the button's handler posted to the main looper before the started
        // activity is read.
        shadowOf(activity.mainLooper).idle()
        val asked = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        // The data URI carries the app's own package name, so the settings screen asks about this
        // app.
        assertEquals("package:ai.sytalio.print", asked.dataString)
    }

    @Test fun updateManifestOffersANewerHttpsBuildOnly() {
        val manifest = dir.newFile("android-latest.json")
        // Each publish rewrites the manifest, which the server hands out as a plain file, then
        // calls checkSoon and maybeCheck so the app reads it. versionName is "1.<code>", so code 5
        // shows as "Update to 1.5".
        fun publish(code: Int, url: String) {
            manifest.writeText("""{"versionCode":$code,"versionName":"1.$code","url":"$url"}""")
            Updater.checkSoon()
            Updater.maybeCheck(app)
        }
        ApiServer(dir.root).use { api ->
            System.setProperty("sytalio.updateUrl", "${api.url}/android-latest.json")
            val activity = launchMain()
            val button = activity.findViewById<Button>(R.id.btnUpdate)
            publish(5, "https://example.test/app-5.apk")
            waitFor("update button") { button.visibility == View.VISIBLE }
            assertEquals("Update to 1.5", button.text.toString())
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            assertEquals("Version 1.5 is ready to download", notifications.single().extras.getString("android.text"))
            button.performClick()
            // Clicking opens the manifest's URL as the data of a started activity.
            assertEquals("https://example.test/app-5.apk", shadowOf(activity).nextStartedActivity.dataString)

            // Code 4 after code 5 hides the button again. Code 9 is higher, but its URL is http,
            // so the log line is the only sign it was read, and the button stays hidden.
            publish(4, "https://example.test/app-4.apk")
            waitFor("button gone") { button.visibility == View.GONE }
            publish(9, "http://example.test/app-9.apk")
            waitFor("manifest ignored") { AppLog.recent().any { "update manifest ignored" in it } }
            // Idling flushes any UI update posted after the log line, so a late showing of the
            // button would still be caught.
            shadowOf(activity.mainLooper).idle()
            assertEquals(View.GONE, button.visibility)
        }
    }

    @Test fun serviceRunsInTheForegroundAndItsWatchdogRestartsIt() {
        // Points the service at a local port that this test never serves, so the service runs with
        // no server answering.
        System.setProperty("sytalio.apiBaseUrl", "http://127.0.0.1:9")
        PrintService.start(app)
        // startRequestedService takes the request made by PrintService.start, then runs create and
        // onStartCommand.
        val service = startRequestedService()
        assertEquals("Ready to print", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.text"))
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        // Firing the watchdog alarm's PendingIntent must request a new start. The first request
        // was already taken, so the one peeked here comes from the alarm. Peeking leaves it in
        // place for the next line to read.
        alarm.operation!!.send()
        waitFor("restart") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(PrintService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        service.destroy()
    }

    @Test fun usbAttachStartsTheServiceAndFinishes() {
        // Only create is run, so the activity must finish itself and ask for the service within
        // onCreate.
        val activity = Robolectric.buildActivity(UsbAttachActivity::class.java, Intent()).create().get()
        assertTrue(activity.isFinishing)
        assertEquals(PrintService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
