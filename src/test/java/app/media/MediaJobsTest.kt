/*
 * Drives the module's media calls on clips and sounds generated per test in the cache dir, and
 * checks each result against numbers that follow from how the media was made. The JSON strings
 * returned by analyseClip and analyseAudio are passed back into direct and recommend, so some
 * tests chain several calls.
 */
package app.media

import example.Media
import java.io.File
import java.net.URI
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaJobsTest : HostTest() {
  private fun clip(name: String, fps: Int, frames: Int, color: (Int) -> Int) = Media.y4m(file(name), 64, 36, fps, frames, color)

  /**
   * Stereo, 8 kHz, 8 s, with an 880 Hz burst starting every 0.5 s: onsets at 0, 0.5 … 7.5 give
   * sixteen beats, and 60 / 0.5 = 120 bpm.
   */
  private fun music() = Media.wav(file("music.wav"), 8000, 2, 8.0, Media.bursts(880.0, 0.5, 0.06))

  @Test fun probeGivesTheClipsRealFacts() {
    val clip = clip("a.y4m", 25, 50) { 0xff0000 }
    Media.wav(file("a.wav"), 16000, 1, 2.0) { 0.0 }
    // 50 frames at 25 fps give 2.0 s; the test writes a.wav beside a.y4m and expects hasAudio to
    // be true.
    val meta = call("probe", "file://$clip") as Map<*, *>
    assertEquals(mapOf("durationSec" to 2.0, "width" to 64, "height" to 36, "fps" to 25, "hasAudio" to true), meta)
  }

  @Test fun probeOfAMissingFileRejectsItsPromise() {
    assertThrows(Exception::class.java) { call("probe", file("missing.y4m")) }
  }

  @Test fun thumbnailIsTheFrameAtThatTimeScaledToSize() {
    val clip = clip("b.y4m", 25, 50) { if (it < 25) 0xff0000 else 0x00ff00 }
    // 1.2 s is frame 30 at 25 fps, past the switch to green at frame 25. Scaling the 64x36 frame
    // so its longer side is 32 gives 32x18, and (16, 9) is its centre.
    val jpeg = ImageIO.read(File(URI(call("thumbnail", clip, 1.2, 32) as String)))
    assertEquals(32 to 18, jpeg.width to jpeg.height)
    val rgb = jpeg.getRGB(16, 9)
    assertTrue("green: %06x".format(rgb and 0xffffff), (rgb shr 8 and 255) > 200 && (rgb shr 16 and 255) < 60)
  }

  @Test fun analyseClipReadsTheFramesPixels() {
    val clip = clip("c.y4m", 8, 16) { if (it % 2 == 0) 0xffffff else 0x000000 }
    Media.wav(file("c.wav"), 8000, 1, 2.0) { -0.25 }
    // 16 frames at 8 fps span the 2 s asked for, giving one brightness per frame that alternates 1
    // and 0; the constant −0.25 sound gives a level of 0.25.
    val analysis = JSONObject(call("analyseClip", clip, 2.0) as String)
    assertEquals(0.25, analysis.getDouble("audioLevel"), 0.001)
    val brightness = analysis.getJSONArray("brightness")
    assertEquals(16, brightness.length())
    for (i in 0 until 16) assertEquals(if (i % 2 == 0) 1.0 else 0.0, brightness.getDouble(i), 0.02)
    assertEquals(2.0, analysis.getJSONObject("meta").getDouble("durationSec"), 0.0)
    assertTrue(events.any { it["job"] == clip && it["stage"] == "frames" })
  }

  @Test fun analyseAudioFindsTheBeats() {
    val audio = JSONObject(call("analyseAudio", music(), 8.0) as String)
    assertEquals(JSONArray(List(16) { it * 0.5 }).toString(), audio.getJSONArray("beats").toString())
    assertEquals(120.0, audio.getDouble("bpm"), 0.01)
  }

  @Test fun versionAndBuiltinTemplates() {
    assertTrue((call("version") as String).isNotEmpty())
    val templates = JSONArray(call("builtinTemplates") as String)
    for (i in 0 until templates.length()) {
      val template = templates.getJSONObject(i)
      // Every built-in template must use one of these four motions and carry a grade with a
      // contrast and a beatPunch.
      assertTrue(template.getString("motion") in listOf("kenburns", "push", "drift", "punch"))
      assertTrue(template.getJSONObject("grade").has("contrast") && template.has("beatPunch"))
    }
  }

  @Test fun directPlansTheClipsOnTheBeats() {
    val bright = call("analyseClip", clip("d.y4m", 25, 100) { listOf(0xffd040, 0x303030)[it / 3 % 2] }, 4.0)
    val dark = call("analyseClip", clip("e.y4m", 25, 100) { 0x102040 }, 4.0)
    val audio = call("analyseAudio", music(), 8.0)
    // The prompt, which names moody, selects that template; the order of the clips sets the order
    // of the segments.
    val plan = JSONObject(call("direct", """{"clips":[$bright,$dark],"audio":$audio}""", "something moody", call("builtinTemplates")) as String)
    assertEquals("moody", plan.getJSONObject("template").getString("id"))
    val segments = plan.getJSONArray("segments")
    assertEquals(listOf(file("d.y4m"), file("e.y4m")), List(2) { segments.getJSONObject(it).getString("file") })
    val second = segments.getJSONObject(1)
    assertEquals("dissolve", second.getString("transition"))
    assertEquals(second.getDouble("outSec") - second.getDouble("inSec"), second.getDouble("durationSec"), 1e-9)
    // Both cuts fall on beats, 3.0 and 5.5 s into the music: the second segment starts 0.3 s
    // before the first ends, under its dissolve.
    assertEquals(3.0, segments.getJSONObject(0).getDouble("durationSec"), 1e-9)
    // (5.5 − 3.0) + 0.3 s of overlap = 2.8 s.
    assertEquals(2.8, second.getDouble("durationSec"), 1e-9)
  }

  @Test fun recommendRanksDarkSlowAndBrightFastClipsApart() {
    val templates = call("builtinTemplates")
    val dark = call("analyseClip", clip("f.y4m", 25, 50) { 0x101020 }, 2.0)
    val bright = call("analyseClip", clip("g.y4m", 25, 50) { listOf(0xffe080, 0xff9040)[it / 4 % 2] }, 2.0)
    // With no prompt, the first id returned is the top recommendation for that single clip.
    val forDark = JSONArray(call("recommend", """{"clips":[$dark]}""", null, templates) as String)
    val forBright = JSONArray(call("recommend", """{"clips":[$bright]}""", null, templates) as String)
    assertEquals("moody", forDark.getString(0))
    assertEquals("punchy", forBright.getString(0))
  }
}
