/*
 * Converts decoded YUV_420_888 images into packed 8-bit RGB, turned upright by the track's
 * rotation. Each plane is read through its own row and pixel stride; chroma is subsampled 2x2.
 */
package app.media

import android.media.Image
import java.util.Arrays
import kotlin.math.max
import kotlin.math.roundToInt

object YuvConverter {
  /** Fills width x height RGB pixels of out with the upright frame, stretched to that size. */
  fun toRgb(image: Image, rotation: Int, out: ByteArray, width: Int, height: Int) {
    convert(image, rotation, out, width, 0, 0, width, height)
  }

  /**
   * Fits the upright frame inside width x height, centred, with black bands: below an aspect of 1
   * it is a centred band of that aspect's width, from 1 up it spans the width.
   */
  fun toRgbThumbnail(image: Image, rotation: Int, out: ByteArray, width: Int, height: Int) {
    Arrays.fill(out, 0, width * height * 3, 0)
    val turned = rotation == 90 || rotation == 270
    val aspect = (if (turned) image.height else image.width).toDouble() / (if (turned) image.width else image.height)
    if (aspect < 1.0) {
      val w = max(1, (width * aspect).roundToInt())
      convert(image, rotation, out, width, (width - w) / 2, 0, w, height)
    } else {
      val h = max(1, (height / aspect).roundToInt())
      convert(image, rotation, out, width, 0, (height - h) / 2, width, h)
    }
  }

  /** Draws the upright frame into the w x h box at (x0, y0) of an RGB image outWidth pixels wide. */
  private fun convert(image: Image, rotation: Int, out: ByteArray, outWidth: Int, x0: Int, y0: Int, w: Int, h: Int) {
    val iw = image.width
    val ih = image.height
    val turned = rotation == 90 || rotation == 270
    val uw = if (turned) ih else iw
    val uh = if (turned) iw else ih
    val (yPlane, uPlane, vPlane) = image.planes
    for (y in 0 until h) {
      val uy = y * uh / h
      for (x in 0 until w) {
        val ux = x * uw / w
        // Where the upright pixel lies in the stored frame.
        val sx: Int
        val sy: Int
        when (rotation) {
          90 -> { sx = uy; sy = ih - 1 - ux }
          180 -> { sx = iw - 1 - ux; sy = ih - 1 - uy }
          270 -> { sx = iw - 1 - uy; sy = ux }
          else -> { sx = ux; sy = uy }
        }
        val luma = 1.164 * (sample(yPlane, sx, sy) - 16)
        val u = sample(uPlane, sx / 2, sy / 2) - 128
        val v = sample(vPlane, sx / 2, sy / 2) - 128
        val o = ((y0 + y) * outWidth + x0 + x) * 3
        out[o] = clamp(luma + 1.596 * v)
        out[o + 1] = clamp(luma - 0.813 * v - 0.391 * u)
        out[o + 2] = clamp(luma + 2.018 * u)
      }
    }
  }

  private fun sample(plane: Image.Plane, x: Int, y: Int) =
    plane.buffer.get(y * plane.rowStride + x * plane.pixelStride).toInt() and 255

  private fun clamp(value: Double) = value.toInt().coerceIn(0, 255).toByte()
}
