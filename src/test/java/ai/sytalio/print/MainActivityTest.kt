package ai.sytalio.print

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun opensFromLauncher() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(Config.installCode(app), activity.findViewById<TextView>(R.id.code).text.toString())
        assertEquals("Version 1.1.1", activity.findViewById<TextView>(R.id.version).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.devBadge).visibility)
        assertFalse(activity.supportActionBar!!.isShowing)
    }
}
