/*
 * Checks YuvConverter on a 4x2 frame with a dark left column: each rotation turns it upright into
 * RGB, and the thumbnail form scales it into an 8x8 box between black bands.
 */
package app.media

import device.YuvImage
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YuvConverterTest {
  /** A 4x2 grey frame: luma 16 (black) on the left column, 235 (white) elsewhere. */
  private val image = YuvImage(ByteBuffer.wrap(ByteArray(8) { if (it % 4 == 0) 16 else 235.toByte() } + ByteArray(4) { 128.toByte() }), 4, 2)

  /**
   * # marks a pixel whose red byte is under 128.
   */
  private fun dark(rgb: ByteArray, width: Int) = List(rgb.size / 3 / width) { y -> String(CharArray(width) { x -> if (rgb[(y * width + x) * 3].toInt() and 255 < 128) '#' else '.' }) }

  @Test fun toRgbTurnsTheFrameUpright() {
    val expected = mapOf(0 to listOf("#...", "#..."), 90 to listOf("##", "..", "..", ".."), 180 to listOf("...#", "...#"), 270 to listOf("..", "..", "..", "##"))
    for ((rotation, rows) in expected) {
      val out = ByteArray(rows.size * rows[0].length * 3)
      YuvConverter.toRgb(image, rotation, out, rows[0].length, rows.size)
      assertEquals("rotation $rotation", rows, dark(out, rows[0].length))
    }
  }

  @Test fun toRgbThumbnailFitsTheUprightFrameBetweenBlackBands() {
    val wide = ByteArray(8 * 8 * 3)
    YuvConverter.toRgbThumbnail(image, 0, wide, 8, 8)
    // Scaled by 2 to 8x4, the frame leaves two black rows above and below.
    assertEquals(listOf("########", "########", "##......", "##......", "##......", "##......", "########", "########"), dark(wide, 8))
    val tall = ByteArray(8 * 8 * 3)
    YuvConverter.toRgbThumbnail(image, 90, tall, 8, 8)
    // Turned by 90 to 2x4 and scaled to 4x8, it leaves two black columns each side; its dark row
    // fills the top.
    assertEquals(List(8) { if (it < 2) "########" else "##....##" }, dark(tall, 8))
  }
}
