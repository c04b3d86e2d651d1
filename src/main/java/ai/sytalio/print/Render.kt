/*
 * Turns PDF pages and a generated test page into MonoImage values by drawing onto a white ARGB
 * bitmap, reducing each pixel to a 0–255 luminance and passing the array to EscPos.pack.
 * pdfToImages stages the bytes in a cache file because PdfRenderer reads from a file descriptor,
 * then scales every page to the requested dot width. testPage lays out its own centered text
 * lines. Both paths recycle their bitmap once toMono has copied the pixels out.
 */
package ai.sytalio.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Rasterizes PDF pages and the test print to 1-bit MonoImage with Android's
 * Canvas/PdfRenderer. Antialiased glyphs, luminance threshold, pages trimmed
 * of trailing blank.
 */
object Render {
    /**
     * Caps the bitmap height so a very long page cannot allocate without limit; at 576 dots in
     * ARGB_8888 the cap is 576 × 20000 × 4 ≈ 46 MB.
     */
    private const val MAX_HEIGHT = 20000

    /** Writes the PDF bytes to a cache file and renders each page [dots] wide. */
    fun pdfToImages(context: Context, pdf: ByteArray, dots: Int): List<MonoImage> {
        val file = File.createTempFile("ticket", ".pdf", context.cacheDir)
        try {
            file.writeBytes(pdf)
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                PdfRenderer(fd).use { renderer ->
                    (0 until renderer.pageCount).map { i ->
                        renderer.openPage(i).use { page ->
                            val height = ((page.height.toLong() * dots / page.width).toInt())
                                .coerceIn(1, MAX_HEIGHT)
                            // The height above keeps the page's aspect ratio at the target width
                            // and is computed in Long so height × dots cannot overflow Int: a 612
                            // × 792 page at 576 dots gives 792 × 576 / 612 = 745 rows, clamped to
                            // 1..MAX_HEIGHT.
                            val bmp = Bitmap.createBitmap(dots, height, Bitmap.Config.ARGB_8888)
                            // With a white fill, antialiased edges blend against white instead of
                            // staying partly transparent, which toMono would read as white when
                            // alpha is below 128.
                            bmp.eraseColor(Color.WHITE)
                            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                            val mono = EscPos.trimBottom(toMono(bmp))
                            // toMono has already copied the pixels into its own array, so the
                            // native bitmap memory is released before the next page is opened.
                            bmp.recycle()
                            mono
                        }
                    }
                }
            }
        } finally {
            // Runs in finally, so the temp file is removed even when opening or rendering a page
            // throws.
            file.delete()
        }
    }

    /** Bitmap → grayscale luminance (alpha<128 = white), packed to MonoImage. */
    fun toMono(bmp: Bitmap): MonoImage {
        val w = bmp.width
        val h = bmp.height
        // One Int per pixel, reused in place for luminance; a 576 × 745 page needs about 429k
        // entries.
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        for (i in px.indices) {
            val c = px[i]
            val a = c ushr 24
            // Weights are per thousand, so pure red (255, 0, 0) gives 255 × 299 / 1000 = 76 and
            // black gives 0; pixels that are mostly transparent count as white paper.
            val lum = if (a < 128) 255 else (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
            px[i] = lum
        }
        return EscPos.pack(px, w, h)
    }

    /** Back-of-house "this printer works" page — text only, Android-rendered. */
    fun testPage(dots: Int, where: String, printerName: String?): MonoImage {
        val state = ClientState.current
        val lines = listOfNotNull(
            "SytaLio Cloud Print",
            "--- TEST 测试 ---",
            "",
            printerName?.let { "Printer 打印机: $it" },
            "This is printer 这是打印机:",
            where,
            "",
            "Restaurant 餐馆: ${state.restaurant?.name ?: "not linked yet 未关联"}",
            "Version: ${BuildConfig.VERSION_NAME} Android",
            "Printed: ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date())}",
            "",
            "中文打印正常 Chinese prints OK",
            "宫保鸡丁 x2   左宗棠鸡   酸辣汤",
            "0123456789 ABCDEFGHIJKLM $12.34",
        )
        // Both sizes scale with paper width: at 576 dots the padding is 24 px and the text size
        // about 26.2 px.
        val pad = dots / 24
        val line = dots.toFloat() / 22
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK; textSize = line; typeface = Typeface.DEFAULT_BOLD
        }
        // At 576 dots each row is (26.2 × 1.35) → 35 px.
        val lineHeight = (line * 1.35f).toInt()
        // listOfNotNull drops the printer line when printerName is null, leaving 13 or 14 rows;
        // with 14 at 576 dots the bitmap is 14 × 35 + 48 = 538 px tall.
        val height = lineHeight * lines.size + pad * 2
        val bmp = Bitmap.createBitmap(dots, height, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        val canvas = Canvas(bmp)
        lines.forEachIndexed { i, text ->
            paint.textSize = if (i == 0 || text == where) line * 1.25f else line
            val fit = ellipsize(text, paint, (dots - pad * 2).toFloat())
            // x centers the fitted text; the baseline sits 30% of a row above the bottom of row i,
            // leaving room for descenders.
            canvas.drawText(fit, (dots - paint.measureText(fit)) / 2, lineHeight * (i + 1) + pad - lineHeight * 0.3f, paint)
        }
        val mono = toMono(bmp)
        bmp.recycle()
        return mono
    }

    /**
     * Drops one trailing character at a time until the text plus an ellipsis fits; if nothing
     * fits, only the ellipsis is returned.
     */
    private fun ellipsize(text: String, paint: Paint, maxWidth: Float): String {
        if (paint.measureText(text) <= maxWidth) return text
        var s = text
        while (s.isNotEmpty() && paint.measureText("$s…") > maxWidth) s = s.dropLast(1)
        return "$s…"
    }
}
