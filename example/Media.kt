/*
 * Media files made by code, in the formats that the device stand-in reads: YUV4MPEG2 clips of
 * solid colour frames, and 16-bit PCM WAV sound. demo() makes the files that example/calls.json
 * names.
 */
package example

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

object Media {
  /** A YUV4MPEG2 clip (4:2:0) of solid frames, frame i in the RGB colour color(i). */
  fun y4m(path: String, width: Int, height: Int, fps: Int, frames: Int, color: (Int) -> Int): String {
    val chroma = ((width + 1) / 2) * ((height + 1) / 2)
    File(path).outputStream().buffered().use { out ->
      out.write("YUV4MPEG2 W$width H$height F$fps:1 Ip A1:1 C420jpeg\n".toByteArray())
      for (i in 0 until frames) {
        val c = color(i)
        val (r, g, b) = Triple(c shr 16 and 255, c shr 8 and 255, c and 255)
        out.write("FRAME\n".toByteArray())
        out.write(ByteArray(width * height) { (16 + 0.257 * r + 0.504 * g + 0.098 * b).roundToInt().toByte() })
        out.write(ByteArray(chroma) { (128 - 0.148 * r - 0.291 * g + 0.439 * b).roundToInt().toByte() })
        out.write(ByteArray(chroma) { (128 + 0.439 * r - 0.368 * g - 0.071 * b).roundToInt().toByte() })
      }
    }
    return path
  }

  /** A 16-bit PCM WAV of seconds of sound, every channel sample(t) in -1..1 at t seconds. */
  fun wav(path: String, rate: Int, channels: Int, seconds: Double, sample: (Double) -> Double): String {
    val frames = (rate * seconds).toInt()
    val data = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
      .put("RIFF".toByteArray()).putInt(36 + frames * channels * 2).put("WAVEfmt ".toByteArray()).putInt(16)
      .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
      .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(frames * channels * 2)
    for (i in 0 until frames) repeat(channels) { data.putShort((sample(i.toDouble() / rate) * 32767).roundToInt().toShort()) }
    File(path).writeBytes(data.array())
    return path
  }

  /** Bursts of a tone: on for the first `on` seconds of every `every` seconds. */
  fun bursts(hz: Double, every: Double, on: Double) = { t: Double -> if (t % every < on) 0.5 * sin(2 * PI * hz * t) else 0.0 }

  /** A bright, fast clip with speech-like sound, a dark, slow one, and a music track at 120 bpm. */
  fun demo(dir: File) {
    dir.mkdirs()
    y4m("$dir/bright.y4m", 36, 64, 25, 100) { listOf(0xffd040, 0xff7030, 0xfff0a0)[it / 3 % 3] }
    wav("$dir/bright.wav", 8000, 1, 4.0, bursts(220.0, 0.6, 0.3))
    y4m("$dir/dark.y4m", 64, 36, 25, 100) { if (it < 50) 0x102040 else 0x122242 }
    wav("$dir/music.wav", 8000, 2, 8.0, bursts(880.0, 0.5, 0.06))
  }
}
