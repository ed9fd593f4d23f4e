package app.media

import android.app.Application
import expo.await
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import kotlin.math.roundToInt
import org.robolectric.RuntimeEnvironment

/** AuraModule as its host runs it, on the device stand-in, and media files made by code. */
open class HostTest {
  val app: Application = RuntimeEnvironment.getApplication()
  val module = AuraModule().also { it.appContext.reactContext = app }
  val events: MutableList<Map<String, Any?>> = Collections.synchronizedList(mutableListOf())
  private val definition = module.definition().also { module.eventListener = { _, body -> events += body } }

  fun start(name: String, vararg args: Any?) = definition.functions.getValue(name).call(args.toList())

  fun call(name: String, vararg args: Any?) = await(start(name, *args))

  fun file(name: String) = File(app.cacheDir, name)

  /** A YUV4MPEG2 clip of solid frames, frame i in the RGB colour color(i). */
  fun y4m(name: String, width: Int, height: Int, fps: Int, frames: Int, color: (Int) -> Int): String {
    val out = file(name)
    out.outputStream().buffered().use { s ->
      s.write("YUV4MPEG2 W$width H$height F$fps:1 Ip A1:1 C420jpeg\n".toByteArray())
      for (i in 0 until frames) {
        val c = color(i)
        val (r, g, b) = Triple(c shr 16 and 255, c shr 8 and 255, c and 255)
        val y = (16 + 0.257 * r + 0.504 * g + 0.098 * b).roundToInt()
        val u = (128 - 0.148 * r - 0.291 * g + 0.439 * b).roundToInt()
        val v = (128 + 0.439 * r - 0.368 * g - 0.071 * b).roundToInt()
        val chroma = ((width + 1) / 2) * ((height + 1) / 2)
        s.write("FRAME\n".toByteArray())
        s.write(ByteArray(width * height) { y.toByte() })
        s.write(ByteArray(chroma) { u.toByte() })
        s.write(ByteArray(chroma) { v.toByte() })
      }
    }
    return out.path
  }

  /** A 16-bit PCM WAV of seconds of sound, each channel sample(t) in -1..1. */
  fun wav(name: String, rate: Int, channels: Int, seconds: Double, sample: (Double) -> Double): String {
    val frames = (rate * seconds).toInt()
    val data = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until frames) repeat(channels) { data.putShort((sample(i.toDouble() / rate) * 32767).roundToInt().toShort()) }
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
      .put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVEfmt ".toByteArray()).putInt(16)
      .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
      .put("data".toByteArray()).putInt(data.capacity())
    val out = file(name)
    DataOutputStream(out.outputStream()).use { it.write(header.array()); it.write(data.array()) }
    return out.path
  }
}
