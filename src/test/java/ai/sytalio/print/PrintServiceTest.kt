/*
 * Runs PrintService against a local ApiServer fed from a temporary folder and an ESC/POS network
 * printer on 10.99.0.2. It checks the job statuses the server records, the bytes that reach the
 * printer, and what the main screen and log show. Each test queues jobs as files, starts the
 * service through serve and waits on the server's received lines before asserting. @After then
 * destroys the service, closes the server and closes the printer.
 */
package ai.sytalio.print

import ai.sytalio.print.stubs.ApiServer
import ai.sytalio.print.stubs.EscPosPrinter
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PrintServiceTest {
    @get:Rule val dir = TemporaryFolder()
    /**
     * Listens on the same host as bar, so jobs for the printer named Bar land here. Its maker and
     * model, with the host, make up the name reported in the discovery test.
     */
    private val printer = EscPosPrinter("10.99.0.2", "Acme", "R80", "AC-1")
    private var api: ApiServer? = null
    private var service: ServiceController<PrintService>? = null
    private val bar = SavedPrinter(name = "Bar", host = "10.99.0.2")
    /**
     * Starts with ESC @, so each copy begins with the printer's init command.
     */
    private val payload = "\u001b@Table 12\n2x Soup\n".toByteArray()

    @Before fun reset() {
        ClientState.update { Snapshot() }
        // The server reads restaurant.json on every answer, so the install shows as linked to r-7.
        // t.esc is served for payloadPath "/t.esc".
        dir.newFile("restaurant.json").writeText("""{"_id":"r-7","name":"Golden Wok"}""")
        dir.newFile("t.esc").writeBytes(payload)
    }

    /**
     * These fields stay null when a test never called serve, and the ?. calls then skip them.
     */
    @After fun stop() {
        service?.destroy()
        api?.close()
        printer.close()
    }

    /** Serves [jobs] and starts the service as the app does; waits for the server to get [until]. */
    private fun serve(vararg jobs: String, until: String): ApiServer {
        // Kept in fields so @After closes them even when an assertion below fails.
        val (api, service) = serveJobs(dir.root, *jobs)
        this.api = api
        this.service = service
        // Matching is by prefix, so until can be a partial line such as "status p".
        waitFor(until) { api.received.any { it.startsWith(until) } }
        return api
    }

    /**
     * Returns "<STATUS> <message>" from the first status line for job. It throws
     * NoSuchElementException if none has arrived, so callers wait for that line first.
     */
    private fun ApiServer.status(job: String) = received.first { it.startsWith("status $job ") }.removePrefix("status $job ")

    @Test fun queryPrintersSavesTheFoundPrinterOnceAndReportsIt() {
        val api = serve("""{"id":"q","type":"QUERY_PRINTERS"}""", until = "printers {\"printers\":[{\"name\":\"Acme R80 (10.99.0.2)\"")
        // The last printers report ends with the job id, tying it to job q.
        assertTrue(api.received.last { it.startsWith("printers") }.endsWith("\"jobId\":\"q\"}"))
        // The service's own first search finds it too.
        waitFor("both searches") { AppLog.recent().count { "discovery: 1 found" in it } >= 2 }
        // Two discoveries of the same printer still leave only one saved entry.
        assertEquals(listOf("Acme R80 (10.99.0.2)"), PrinterStore.all(app).map { it.name })
    }

    @Test fun printJobSendsTheRawPayloadOncePerCopy() {
        PrinterStore.save(app, bar)
        val api = serve("""{"id":"p","type":"PRINT","payloadPath":"/t.esc","data":{"printerName":"Bar","format":"esc","copies":2}}""",
            until = "status p")
        assertEquals("COMPLETED Printed 2 copies on Bar", api.status("p"))
        waitFor("print") { printer.prints.isNotEmpty() }
        // single() shows both copies arrive as one print, with the payload twice in a row.
        assertEquals(String(payload + payload), String(printer.prints.single()))
        assertEquals("2 copies on Bar", ClientState.current.lastPrint)
    }

    @Test fun testPrintSendsTheTestPageAsARaster() {
        PrinterStore.save(app, bar)
        val api = serve("""{"id":"t","type":"TEST_PRINT","data":{"printerName":"Bar"}}""", until = "status t")
        assertEquals("COMPLETED Printed test page on Bar", api.status("t"))
        waitFor("print") { printer.prints.isNotEmpty() }
        // 72 bytes per row is 576 dots. More than 500 non-blank bytes shows that the test page
        // carries ink.
        val page = rasters(printer.prints.single()).single()
        assertEquals(72, page.widthBytes)
        assertTrue(page.data.count { it.toInt() != 0 } > 500)
    }

    @Test fun suspendCompletesAndBadJobsFail() {
        // serveJobs writes these as 0.json to 3.json, and the server hands them out in that order,
        // so waiting for e, the last, means all four are done.
        val api = serve(
            """{"id":"s","type":"SUSPEND","data":{"durationMs":50}}""",
            """{"id":"u","type":"REBOOT"}""",
            """{"id":"n","type":"PRINT","payloadPath":"/t.esc","data":{"printerName":"Nowhere"}}""",
            """{"id":"e","type":"PRINT","data":{"printerName":"Bar"}}""",
            until = "status e",
        )
        assertEquals("COMPLETED Suspended for 50ms", api.status("s"))
        assertEquals("FAILED Unknown job type REBOOT", api.status("u"))
        assertEquals("FAILED No printer named \"Nowhere\" on this device", api.status("n"))
        // e's message names the missing payloadPath, even though no printer Bar is saved in this
        // test.
        assertEquals("FAILED Job missing payloadPath", api.status("e"))
    }

    @Test fun mainScreenFollowsRegistrationBackoffAndReRegistration() {
        val activity = launchMain()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        // Before any server answers, the status shows the starting text.
        assertEquals("Starting…", text(R.id.status))
        val api = serve(until = "register")
        waitFor("linked") { text(R.id.rtName) == "Golden Wok" }
        assertEquals("r-7", text(R.id.rtId))
        assertEquals("● Connected", text(R.id.status))

        // stop drops the listener, so polls fail and the log reports the next retry delay.
        api.stop()
        waitFor("backoff") { AppLog.recent().any { "poll failed, next retry in 800ms" in it } }
        assertEquals("● Not connected", text(R.id.status))
        // start reuses the same port but forgets every client. The next poll therefore gets 404
        // and the app registers again, which makes two register lines.
        api.start()
        waitFor("registered again") { api.received.count { it.startsWith("register") } == 2 }
        assertTrue(AppLog.recent().any { "client unknown to server, re-registering" in it })
        waitFor("connected") { text(R.id.status) == "● Connected" }

        activity.findViewById<View>(R.id.btnLogs).performClick()
        // The log dialog's selectable TextView holds the log. Its lines are compared with AppLog
        // below.
        val log = views(ShadowDialog.getLatestDialog().window!!.decorView)
            .filterIsInstance<TextView>().first { it.isTextSelectable }.text.lines()
        assertTrue(log.any { "registered clientId" in it } && log.any { "re-registering" in it })
        // Oldest first, as kept.
        assertTrue(java.util.Collections.indexOfSubList(AppLog.recent(), log) >= 0)
    }
}
