package app.media

import example.Media
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranscribeTest : HostTest() {
  private val clip = Media.y4m(file("talk.y4m"), 64, 36, 25, 100) { 0x808080 }

  @Test fun transcribeGivesTheWordsAndTheirTimes() {
    Media.wav(file("talk.wav"), 16000, 1, 4.0, Media.bursts(220.0, 0.6, 0.3))
    val result = call("transcribe", clip, listOf("hello there", "world"), 2.0) as Map<*, *>
    // With three biasing words named in turn, the fourth sound wraps back to hello.
    assertEquals("hello there world hello", result["text"])
    val words = listOf("hello" to 0.0, "there" to 0.6, "world" to 1.2, "hello" to 1.8)
    assertEquals(words.map { (text, t) -> mapOf("text" to text, "t" to t) }, result["words"])
  }

  @Test fun transcribeRejectsARecognizerErrorAndAClipWithoutAudio() {
    assertEquals("no audio track", assertThrows(IllegalArgumentException::class.java) { call("transcribe", clip, listOf("hi"), 2.0) }.message)
    Media.wav(file("talk.wav"), 16000, 1, 4.0) { 0.0 }
    // Silent audio yields no word, so the recognizer reports ERROR_NO_MATCH, which is 7.
    val error = assertThrows(IllegalStateException::class.java) { call("transcribe", clip, listOf("hi"), 2.0) }
    assertEquals("speech recognition failed: error 7", error.message)
  }
}
