/*
 * Robolectric tests for finding network printers and for what happens when a saved one stops
 * answering. EscPosPrinter puts a printer at an address, answering with the given maker, model and
 * serial. The tests drive Discovery.scan and identify, PrinterStore and a print job. They check
 * that a removed printer stays removed, that a job finds a printer again at a new address by its
 * model and serial, and that a failure after connecting starts no search.
 */
package ai.sytalio.print

import ai.sytalio.print.stubs.EscPosPrinter
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    /**
     * Holds the job payload files that serveJobs serves.
     */
    @get:Rule val dir = TemporaryFolder()

    @Test fun scanConfirmsSweptAndAdvertisedPrinters() {
        EscPosPrinter("10.99.0.2", "Acme", "R80", "AC-1").use {
            EscPosPrinter("127.0.0.1", "Acme", "R58", null).use {
                var found = emptyList<FoundPrinter>()
                // scan blocks, so it runs on a thread while the test plays the mDNS side.
                val scan = thread { found = Discovery(app).scan() }
                val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
                val service = NsdServiceInfo().apply { serviceName = "Kitchen"; serviceType = "_pdl-datastream._tcp" }
                // The found and resolved events are fired by hand on the listeners that the scan
                // registered with the NSD shadow for _pdl-datastream._tcp.
                waitFor("mDNS browse") { nsd.getDiscoveryListeners("_pdl-datastream._tcp")?.isNotEmpty() == true }
                nsd.getDiscoveryListeners("_pdl-datastream._tcp")!!.single().onServiceFound(service)
                waitFor("resolve") { nsd.getResolveListeners(service)?.isNotEmpty() == true }
                service.host = InetAddress.getByName("127.0.0.1")
                nsd.getResolveListeners(service)!!.single().onServiceResolved(service)
                scan.join()

                // The swept hit has no announcedName, while the advertised one carries its service
                // name, Kitchen.
                val swept = found.single { it.host == "10.99.0.2" }
                assertEquals(listOf(true, "Acme", "R80", "AC-1", null), swept.run { listOf(confirmed, maker, model, serial, announcedName) })
                val advertised = found.single { it.host == "127.0.0.1" }
                assertEquals(listOf(true, "R58", "Kitchen"), advertised.run { listOf(confirmed, model, announcedName) })
            }
        }
    }

    @Test fun hostThatDoesNotAnswerEscPosIsUnconfirmed() {
        // A socket that listens but never accepts or answers, so identify gets a connection but no
        // identity.
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use {
            assertFalse(Discovery(app).identify("127.0.0.1", it.localPort).confirmed)
        }
    }

    @Test fun printerTheUserRemovedIsNotSavedAgain() {
        val found = EscPosPrinter("10.99.0.2", "Acme", "R80", "AC-1").use { Discovery(app).scan() }
        val added = PrinterStore.addFound(app, found).single()
        assertEquals("Acme R80 (10.99.0.2)", added.name)
        PrinterStore.remove(app, added.id)
        // The same hit is not added back after removal, so the removal must be remembered.
        assertTrue(PrinterStore.addFound(app, found).isEmpty())
        assertTrue(PrinterStore.all(app).isEmpty())
    }

    @Test fun printJobFindsAPrinterThatMoved() {
        // Saved at this device's own address, where nothing listens.
        PrinterStore.save(app, SavedPrinter(name = "Bar", host = "10.99.0.1", model = "R80", serial = "AC-1"))
        dir.newFile("t.esc").writeText("moved")
        EscPosPrinter("10.99.0.2", "Acme", "R80", "AC-1").use { printer ->
            val (api, service) = serveJobs(dir.root, """{"id":"p","type":"PRINT","payloadPath":"/t.esc","data":{"printerName":"Bar","format":"esc"}}""")
            api.use {
                // Waits for the job's status report, then stops the service before checking, so no
                // later report can change last().
                waitFor("status") { api.received.any { it.startsWith("status p") } }
                service.destroy()
                assertEquals("status p COMPLETED Printed 1 copy on Bar", api.received.last())
                waitFor("print") { printer.prints.isNotEmpty() }
                // The printer at the new address received the "moved" payload written to t.esc.
                assertEquals("moved", String(printer.prints.single()))
            }
        }
        // The log shows that the send first failed at the saved host and then fell back to a
        // search.
        assertTrue(AppLog.recent().any { "printer \"Bar\" not answering at 10.99.0.1; searching the network" in it })
        // The saved record now holds the address where the printer was found.
        assertEquals("10.99.0.2", PrinterStore.byName(app, "Bar")!!.host)
    }

    @Test fun printerThatFailsAfterConnectingIsNotSearchedFor() {
        AppLog.init(app)
        ServerSocket().use { server ->
            server.bind(InetSocketAddress("127.0.0.1", 0))
            // Takes the first byte, then resets the connection.
            thread { server.accept().apply { setSoLinger(true, 0); getInputStream().read() }.close() }
            val printer = SavedPrinter(name = "Cellar", host = "127.0.0.1", port = server.localPort)
            // 16 shl 20 is 16,777,216 bytes, far more than the peer takes before it resets, so the
            // write fails after the connection is made.
            val e = assertThrows(IOException::class.java) { Printing.send(app, printer, ByteArray(16 shl 20)) }
            // The connection was made, so the failure is a plain IOException and not Unreachable.
            assertFalse(e is NetPrinter.Unreachable)
        }
        // No search was logged for Cellar.
        assertTrue(AppLog.recent().none { "\"Cellar\" not answering" in it })
    }
}
