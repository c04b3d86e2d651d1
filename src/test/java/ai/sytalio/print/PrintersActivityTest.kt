package ai.sytalio.print

import ai.sytalio.print.stubs.EscPosPrinter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrintersActivityTest {
    /** The Printers screen, started as the user does: from the main screen's Printers button. */
    private fun open(): View {
        val main = launchMain()
        main.findViewById<View>(R.id.btnPrinters).performClick()
        val intent = shadowOf(main).nextStartedActivity
        // setup runs create, start and resume so the list is drawn. The decor view is what the
        // helpers below search.
        return Robolectric.buildActivity(PrintersActivity::class.java, intent).setup().get().window.decorView
    }

    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    private fun click(v: View, text: String, nth: Int = 0) =
        views(v).filter { it is TextView && it.text.toString() == text }[nth].performClick()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun field(d: AlertDialog, hint: String) =
        views(d.window!!.decorView).filterIsInstance<EditText>().single { it.hint == hint }

    private fun save(d: AlertDialog) = d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    private fun find(screen: View) {
        click(screen, app.getString(R.string.btn_find))
        // Waits up to 30 seconds for the search to report its count.
        waitFor("search", 30) { texts(screen).any { it.startsWith("1 found") } }
    }

    @Test fun findsAddsAndShowsAlreadyAdded() = EscPosPrinter("10.99.0.2", "Epson", "TM-T20", "S1").use {
        val screen = open()
        find(screen)
        assertTrue("Epson TM-T20" in texts(screen) && "10.99.0.2" in texts(screen))
        click(screen, "Add")
        // Saving the Add dialog unchanged stores the printer under a name built from maker, model
        // and host.
        save(dialog())
        waitFor("save") { PrinterStore.all(app).isNotEmpty() }
        val p = PrinterStore.all(app).single()
        assertEquals(listOf("Epson TM-T20 (10.99.0.2)", "Epson", "TM-T20", "S1"), listOf(p.name, p.maker, p.model, p.serial))
        find(screen)
        // A second search marks the saved printer and offers no Add button for it.
        assertTrue("Already added" in texts(screen))
        assertFalse("Add" in texts(screen))
    }

    /**
     * This printer reports no maker, model or serial.
     */
    @Test fun renamesTestsAndRemoves() = EscPosPrinter("10.99.0.2", null, null, null).use { stand ->
        PrinterStore.save(app, SavedPrinter(name = "Bar", host = "10.99.0.2"))
        PrinterStore.save(app, SavedPrinter(name = "Kitchen", host = "10.99.0.9"))
        val screen = open()
        // The first Rename button belongs to Bar, as the resulting list shows.
        click(screen, "Rename")
        val d = dialog()
        val name = field(d, "Name")
        name.setText("kitchen")
        save(d)
        // "kitchen" differs from Kitchen only in case, yet it is refused, and the dialog stays
        // open.
        assertEquals(app.getString(R.string.err_name_taken), name.error)
        assertTrue(d.isShowing)
        name.setText("Front")
        save(d)
        assertFalse(d.isShowing)
        // Renaming keeps the list order.
        assertEquals(listOf("Front", "Kitchen"), PrinterStore.all(app).map { it.name })
        assertTrue("Front" in texts(screen))

        click(screen, "Test")
        waitFor("test print") { stand.prints.isNotEmpty() && ShadowToast.getTextOfLatestToast() == "Test page sent" }
        assertEquals(1, stand.prints.size)
        // Front's host is this printer's, so the test page lands here. copyOf(2) compares the
        // page's first two bytes with EscPos.INIT.
        assertArrayEquals(EscPos.INIT, stand.prints[0].copyOf(2))

        click(screen, "Remove")
        // Remove asks first and names the printer. Only the positive button deletes it.
        assertEquals("Remove Front?", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        save(dialog())
        waitFor("remove") { PrinterStore.all(app).size == 1 }
        assertEquals("Kitchen", PrinterStore.all(app).single().name)
        assertFalse("Front" in texts(screen))
    }

    @Test fun addsByIpAfterCheckingAddressAndName() = EscPosPrinter("10.99.0.2", "Star", "TSP100", "S2").use {
        val screen = open()
        click(screen, "Add by IP")
        val d = dialog()
        val ip = field(d, "IP address")
        val name = field(d, "Name")
        // The last part of the address, 300, is over 255, so the address is refused.
        ip.setText("10.99.0.300")
        name.setText("Bar")
        save(d)
        assertEquals(app.getString(R.string.err_ip), ip.error)
        ip.setText("10.99.0.2")
        name.setText("")
        save(d)
        // Fixing the address clears its error, and the empty name is refused instead. Nothing is
        // saved until both fields pass.
        assertNull(ip.error)
        assertEquals(app.getString(R.string.err_name), name.error)
        assertTrue(PrinterStore.all(app).isEmpty())
        name.setText("Bar")
        save(d)
        waitFor("save") { PrinterStore.all(app).isNotEmpty() }
        val p = PrinterStore.all(app).single()
        // Maker, model and serial come from the printer at the entered address, while name and
        // host are what the user typed.
        assertEquals(listOf("Bar", "10.99.0.2", "Star", "TSP100", "S2"), listOf(p.name, p.host, p.maker, p.model, p.serial))
        assertFalse(d.isShowing)
        assertTrue("Bar" in texts(screen))
    }
}
