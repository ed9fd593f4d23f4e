package app.media

import example.Media
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaJobsTest : HostTest() {
  @Test fun probeGivesTheClipsRealFacts() {
    val clip = Media.y4m(file("a.y4m"), 64, 36, 25, 50) { 0xff0000 }
    Media.wav(file("a.wav"), 16000, 1, 2.0) { 0.0 }
    val meta = call("probe", "file://$clip") as Map<*, *>
    assertEquals(mapOf("durationSec" to 2.0, "width" to 64, "height" to 36, "fps" to 25, "hasAudio" to true), meta)
  }
}
