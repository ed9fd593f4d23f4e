/*
 * Transcribes the speech of a file's audio track with the device's speech recognizer, on-device
 * where available. The audio reaches the recognizer as raw 16-bit PCM decoded by PcmDecoder,
 * biased toward the given phrases, with word timings asked for. The recognizer is driven from the
 * main thread while the caller waits for its answer.
 */
package app.media

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognitionPart
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

object Transcriber {
  /** The whole text, and its words as { text, t } with t the word's start in seconds. */
  fun transcribe(context: Context, path: String, phrases: List<String>, durationSec: Double): Map<String, Any?> {
    val audio = PcmDecoder.INSTANCE.decodeToPcm(path, 0.0, durationSec)
    // At most durationSec of audio reaches the recognizer.
    val bytes = minOf(audio.pcm.size.toLong(), (durationSec * audio.sampleRate).toLong() * audio.channelCount * 2).toInt()
    val pcmFile = File(context.cacheDir, "transcribe-${System.nanoTime()}.pcm")
    pcmFile.writeBytes(audio.pcm.copyOf(bytes))
    val source = ParcelFileDescriptor.open(pcmFile, ParcelFileDescriptor.MODE_READ_ONLY)
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
      .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
      .putExtra(RecognizerIntent.EXTRA_REQUEST_WORD_TIMING, true)
      .putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, ArrayList(phrases))
      .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, source)
      .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, audio.sampleRate)
      .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, audio.channelCount)
      .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
    val answer = CompletableFuture<Bundle>()
    val main = Handler(Looper.getMainLooper())
    var recognizer: SpeechRecognizer? = null
    main.post {
      recognizer = (if (SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        else SpeechRecognizer.createSpeechRecognizer(context)).apply {
        setRecognitionListener(object : RecognitionListener {
          override fun onResults(results: Bundle) { answer.complete(results) }
          override fun onError(error: Int) { answer.completeExceptionally(IllegalStateException("speech recognition failed: error $error")) }
          override fun onReadyForSpeech(params: Bundle?) {}
          override fun onBeginningOfSpeech() {}
          override fun onRmsChanged(rmsdB: Float) {}
          override fun onBufferReceived(buffer: ByteArray?) {}
          override fun onEndOfSpeech() {}
          override fun onPartialResults(partialResults: Bundle?) {}
          override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        startListening(intent)
      }
    }
    try {
      val results = try { answer.get(5, TimeUnit.MINUTES) } catch (e: ExecutionException) { throw e.cause!! }
      val parts = results.getParcelableArrayList(SpeechRecognizer.RECOGNITION_PARTS, RecognitionPart::class.java).orEmpty()
      return mapOf(
        "text" to results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty(),
        "words" to parts.map { mapOf("text" to it.rawText, "t" to it.timestampMillis / 1000.0) },
      )
    } finally {
      main.post { recognizer?.destroy() }
      source.close()
      pcmFile.delete()
    }
  }
}
