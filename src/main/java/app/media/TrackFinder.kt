/*
 * Finds the first track of a kind in a MediaExtractor by its MIME type prefix.
 */
package app.media

import android.media.MediaExtractor
import android.media.MediaFormat

object TrackFinder {
  /** The index of the first video/… track, or -1 when there is none. */
  fun findVideoTrack(extractor: MediaExtractor) = findTrack(extractor, "video/")

  /** The index of the first audio/… track, or -1 when there is none. */
  fun findAudioTrack(extractor: MediaExtractor) = findTrack(extractor, "audio/")

  private fun findTrack(extractor: MediaExtractor, prefix: String) =
    (0 until extractor.trackCount).firstOrNull {
      extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(prefix) == true
    } ?: -1
}
