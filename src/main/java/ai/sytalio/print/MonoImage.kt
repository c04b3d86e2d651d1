package ai.sytalio.print

/** A 1-bit image, [widthBytes] bytes a row, 1 = black, MSB leftmost (the `GS v 0` layout). */
class MonoImage(val widthBytes: Int, val height: Int, val data: ByteArray)
