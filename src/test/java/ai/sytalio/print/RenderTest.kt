/*
 * Builds a two-page letter-size PDF with PDFBox and checks how it is printed in two ways. One is a
 * PRINT job run by PrintService against a local ApiServer; the other is a direct call to
 * Printing.pdfTicket for a 58 mm printer. The ESC/POS output is split into rasters and probed
 * pixel by pixel with black, checking page order, copies, width, where the ink lands and how the
 * page is trimmed.
 */
package ai.sytalio.print

import ai.sytalio.print.stubs.EscPosPrinter
import java.io.ByteArrayOutputStream
import java.io.IOException
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RenderTest {
    @get:Rule val dir = TemporaryFolder()

    /** A letter-size PDF: page 1 has a title and a box at the top left, page 2 a box at the top right. */
    private fun pdf(): ByteArray = PDDocument().use { doc ->
        for (page in 1..2) {
            val p = PDPage(PDRectangle.LETTER).also(doc::addPage)
            PDPageContentStream(doc, p).use {
                if (page == 1) {
                    it.beginText()
                    it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 40f)
                    it.newLineAtOffset(36f, 700f)
                    it.showText("TABLE 12")
                    it.endText()
                }
                // PDF coordinates start at the bottom left. y 500 with height 100 spans 500..600,
                // which is 192..292 points from the top of the 792-point page.
                it.addRect(if (page == 1) 36f else 400f, 500f, 176f, 100f)
                it.fill()
            }
        }
        ByteArrayOutputStream().also(doc::save).toByteArray()
    }

    @Test fun pdfJobPrintsEveryPageAsARasterForEachCopy() {
        dir.newFile("menu.pdf").writeBytes(pdf())
        // This file is not a PDF, so its job must fail.
        dir.newFile("note.pdf").writeText("not a PDF")
        PrinterStore.save(app, SavedPrinter(name = "Bar", host = "10.99.0.2"))
        EscPosPrinter("10.99.0.2", "Acme", "R80", "AC-1").use { printer ->
            val (api, service) = serveJobs(
                dir.root,
                """{"id":"m","type":"PRINT","payloadPath":"/menu.pdf","data":{"printerName":"Bar","copies":2}}""",
                """{"id":"x","type":"PRINT","payloadPath":"/note.pdf","data":{"printerName":"Bar"}}""",
            )
            api.use {
                // The jobs are handed out in file order, m then x, so x's status means both are
                // done. The longer 60-second limit leaves room for rendering.
                waitFor("both jobs", 60) { api.received.any { it.startsWith("status x") } }
                // The service is destroyed before the assertions, so it stops working while they
                // run.
                service.destroy()
                assertEquals("status m COMPLETED Printed 2 copies on Bar", api.received.single { it.startsWith("status m") })
                assertTrue(api.received.single { it.startsWith("status x") }.startsWith("status x FAILED "))
                waitFor("print") { printer.prints.isNotEmpty() }
                // Four rasters arrive: page 1, page 2, then both again for the second copy.
                val (one, two, one2, two2) = rasters(printer.prints.first()).also { assertEquals(4, it.size) }
                assertEquals(listOf(72, 72), listOf(one.widthBytes, two.widthBytes))
                assertTrue(one.data.contentEquals(one2.data) && two.data.contentEquals(two2.data))
                // 576 dots for 612 points: the boxes span points 36..212 and 400..576, from 192..292 down.
                assertTrue(one.black(100, 250) && !one.black(450, 250))
                assertTrue(two.black(450, 250) && !two.black(100, 250))
                // The title's ink, between 52 and 92 points down.
                assertTrue((33..88).any { y -> (34..200).any { x -> one.black(x, y) } })
                // Trimmed: 24 blank rows kept below the boxes, not the whole 745-row page.
                assertTrue(listOf(one.height, two.height).all { it in 290..310 })
            }
        }
    }

    @Test fun pdfForA58mmPrinterIs384DotsWide() {
        // 48 bytes per row is 384 dots, with one raster per page. Bytes that are not a PDF throw
        // IOException.
        val ticket = Printing.pdfTicket(app, pdf(), SavedPrinter(name = "Bar", paperMm = 58), 1)
        assertEquals(listOf(48, 48), rasters(ticket).map { it.widthBytes })
        assertThrows(IOException::class.java) { Printing.pdfTicket(app, "no".toByteArray(), SavedPrinter(name = "Bar"), 1) }
    }
}
