/*
 * Stand-in for the analysis engine that AuraModule calls as Engine: outside code that can't be
 * had here. It answers from its input with plain measures: per-frame brightness and motion, a
 * best window per clip, energy onsets as beats, and templates scored against both.
 */
package fourcents.aura

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object Engine {
  private const val TEMPLATES = """[
    {"id":"clean","name":"Clean","motion":"kenburns","beatPunch":0.2,"grade":{"contrast":1.05,"brightness":0.02,"saturation":1.05,"gamma":1.0,"temperature":0.0,"vignette":0.1,"grain":0.0,"sharpen":0.2,"filmic":0.0}},
    {"id":"moody","name":"Moody","motion":"drift","beatPunch":0.0,"grade":{"contrast":1.15,"brightness":-0.05,"saturation":0.8,"gamma":1.1,"temperature":-0.1,"vignette":0.4,"grain":0.15,"sharpen":0.1,"filmic":0.6}},
    {"id":"punchy","name":"Punchy","motion":"punch","beatPunch":1.0,"grade":{"contrast":1.2,"brightness":0.05,"saturation":1.25,"gamma":0.95,"temperature":0.05,"vignette":0.15,"grain":0.05,"sharpen":0.4,"filmic":0.2}},
    {"id":"warm","name":"Warm","motion":"push","beatPunch":0.5,"grade":{"contrast":1.0,"brightness":0.03,"saturation":1.1,"gamma":1.0,"temperature":0.2,"vignette":0.2,"grain":0.1,"sharpen":0.1,"filmic":0.3}}
  ]"""

  fun version() = "engine-stand-in 1.0"

  fun builtinTemplates() = JSONArray(TEMPLATES).toString()

  /** Frames are count images of width*height RGB bytes, sampled at fps. */
  fun analyseClip(
    pixels: ByteArray, count: Int, width: Int, height: Int, fps: Int, uri: String, metaJson: String,
    pcm: ShortArray?, sampleRate: Int, channels: Int,
  ): String {
    val size = width * height * 3
    val byte = { i: Int -> pixels[i].toInt() and 255 }
    val brightness = DoubleArray(count) { f ->
      (0 until width * height).sumOf { p -> val o = f * size + p * 3; 0.299 * byte(o) + 0.587 * byte(o + 1) + 0.114 * byte(o + 2) } / 255.0 / (width * height)
    }
    val motion = DoubleArray(count) { f ->
      if (f == 0) 0.0 else (0 until size).sumOf { abs(byte(f * size + it) - byte((f - 1) * size + it)) } / 255.0 / size
    }
    val meta = JSONObject(metaJson)
    // The best window is up to 3 s of frames whose light is nearest mid-grey and whose motion is highest.
    val duration = meta.optDouble("durationSec", count.toDouble() / fps)
    val window = min(3.0, duration)
    val span = max(1, (window * fps).roundToInt())
    val score = DoubleArray(count) { 1.0 - abs(brightness[it] - 0.5) + motion[it] }
    val best = (0..max(0, count - span)).maxByOrNull { s -> (s until min(count, s + span)).sumOf { score[it] } } ?: 0
    val start = max(0.0, min(best.toDouble() / fps, duration - window))
    val out = JSONObject().put("uri", uri).put("meta", meta).put("fps", fps)
      .put("brightness", JSONArray(brightness)).put("motion", JSONArray(motion))
      .put("meanBrightness", brightness.average()).put("meanMotion", motion.average())
      .put("bestStartSec", start).put("bestEndSec", start + window)
    if (pcm != null && pcm.isNotEmpty()) out.put("audioLevel", sqrt(pcm.sumOf { it.toDouble() * it } / pcm.size) / 32768.0)
    return out.toString()
  }

  /** Beats are energy onsets in 20 ms blocks: twice as loud as the 0.5 s before, at least 0.25 s apart. */
  fun analyseAudio(pcm: ShortArray, sampleRate: Int, channels: Int): String {
    val ch = max(1, channels)
    val hop = max(1, sampleRate / 50)
    val energy = DoubleArray(pcm.size / ch / hop) { b -> (b * hop * ch until (b + 1) * hop * ch).sumOf { pcm[it].toDouble() * pcm[it] } / (hop * ch) }
    val mean = energy.average()
    val beats = mutableListOf<Double>()
    for (b in energy.indices) {
      val before = if (b == 0) 0.0 else (max(0, b - 25) until b).sumOf { energy[it] } / (b - max(0, b - 25))
      val t = b * hop.toDouble() / sampleRate
      if (energy[b] > 2 * before && energy[b] > 0.5 * mean && (beats.isEmpty() || t - beats.last() >= 0.25)) beats += t
    }
    val gaps = beats.zipWithNext { a, b -> b - a }.sorted()
    return JSONObject().put("durationSec", pcm.size / ch / sampleRate.toDouble()).put("beats", JSONArray(beats))
      .put("bpm", if (gaps.isEmpty()) 0.0 else 60.0 / gaps[gaps.size / 2]).toString()
  }

  /** analysis is { "clips": [analyseClip results], "audio": analyseAudio result (optional) }. */
  fun direct(analysis: String, prompt: String?, templates: String): String {
    val a = JSONObject(analysis)
    val clips = a.getJSONArray("clips")
    val beats = a.optJSONObject("audio")?.optJSONArray("beats") ?: JSONArray()
    val beatTimes = List(beats.length()) { beats.getDouble(it) }
    val audioStart = beatTimes.firstOrNull() ?: 0.0
    val segments = JSONArray()
    var end = 0.0
    for (i in 0 until clips.length()) {
      val clip = clips.getJSONObject(i)
      val inSec = clip.getDouble("bestStartSec")
      var duration = clip.getDouble("bestEndSec") - inSec
      val transitionSec = if (i == 0) 0.0 else 0.3
      // The renderer overlaps a transition with the segment before it.
      val start = end - min(transitionSec, duration * 0.5)
      // Cut on the last beat of the window that keeps at least half of it.
      beatTimes.map { it - audioStart - start }.lastOrNull { it >= duration / 2 && it <= duration }?.let { duration = it }
      segments.put(
        JSONObject().put("file", clip.getString("uri")).put("inSec", inSec).put("outSec", inSec + duration)
          .put("durationSec", duration).put("transition", if (i == 0) "cut" else "dissolve")
          .put("transitionSec", transitionSec).put("focusX", focusX(clip.getJSONObject("meta")))
      )
      end = start + duration
    }
    val all = list(templates)
    return JSONObject().put("template", all.firstOrNull { mentions(prompt, it) } ?: all.first()).put("segments", segments)
      .put("beats", beats).put("audioStartSec", audioStart).toString()
  }

  /** Template ids, best first: light near the clips' brightness, beat punch near their energy. */
  fun recommend(analysis: String, prompt: String?, templates: String): String {
    val a = JSONObject(analysis)
    val clips = a.getJSONArray("clips").let { c -> List(c.length()) { c.getJSONObject(it) } }
    val light = clips.map { it.getDouble("meanBrightness") }.average()
    val bpm = a.optJSONObject("audio")?.optDouble("bpm", 0.0) ?: 0.0
    val energy = (clips.map { it.getDouble("meanMotion") }.average() * 10 + max(0.0, bpm - 90) / 60).coerceIn(0.0, 1.0)
    val ranked = list(templates).sortedByDescending { t ->
      val tLight = 0.5 + 5 * t.getJSONObject("grade").optDouble("brightness", 0.0)
      (if (mentions(prompt, t)) 1.0 else 0.0) - abs(light - tLight) - abs(energy - t.optDouble("beatPunch", 0.0))
    }
    return JSONArray(ranked.map { it.getString("id") }).toString()
  }

  private fun list(templates: String) = JSONArray(templates).let { t -> List(t.length()) { t.getJSONObject(it) } }

  private fun mentions(prompt: String?, t: JSONObject) =
    prompt != null && (prompt.contains(t.getString("id"), true) || prompt.contains(t.getString("name"), true))

  /** The mean x of the faces found, or the centre when there are none. */
  private fun focusX(meta: JSONObject): Double {
    val faces = meta.optJSONArray("faces") ?: JSONArray()
    val x = meta.optJSONArray("faceX") ?: JSONArray()
    val found = (0 until min(faces.length(), x.length())).filter { faces.getDouble(it) > 0 }.map { x.getDouble(it) }
    return if (found.isEmpty()) 0.5 else found.average()
  }
}
