package app.media

import example.Media
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGL::class])
class RenderTest : HostTest() {
  private val a = Media.y4m(file("a.y4m"), 64, 36, 25, 50) { 0xff8000 }
  private val b = Media.y4m(file("b.y4m"), 36, 64, 25, 50) { 0x0080ff }

  private fun plan(extra: String) = """{"template":{"grade":{"contrast":1.1},"motion":"push","beatPunch":0.5},"beats":[0,0.5,1,1.5],
    "segments":[{"file":"$a","inSec":0,"outSec":1,"durationSec":1},
      {"file":"file://$b","inSec":0.5,"outSec":1.5,"durationSec":1,"transition":"dissolve","transitionSec":0.3}]$extra}"""

  @Test fun renderWritesTheVideoAndAudioWithItsProgress() {
    val music = Media.wav(file("music.wav"), 8000, 1, 3.0, Media.bursts(440.0, 0.5, 0.1))
    val out = file("out/video.mp4")
    val captions = ""","overlays":[{"startSec":0.2,"endSec":1.5,"text":"hi there","words":[{"text":"hi","t":0.2},{"text":"there","t":0.8}]}]"""
    assertEquals(out, call("render", plan(captions), out, 90, 160, music, "j1"))
    assertEquals(listOf("audio", "video", "mux", "done"), events.filter { it["job"] == "j1" }.map { it["stage"] }.distinct())
    // 1.7 s: the mixed 16-bit PCM at 8 kHz, which the AAC stand-in passes through, and 51 frames
    // of 8 bytes from the video encoder stand-in.
    assertEquals(1.7 * 8000 * 2 + 51 * 8, File(out).length().toDouble(), 0.0)
  }

  @Test fun aPlanWithATextIntroAndACallToActionRendersToo() {
    val intro = ""","intro":{"startSec":0,"endSec":1,"words":["MEET","AURA"],"wordAtSec":[0.1,0.5],"palette":["#ffffff"]},"ctaKeyword":"guide","ctaSec":2"""
    val out = file("intro.mp4")
    assertEquals(out, call("render", plan(intro), out, 90, 160, null, "j2"))
    // The intro adds 1 s less its 0.12 s crossfade, the call to action 2.2 s: 4.78 s, 144 frames.
    assertEquals(144 * 8L, File(out).length())
  }

  @Test fun aSegmentsPushInZoomsWhateverTheTemplatesMotion() {
    val push = """{"template":{"grade":{},"motion":"kenburns"},"segments":[{"file":"$a","inSec":0,"outSec":1,"durationSec":1,"push":0.5}]}"""
    call("render", push, file("push.mp4"), 90, 160, null, "j4")
    // The last of 30 frames, u = 29/30: 1 + 0.5 * u²(3 - 2u).
    assertEquals(1.4984, RecordingGL.draws.last()["uZoom"]!!.toDouble(), 0.001)
  }

  @Test fun aTransitionLongerThanHalfTheIncomingSegmentIsDoneWhenTheOutgoingOneEnds() {
    val long = """{"template":{"grade":{}},"segments":[{"file":"$a","inSec":0,"outSec":1,"durationSec":1},
      {"file":"$b","inSec":0,"outSec":1,"durationSec":1,"transition":"dissolve","transitionSec":1}]}"""
    val first = RecordingGL.draws.size
    call("render", long, file("long.mp4"), 90, 160, null, "j5")
    // The overlap is capped at 0.5 s: frames 15 to 29 draw both segments. On frame 29, the last
    // with the outgoing one, the incoming one is all but opaque.
    val incoming = RecordingGL.draws.subList(first, RecordingGL.draws.size)[44]["uAlpha"]!!
    assertEquals(0.987, incoming.toDouble(), 0.001)
  }

  @Test fun cancelStopsTheRenderAndLeavesNoOutput() {
    val out = file("cancelled.mp4")
    val long = """{"template":{"grade":{}},"segments":[{"file":"$a","inSec":0,"outSec":600,"durationSec":600}]}"""
    val render = start("render", long, out, 90, 160, null, "j3")
    while (!render.isDone && events.none { it["job"] == "j3" && it["stage"] == "video" }) Thread.sleep(2)
    assertEquals(true, call("cancel", "j3"))
    assertEquals("cancelled", assertThrows(IllegalStateException::class.java) { expo.await(render) }.message)
    assertFalse(File(out).exists())
  }
}
