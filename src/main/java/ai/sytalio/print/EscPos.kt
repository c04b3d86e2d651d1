package ai.sytalio.print

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * ESC/POS bytes for a ticket: initialise, the body as a raster image sent in
 * bands, and the status request.
 */
object EscPos {

  /** Rows per raster band. */
  private const val BAND_ROWS = 128

  /** `ESC @` — initialise the printer. */
  val INIT: ByteArray = byteArrayOf(0x1b, 0x40)

  /** `DLE EOT 1` — transmit printer status. */
  val STATUS_REQUEST: ByteArray = byteArrayOf(0x10, 0x04, 0x01)

  /** `GS I n` — transmit printer information. */
  fun infoRequest(n: Int): ByteArray = byteArrayOf(0x1d, 0x49, n.toByte())

  /** Body as bytes: the ESC/POS init, the raster bands, the feed-and-cut. */
  @Throws(IOException::class)
  fun imageTicket(image: MonoImage): ByteArray {
    val out = ByteArrayOutputStream(image.data.size + 64)
    out.write(INIT)
    // Feed before the image.
    out.write(byteArrayOf(0x1b, 0x64, 0x06))
    writeRaster(out, image)
    // Feed, then cut.
    out.write(byteArrayOf(0x1b, 0x64, 0x06))
    out.write(byteArrayOf(0x1d, 0x56, 0x00))
    return out.toByteArray()
  }

  /** `GS v 0 m xL xH yL yH`, in bands of at most [BAND_ROWS] rows, top to bottom. */
  @Throws(IOException::class)
  fun writeRaster(out: ByteArrayOutputStream, image: MonoImage) {
    val widthBytes = image.widthBytes
    var top = 0
    while (top < image.height) {
      val rows = minOf(BAND_ROWS, image.height - top)
      out.write(
        byteArrayOf(
          0x1d, 0x76, 0x30, 0,
          (widthBytes and 0xff).toByte(), (widthBytes shr 8).toByte(),
          (rows and 0xff).toByte(), (rows shr 8).toByte(),
        ),
      )
      out.write(image.data, top * widthBytes, widthBytes * rows)
      top += rows
    }
  }

  /**
   * Pack luminance (0..255, row-major) into 1 bit per pixel, 1 = black, MSB
   * leftmost — the `GS v 0` convention. Pixels darker than [threshold] are black.
   */
  fun pack(luminance: IntArray, width: Int, height: Int, threshold: Int = 160): MonoImage {
    val widthBytes = (width + 7) / 8
    val data = ByteArray(widthBytes * height)
    for (y in 0 until height) {
      val srcRow = y * width
      val dstRow = y * widthBytes
      for (x in 0 until width) {
        if (luminance[srcRow + x] < threshold) {
          data[dstRow + x / 8] = (data[dstRow + x / 8].toInt() or (0x80 ushr (x % 8))).toByte()
        }
      }
    }
    return MonoImage(widthBytes, height, data)
  }

  /**
   * Cut the blank margin off the BOTTOM of a ticket, keeping at most [keep]
   * blank rows after the last marked one.
   */
  fun trimBottom(image: MonoImage, keep: Int = 24): MonoImage {
    var last = image.height - 1
    while (last >= 0 && isBlankRow(image, last)) last--
    val rows = (last + 1 + keep).coerceAtMost(image.height)
    if (rows == image.height) return image
    return MonoImage(
      image.widthBytes,
      rows,
      image.data.copyOf(image.widthBytes * rows),
    )
  }

  private fun isBlankRow(image: MonoImage, y: Int): Boolean {
    val start = y * image.widthBytes
    for (i in start until start + image.widthBytes) if (image.data[i].toInt() != 0) return false
    return true
  }

  /** True if a byte has the shape of a `DLE EOT` status reply. */
  fun isStatusReply(b: Int): Boolean =
    (b and 0x93) == 0x12
}
