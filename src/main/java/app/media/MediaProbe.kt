/*
 * Reads a clip's basic facts with MediaExtractor, and writes a thumbnail of one of its frames with
 * MediaMetadataRetriever.
 */
package app.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

object MediaProbe {
  /**
   * Duration in seconds, width and height as the clip is shown (swapped for a 90 or 270 rotation),
   * frame rate and whether it has an audio track.
   */
  fun probe(path: String): Map<String, Any?> {
    val extractor = MediaExtractor()
    try {
      extractor.setDataSource(path)
      val track = TrackFinder.findVideoTrack(extractor)
      require(track >= 0) { "no video track in $path" }
      val format = extractor.getTrackFormat(track)
      val rotation = if (format.containsKey(MediaFormat.KEY_ROTATION)) format.getInteger(MediaFormat.KEY_ROTATION) else 0
      val turned = rotation == 90 || rotation == 270
      val width = format.getInteger(MediaFormat.KEY_WIDTH)
      val height = format.getInteger(MediaFormat.KEY_HEIGHT)
      return mapOf(
        "durationSec" to (if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) / 1_000_000.0 else 0.0),
        "width" to if (turned) height else width,
        "height" to if (turned) width else height,
        "fps" to format.getNumber(MediaFormat.KEY_FRAME_RATE),
        "hasAudio" to (TrackFinder.findAudioTrack(extractor) >= 0),
      )
    } finally {
      extractor.release()
    }
  }

  /** Writes the frame at timeSec, its longer side scaled to size px, as a JPEG in the cache dir. */
  fun thumbnail(context: Context, path: String, timeSec: Double, size: Int): String {
    val retriever = MediaMetadataRetriever()
    try {
      retriever.setDataSource(path)
      val frame = retriever.getFrameAtTime((timeSec * 1_000_000).toLong(), MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        ?: throw IllegalStateException("no frame at $timeSec s in $path")
      val scale = size.toDouble() / max(frame.width, frame.height)
      val thumb = Bitmap.createScaledBitmap(frame, max(1, (frame.width * scale).roundToInt()), max(1, (frame.height * scale).roundToInt()), true)
      val file = File(context.cacheDir, "thumb-${System.currentTimeMillis()}.jpg")
      file.outputStream().use { thumb.compress(Bitmap.CompressFormat.JPEG, 90, it) }
      return Uri.fromFile(file).toString()
    } finally {
      retriever.release()
    }
  }
}
