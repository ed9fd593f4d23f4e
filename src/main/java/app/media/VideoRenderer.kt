/*
 * Renders a JSON edit decision list into an H.264 MP4 on Android. The constructor parses the
 * template, beat, overlay, intro and segment data, then lays the segments out on a timeline.
 * render() steps through output time at 30 fps, drawing into the encoder's input surface. On each
 * frame it draws every active segment with grade, framing, motion, transition and effect
 * parameters, then the intro word card, the captions and the closing call-to-action on top.
 * drainEncoder moves encoded frames into a MediaMuxer and adds the pre-encoded audio once the
 * video format is known. Output goes to a ".part.mp4" file that replaces outPath only after
 * success.
 */
package app.media

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.GLES20
import android.os.PowerManager
import java.io.File
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The EDL is parsed eagerly, so a missing "template", "grade" or "segments" key, or a missing
 * required segment field, throws from the JSONObject getters during construction. The cancel flag
 * is shared with the caller and is read on every frame and during thermal waits.
 */
class VideoRenderer(private val ctx: Context, edlJson: String, private val outPath: String, private val width: Int, private val height: Int, private val audioPath: String?, private val cancel: AtomicBoolean) {
  private val edl = JSONObject(edlJson)
  private val fps = 30
  private val template = edl.getJSONObject("template")
  private val grade = template.getJSONObject("grade")
  private val motion = template.optString("motion", "kenburns")
  private val beatPunch = template.optDouble("beatPunch", 0.0)
  /**
   * Beats and downbeats are in seconds on the audio clock; applyMotion compares them with
   * audioStartSec - cutLeadSec + t. Flashes are compared directly with output time t.
   */
  private val beats = edl.optJSONArray("beats")?.let { a -> List(a.length()) { a.getDouble(it) } } ?: emptyList()
  private val downbeats = edl.optJSONArray("downbeats")?.let { a -> List(a.length()) { a.getDouble(it) } } ?: emptyList()
  private val flashes = edl.optJSONArray("flashes")?.let { a -> List(a.length()) { a.getDouble(it) } } ?: emptyList()
  // cutLeadSec aligns the audio-relative beat clock with output time.
  private val cutLeadSec = edl.optDouble("cutLeadSec", 0.0)
  private val overlays = edl.optJSONArray("overlays")?.let { a -> List(a.length()) { a.getJSONObject(it) } } ?: emptyList()
  /**
   * Any gradeChoice other than "original" enables per-segment colour correction. The template
   * grade from applyGrade is applied in both cases.
   */
  private val gradeEnabled = edl.optString("gradeChoice", "cinematic") != "original"
  private val intro: JSONObject? = edl.optJSONObject("intro")
  /**
   * The intro length is endSec minus startSec, so startSec 4.0 and endSec 6.5 give 2.5 s. A
   * "footage" background draws the intro over the segments instead of delaying them.
   */
  private val introSec = intro?.let { it.getDouble("endSec") - it.getDouble("startSec") } ?: 0.0
  private val introFootage = intro?.optString("background", "") == "footage"
  /**
   * crossfadeSec is how long the intro card and the first segment overlap. ctaHoldSec extends the
   * output past the last segment.
   */
  private val crossfadeSec = 0.12
  private val ctaHoldSec = 2.2
  /**
   * The call-to-action is enabled only when ctaKeyword is non-blank and a ctaSec key exists. The
   * value of ctaSec is not read, because the card always starts at totalSec.
   */
  private val cta: String? = edl.optString("ctaKeyword", "").let { k -> if (k.isBlank() || !edl.has("ctaSec")) null else k }

  /** A timed visual effect within a segment. */
  class Effect(val kind: String, val atSec: Double, val durSec: Double, val strength: Double)

  class ColorCorrection(
      val exposure: Float, val contrast: Float, val temperature: Float,
      val tint: Float, val saturation: Float
  )

  /**
   * timelineStart is the only mutable field and is assigned by the totalSec layout. Effect times
   * in fx are local to the segment, because callers pass time measured from timelineStart.
   */
  private class Segment(val file: String, val inSec: Double, private val outSec: Double, val durationSec: Double, val transition: String, val transitionSec: Double, private val speedStart: Double = 1.0, private val speedEnd: Double = 1.0, val fx: List<Effect> = emptyList(), val correction: ColorCorrection? = null, var timelineStart: Double = 0.0, val focusX: Double = 0.5, val push: Double = 0.0) {
    /**
     * Returns (fade, strength) for the first effect of this kind whose window contains t. The fade
     * falls quadratically from 1 at the start of the window to 0 at its end. For atSec 1.0, durSec
     * 0.5 and t 1.25: a = 0.5, so fade = 0.75. Effects with durSec ≤ 0 never match. When nothing
     * matches the result is (0,0), which every caller treats as off.
     */
    fun getEffectValue(kind: String, t: Double): Pair<Double, Double> {
      for (e in fx) {
        if (e.kind == kind && e.durSec > 0 && t >= e.atSec && t < e.atSec + e.durSec) {
          val a = (t - e.atSec) / e.durSec
          val fade = 1.0 - a * a
          return Pair(fade, e.strength)
        }
      }
      return Pair(0.0, 0.0)
    }

    /**
     * Converts segment-local time to seconds in the source file. During each freeze window x is
     * held at that freeze's atSec. After the window, x drops by the freeze's duration so the
     * source resumes from the frame where it stopped. The result is then scaled by the ramp's
     * average speed. Example: inSec 10, durationSec 4, speed 1→2, x 2: ramp is 0.5, avg is 1.25,
     * giving 12.5.
     */
    fun mapSourceTime(t: Double): Double {
      var x = t
      for (e in fx) { if (e.kind != "freeze") continue; if (t >= e.atSec) { if (t < e.atSec + e.durSec) x = e.atSec else x = t - e.durSec } }
      val ramp = if (durationSec > 0) (x / durationSec).coerceIn(0.0, 1.0) else 0.0
      // Average speed of a linear ramp over the elapsed time.
      val avg = speedStart + (speedEnd - speedStart) * ramp / 2.0
      return inSec + x * avg
    }
  }

  /**
   * Segments keep their JSON order, which matters because transitions and overlaps refer to the
   * previous index. Missing fx fields default to kind "" and strength 1.0. Missing correction
   * fields default to neutral values: 0 for additive ones, 1 for multiplicative ones.
   */
  private val segments: List<Segment> = run {
    val arr = edl.getJSONArray("segments")
    val out = mutableListOf<Segment>()
    for (i in 0 until arr.length()) {
      val s = arr.getJSONObject(i)
      val transition = s.optString("transition", "cut")
      // Capped at half the segment, as the overlap is, so a transition ends when the outgoing
      // segment does.
      val transitionSec = min(s.optDouble("transitionSec", 0.0), s.getDouble("durationSec") * 0.5)
      val fx = s.optJSONArray("fx")?.let { a -> List(a.length()) { j: Int -> a.getJSONObject(j).let { Effect(it.optString("kind", ""), it.optDouble("atSec", 0.0), it.optDouble("durSec", 0.0), it.optDouble("strength", 1.0)) } } } ?: emptyList()
      val c = s.optJSONObject("correct")
      val correction = c?.let { ColorCorrection(it.optDouble("exposure", 0.0).toFloat(), it.optDouble("contrast", 1.0).toFloat(), it.optDouble("temperature", 0.0).toFloat(), it.optDouble("tint", 0.0).toFloat(), it.optDouble("saturation", 1.0).toFloat()) }
      val seg = Segment(s.getString("file"), s.getDouble("inSec"), s.getDouble("outSec"), s.getDouble("durationSec"), transition, transitionSec, s.optDouble("speedStart", 1.0), s.optDouble("speedEnd", 1.0), fx, correction, 0.0, s.optDouble("focusX", 0.5), s.optDouble("push", 0.0))
      out.add(seg)
    }
    out
  }
  // Lay the segments out on the timeline; a transition overlaps the previous segment.
  private val totalSec: Double = run {
    // This initializer must stay after segments, since Kotlin runs property initializers in
    // declaration order. With an intro that has its own background, segments start crossfadeSec
    // before the intro ends. A 2.5 s intro puts the first segment at 2.38. A footage intro starts
    // the segments at 0.
    var t = if (intro != null && !introFootage) max(0.0, introSec - crossfadeSec) else 0.0
    for ((i, seg) in segments.withIndex()) {
      if (i > 0) {
        // A non-cut transition pulls the segment back over the previous one by transitionSec.
        // Example: A lasts 3 s from 0, and B has a 0.5 s dissolve, so B starts at 2.5. totalSec
        // ends up as the end of the last segment.
        val overlap = if (seg.transition != "cut") min(seg.transitionSec, seg.durationSec * 0.5) else 0.0
        t -= overlap
      }
      seg.timelineStart = t
      t += seg.durationSec
    }
    t
  }
  /**
   * During the CTA hold after totalSec no segment is active, so the card is drawn over black.
   */
  private val outputSec = totalSec + (if (cta != null) ctaHoldSec else 0.0)
  /**
   * The progress callback receives a fraction and a stage name: "audio", "video", "cooling", "mux"
   * or "done". This method blocks, including sleeping while the device is hot. On failure or
   * cancel it tears everything down before throwing.
   */
  fun render(progress: (Double, String) -> Unit) {
    require(segments.isNotEmpty()) { "EDL has no segments" }
    File(outPath).parentFile?.mkdirs()
    // A leftover part file is removed so the muxer starts clean. The real output is only touched
    // after a successful render.
    val part = File("$outPath.part.mp4"); if (part.exists()) part.delete()
    progress(0.0, "audio")
    // An explicit audioPath overrides the EDL's audioFile. A blank audioFile means no audio.
    val resolvedAudioPath = (audioPath ?: edl.optString("audioFile", "").ifBlank { null })?.let { p ->
        // file:// URIs are resolved to a filesystem path; plain paths pass straight through.
        if (p.startsWith("file://")) URI(p).path else p
    }
    // The audio start is moved back by cutLeadSec and clamped at 0. It is mixed for outputSec, so
    // the audio also covers the CTA hold. If the mix is null, aac is null and no audio track is
    // added.
    val pcm = EdlMixer.INSTANCE.render(resolvedAudioPath, max(0.0, edl.optDouble("audioStartSec", 0.0) - cutLeadSec), edl, outputSec)
    val aac = pcm?.let { AacEncoder.INSTANCE.encode(it) }
    // Bitrate is 9 Mbps when width ≥ 1080 and 4 Mbps otherwise. There is a keyframe every 2 s, and
    // input arrives through a Surface rather than byte buffers.
    val format = MediaFormat.createVideoFormat("video/avc", width, height).apply { setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface); setInteger(MediaFormat.KEY_BIT_RATE, if (width>=1080) 9_000_000 else 4_000_000); setInteger(MediaFormat.KEY_FRAME_RATE, fps); setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2) }
    val codec = MediaCodec.createEncoderByType("video/avc")
    // High profile at level 4.1 is tried first. If configure throws, the codec is reset, both keys
    // are set to null, and it is configured again. A throw from that second attempt propagates.
    try { format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh); format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel41); codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE) } catch (_: Throwable) { codec.reset(); format.setString(MediaFormat.KEY_PROFILE, null); format.setString(MediaFormat.KEY_LEVEL, null); codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE) }
    // Per the MediaCodec API, the input surface must be created after configure and before start.
    val input = codec.createInputSurface()
    codec.start()
    val muxer = MediaMuxer(part.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    // These are owned here but updated by drainEncoder through its callback. Tracks can only be
    // added once the encoder reports its output format, which happens partway through encoding.
    var videoTrack = -1; var audioTrack = -1; var muxing = false
    val eglOut = EGLCore(input)
    // There are two renderers built with different flags. scene draws decoded segment frames; top
    // draws the intro, caption and CTA textures.
    val scene = FilterRenderer(true)
    val top = FilterRenderer(false)
    GLES20.glViewport(0, 0, width, height)
    // Blending is enabled once, so alpha from transitions, fades and overlays composites over
    // whatever is already in the frame. Segments draw in index order, so an incoming segment lies
    // over the outgoing one.
    GLES20.glEnable(GLES20.GL_BLEND)
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    // Decoders are keyed by segment index. Each is created on the segment's first active frame,
    // seeked to inSec, and released once output time passes the segment's end. The maps below
    // cache caption texture names by overlay key.
    val sources = HashMap<Int, VideoFrameSource>()
    val overlayTextures = HashMap<String, Int>()
    val overlayLastUse = HashMap<String, Double>()
    val overlayWordIndex = HashMap<String, Int>()
    var wordTexture = 0
    var commentTexture = 0
    // Starting at -2 guarantees the first intro frame differs from every possible word index (-1
    // or more), so it always rasterises.
    var wordIndex = -2
    val info = MediaCodec.BufferInfo()
    var failure: Throwable? = null
    // Rounds up, so outputSec 10.01 gives ceil(300.3) = 301 frames.
    val totalFrames = ceil(outputSec * fps).toInt()
    try {
      for (frame in 0 until totalFrames) {
        if (cancel.get()) throw IllegalStateException("cancelled")
        val t = frame.toDouble()/fps
        GLES20.glClearColor(0f,0f,0f,1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // A segment is active on [timelineStart, timelineStart + durationSec). The 1e-6 tolerance
        // absorbs rounding between frame/fps and the computed starts. Two segments are active
        // during each overlap.
        val active = segments.indices.filter { t >= segments[it].timelineStart-1e-6 && t < segments[it].timelineStart+segments[it].durationSec }
        // Keys are collected into a list before removal, so the map is not modified while it is
        // being iterated.
        sources.entries.filter { (index, _) -> t >= segments[index].timelineStart + segments[index].durationSec }.map { it.key }.forEach { sources.remove(it)?.release() }
        for (index in active) {
          val segment = segments[index]
          val source = sources.getOrPut(index) { VideoFrameSource(segment.file).also { it.seek(segment.inSec) } }
          val localT = t - segment.timelineStart
          // Freezes and speed ramps reach the decoder only through this mapped source time.
          source.decodeUntil(segment.mapSourceTime(localT))
          // Parameters are rebuilt for every segment on every frame. Correction adds to
          // brightness, temperature and tint, and multiplies contrast and saturation.
          val p = FilterRenderer.FilterParams(); applyGrade(p, t.toFloat())
          if (gradeEnabled) segment.correction?.let { c -> p.brightness = p.brightness + c.exposure; p.contrast = p.contrast * c.contrast; p.temperature = p.temperature + c.temperature; p.tint = p.tint + c.tint; p.saturation = p.saturation * c.saturation }
          p.matrix = source.transformMatrix
          p.rotation = source.rotation
          // Order matters: applyMotion assigns zoom and pan, then the transition and effect steps
          // multiply or raise those values. Moving motion later would overwrite them.
          applyFrameFit(source, p, segment.focusX)
          applyMotion(p, segment, localT, t)
          // Progress of the incoming transition runs 0→1 over transitionSec; segment 0 never gets
          // one. Instead, after a non-footage intro, it fades in from white over crossfadeSec:
          // localT 0.06 gives fin 0.5 and white 0.25.
          if (index > 0 && segment.transition != "cut" && segment.transitionSec > 0 && localT<segment.transitionSec) applyTransitionIn(p, segment.transition, (localT/segment.transitionSec).coerceIn(0.0, 1.0))
          else if (index == 0 && intro != null && !introFootage && localT < crossfadeSec) { val fin = (1.0 - (localT / crossfadeSec).coerceIn(0.0, 1.0)).toFloat(); p.white = fin * fin }
          // Micro-flash: a timed white strobe blended over this frame.
          for (bt in flashes) {
            // Each flash within the last 0.25 s raises white to a quadratic falloff, so d = 0.125
            // gives 0.25. It applies to every active segment.
            val d = t - bt
            if (d >= 0.0 && d < 0.25) p.white = max(p.white, ((1.0 - d / 0.25) * (1.0 - d / 0.25)).toFloat())
          }
          // Once the next segment's transition has begun, this segment gets the matching
          // out-effect at the same progress. With next starting at 2.5 and transitionSec 0.5, t =
          // 2.75 gives 0.5. Because the overlap equals transitionSec, this segment ends exactly
          // when the progress reaches 1.
          if (index+1<segments.size) { val next=segments[index+1]; if (next.transition != "cut" && next.transitionSec>0 && t>=next.timelineStart) applyTransitionOut(p, next.transition, ((t-next.timelineStart)/next.transitionSec).coerceIn(0.0, 1.0)) }
          // Effects run last so shake and zoom blur act on the final zoom.
          applyEffects(p, segment, localT, frame); scene.draw(source.textureId, p)
        }
        // The active word is the last one whose wordAtSec is at or before t + startSec, because
        // word times are on the audio clock. The card is re-rasterised only when the word changes.
        // Index -1 gives a plain background, which is transparent for footage intros.
        intro?.let { o -> if (t < introSec) { val words = o.getJSONArray("words"); val wordAt = o.getJSONArray("wordAtSec"); val audioStart = o.getDouble("startSec"); var word = -1; for (i in 0 until words.length()) if (t + audioStart >= wordAt.getDouble(i) - 1e-6) word = i; if (word != wordIndex) { val img = if (word < 0) TextImageRenderer.INSTANCE.createColorImage(width, height, if (introFootage) "#00000000" else o.optString("background", "#000000")) else TextImageRenderer.INSTANCE.createWordImage(width, height, words.getString(word), word, if (introFootage) "transparent" else o.optString("background", "#000000"), strings(o.optJSONArray("palette")), strings(o.optJSONArray("fonts")), o.optInt("variant", 0), words.length()); wordTexture = TextureHelper.uploadTexture(img, wordTexture); img.recycle(); wordIndex = word }
          // In the intro's last crossfadeSec, white rises linearly (capped at 0.6 for footage)
          // while alpha falls quadratically. Halfway through, white is 0.5 and alpha is 0.75.
          val p = FilterRenderer.FilterParams(); val u = introSec - crossfadeSec; if (t >= u) { val linear = ((t - u) / crossfadeSec).coerceIn(0.0, 1.0); p.white = (if (introFootage) linear * 0.6 else linear).toFloat(); p.alpha = (1.0 - linear * linear).toFloat() }
          // Word pop
          if (word >= 0) { val age = t + audioStart - wordAt.getDouble(word); if (age < 0.12) { val pop = age / 0.12; p.zoom = (0.86 + 0.14 * pop).toFloat() } }
          // Word pop scales the card from 0.86 to 1 over 0.12 s after the word starts, so an age
          // of 0.06 gives 0.93. The card is drawn after the segments and covers them.
          top.draw(wordTexture, p) } }
        // Each caption shows on [startSec, endSec). With the default endSec of 0 it never shows.
        for (ov in overlays) {
          val startSec = ov.optDouble("startSec", 0.0)
          val endSec = ov.optDouble("endSec", 0.0)
          if (t < startSec || t >= endSec) continue
          // Without an id, the key is the start time plus the text. Captions with equal keys share
          // one cached texture.
          val key = ov.optString("id", "${startSec}-${ov.optString("text")}")

          // Find which word of this caption is currently being spoken (-1 if none).
          val words = ov.optJSONArray("words")
          // The active word is the last one whose "t" is at or before the current time. Captions
          // use the output clock, unlike the intro.
          var activeWord = -1
          if (words != null) {
            for (wi in 0 until words.length()) {
              if (t >= words.getJSONObject(wi).optDouble("t", 0.0)) activeWord = wi
            }
          }

          // Re-rasterize only when the active word changes (keeps it cheap).
          if (overlayWordIndex[key] != activeWord) {
            // Dropping the texture here makes the getOrPut below rasterise a new image with the
            // new highlight.
            overlayTextures.remove(key)?.let { TextureHelper.deleteTexture(it) }
            overlayWordIndex[key] = activeWord
          }

          val texture = overlayTextures.getOrPut(key) {
            val bmp = TextImageRenderer.INSTANCE.createHighlightedTextImage(width, height, ov, activeWord)
            val tex = TextureHelper.uploadTexture(bmp)
            bmp.recycle()
            tex
          }
          // This records the caption's end time, not its last draw. Eviction compares it against t
          // - 0.5.
          overlayLastUse[key] = endSec

          // Evict caption textures that have ended once more than six are cached.
          if (overlayTextures.size > 6) {
            // Eviction only starts above six entries. It removes captions that ended more than 0.5
            // s ago, keeps the current key, and treats a missing end as never stale. At t = 12, a
            // caption that ended at 11.4 is evicted.
            val stale = overlayTextures.keys.filter { it != key && (overlayLastUse[it] ?: Double.MAX_VALUE) < t - 0.5 }
            for (k in stale) {
              overlayTextures.remove(k)?.let { TextureHelper.deleteTexture(it) }
              overlayLastUse.remove(k); overlayWordIndex.remove(k)
            }
          }

          val anim = ov.optString("anim", "pop")
          val p = FilterRenderer.FilterParams()
          if (anim != "none") {
            // The caption fades in and out over 0.20 s, and alpha is the smallest of the three
            // values. At 0.05 s after the start, alpha is 0.25.
            val into = (t - startSec) / 0.20
            val outOf = (endSec - t) / 0.20
            p.alpha = minOf(1.0, into, outOf).coerceAtLeast(0.0).toFloat()
          }

          // Pop entrance + word-pop on the currently spoken word.
          var scale = if (anim == "pop" && t - startSec < 0.14) 0.92 + 0.08 * ((t - startSec) / 0.14) else 1.0
          // The entrance scales from 0.92 to 1 over 0.14 s. The word pop only starts after that,
          // jumping to 1.06 and easing back over 0.10 s, so an age of 0.05 gives 1.03.
          if (words != null && activeWord >= 0 && activeWord < words.length() && (t - startSec) >= 0.14) {
            val age = t - words.getJSONObject(activeWord).optDouble("t", 0.0)
            if (age >= 0.0 && age < 0.10) scale *= 1.06 - 0.06 * (age / 0.10)
          }
          if (scale != 1.0) {
            p.zoom = scale.toFloat()
            val cx = ov.optDouble("x", 0.5); val cy = ov.optDouble("y", 0.80)
            // The zoom is offset toward the caption's position (default x 0.5, y 0.80). With y
            // 0.80 and scale 1.06, panY is 0.3 × (1 − 1/1.06) ≈ 0.017.
            p.panX = ((cx - 0.5) * (1.0 - 1.0 / scale)).toFloat()
            p.panY = ((cy - 0.5) * (1.0 - 1.0 / scale)).toFloat()
          }
          top.draw(texture, p)
        }
        cta?.let { text ->
          if (t >= totalSec) {
            // The CTA card is built once, on the first hold frame, and fades in over 0.30 s.
            if (commentTexture == 0) {
              val img = TextImageRenderer.INSTANCE.createCommentImage(width, height, text)
              commentTexture = TextureHelper.uploadTexture(img)
              img.recycle()
            }
            val p = FilterRenderer.FilterParams().apply {
              alpha = ((t - totalSec) / 0.30).coerceIn(0.0, 1.0).toFloat()
            }
            top.draw(commentTexture, p)
          }
        }
        // The timestamp in nanoseconds is derived from the frame index, so frame 45 is 1.5e9 with
        // no accumulated drift.
        val pts = frame.toLong()*1_000_000_000L/fps; eglOut.setPresentationTime(pts); eglOut.swapBuffers()
        // This is a non-blocking drain; the callback writes the track state back into this
        // method's locals.
        drainEncoder(codec, info, muxer, aac, Triple(videoTrack, audioTrack, muxing), false) { videoTrack = it.first; audioTrack = it.second; muxing = it.third }
        if (frame % 10 == 0) progress(frame.toDouble()/totalFrames, "video")
        // Every 60 frames (2 s of output), thermal status is checked. Severe or worse pauses in
        // 500 ms steps for up to 60 s and reports "cooling". Moderate adds an 80 ms sleep.
        if (frame % 60 == 0) {
          // Thermal throttling is best-effort; any failure here is ignored.
          try {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Pause while the device is overheating, then brake briefly while it is still warm.
            var waited = 0
            while (pm.currentThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE && waited < 60_000 && !cancel.get()) { progress(frame.toDouble()/totalFrames, "cooling"); Thread.sleep(500); waited += 500 }
            if (pm.currentThermalStatus == PowerManager.THERMAL_STATUS_MODERATE) {
              Thread.sleep(80)
            }
          } catch (_: Throwable) {}
        }
      }
      // The final drain signals end of stream. It polls with 10 ms timeouts and throws after 800
      // empty polls, about 8 s.
      drainEncoder(codec, info, muxer, aac, Triple(videoTrack, audioTrack, muxing), true) { videoTrack = it.first; audioTrack = it.second; muxing = it.third }
      progress(1.0, "mux")
    } catch (t: Throwable) { failure = t } finally { sources.values.forEach { it.release() }; TextureHelper.deleteTexture(wordTexture); TextureHelper.deleteTexture(commentTexture); overlayTextures.values.forEach { TextureHelper.deleteTexture(it) }; try { muxer.stop() } catch (_: Throwable) {}; try { muxer.release() } catch (_: Throwable) {}; try { codec.stop() } catch (_: Throwable) {}; codec.release(); input.release(); scene.release(); top.release(); eglOut.release() }
    // Cleanup has already run by this point whether the render succeeded, failed or was cancelled.
    // Each muxer and codec teardown step is guarded separately, so one failure does not skip the
    // rest. A caught failure is rethrown here.
    failure?.let { if (cancel.get()) part.delete(); throw it }
    if (cancel.get()) { part.delete(); throw IllegalStateException("cancelled") }
    // File.renameTo is platform-dependent about overwriting, so any existing output is deleted
    // first.
    val out = File(outPath); if (out.exists()) out.delete(); if (!part.renameTo(out)) throw IllegalStateException("rename failed")
    progress(1.0, "done")
  }
  /**
   * State is passed in as a triple and handed back through update. With eos false it polls with a
   * zero timeout and returns as soon as no output is ready. With eos true it signals end of input
   * on the surface and loops until the END_OF_STREAM flag appears.
   */
  private fun drainEncoder(codec: MediaCodec, info: MediaCodec.BufferInfo, muxer: MediaMuxer, aac: AacEncoder.EncodedResult?, state: Triple<Int, Int, Boolean>, eos: Boolean, update: (Triple<Int, Int, Boolean>) -> Unit) {
    var (videoTrack, audioTrack, muxing) = state
    if (eos) codec.signalEndOfInputStream()
    var emptyPolls = 0
    while (true) {
      val index = codec.dequeueOutputBuffer(info, if (eos) 10_000L else 0L)
      if (index == MediaCodec.INFO_TRY_AGAIN_LATER) { if (!eos) break; if (++emptyPolls > 800) throw IllegalStateException("encoder never signalled end of stream"); continue }
      if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // Tracks must be added and the muxer started before any write. All encoded audio samples
        // are written in one pass right after start. Video buffers arriving before this point are
        // skipped by the muxing check below.
        if (muxing) throw IllegalStateException("format changed twice")
        videoTrack = muxer.addTrack(codec.outputFormat)
        if (aac != null) audioTrack = muxer.addTrack(aac.format)
        muxer.start(); muxing = true
        aac?.samples?.forEach { muxer.writeSampleData(audioTrack, it.data, it.info) }
        continue
      }
      if (index < 0) continue
      val buffer = codec.getOutputBuffer(index)!!
      // Codec config buffers are written with size 0, so they are skipped below; the track format
      // added above is taken from the codec's output format.
      if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0
      if (info.size > 0 && muxing) { buffer.position(info.offset); buffer.limit(info.offset + info.size); muxer.writeSampleData(videoTrack, buffer, info) }
      codec.releaseOutputBuffer(index, false)
      if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
    }; update(Triple(videoTrack, audioTrack, muxing))
  }
  /**
   * Ratios use the displayed orientation, so width and height swap at 90 and 270 degrees. A
   * 1920×1080 source into 1080×1920 gives a source ratio of 1.778 against 0.5625, so coverX is
   * 0.316. Focus is clamped to 0.15..0.85, so focusX 0.85 shifts the crop by 0.35 × 0.684 ≈ 0.239.
   * Taller sources crop vertically, centred.
   */
  private fun applyFrameFit(frame: VideoFrameSource, p: FilterRenderer.FilterParams, cropCentre: Double) {
    val rotated = frame.rotation == 90 || frame.rotation == 270
    val sourceRatio = (if (rotated) frame.height else frame.width).toDouble() / (if (rotated) frame.width else frame.height)
    val outputRatio = width.toDouble() / height
    p.coverOffX = 0.0f
    p.coverOffY = 0.0f
    if (sourceRatio > outputRatio) {
      p.coverX = (outputRatio / sourceRatio).toFloat()
      p.coverY = 1.0f
      // Shift the crop of a wide source toward the segment's focus point.
      p.coverOffX = ((cropCentre.coerceIn(0.15, 0.85) - 0.5) * (1.0 - p.coverX)).toFloat()
    } else {
      p.coverX = 1.0f
      p.coverY = (sourceRatio / outputRatio).toFloat()
    }
  }
  /**
   * u is progress through the segment, with durations under 0.1 s treated as 0.1. A positive push
   * overrides the template motion with a smoothstep, so push 0.1 at u = 0.5 gives zoom 1.05. A
   * beat punch multiplies zoom within 0.2 s after the latest beat: beatPunch 1 at 0.1 s gives
   * ×1.045.
   */
  private fun applyMotion(p: FilterRenderer.FilterParams, s: Segment, l: Double, t: Double) {
    val u = (l / max(0.1, s.durationSec)).coerceIn(0.0, 1.0)
    when (motion) {
      "punch" -> p.zoom = 1.0f; "drift" -> { p.zoom = 1.05f; p.panX = (kotlin.math.sin(Math.PI*u)*0.012).toFloat(); p.panY = ((u-0.5)*0.008).toFloat() }
      "push" -> p.zoom = (1.0+0.09*u).toFloat(); "kenburns" -> p.zoom = (1.0+0.06*u).toFloat()
    }
    // The segment's push-in applies regardless of the template motion.
    if (s.push > 0) p.zoom = (1.0 + s.push * (u * u * (3 - 2 * u))).toFloat()
    // Beat-sync punch: prefer downbeats, fall back to beats.
    val beats = downbeats.ifEmpty { this.beats }
    if (beatPunch > 0.3 && beats.isNotEmpty()) {
      val at = (edl.optDouble("audioStartSec", 0.0) - cutLeadSec) + t
      val since = beats.filter { it <= at + 1e-6 }.maxOrNull()?.let { at - it } ?: Double.POSITIVE_INFINITY
      if (since in 0.0..0.2) p.zoom = p.zoom * (beatPunch * 0.09 * (1 - since / 0.2) + 1.0).toFloat()
    }

  }
  /**
   * Maps 0→0 and 1→1 with a fast start. The slides use 2·(1 − ease), so the offset starts at ±2
   * and settles at 0.
   */
  private fun easeOutCubic(t: Double) = 1 - (1 - t).pow(3)
  /**
   * t is progress from 0 to 1. The fade kinds hide the incoming segment for the first half and
   * then clear from black or white, while applyTransitionOut fades the outgoing one over that same
   * first half. A zoom transition starts at 1.6×. Unlisted kinds fall back to a linear alpha.
   */
  private fun applyTransitionIn(p: FilterRenderer.FilterParams, kind:String, t: Double) { when(kind){ "dissolve"->p.alpha=(t*t*(3-2*t)).toFloat(); "fade","fadeblack"->{if(t<.5)p.alpha=0f else p.black=(1-(t-.5)*2).toFloat()}; "fadewhite"->{if(t<.5)p.alpha=0f else p.white=(1-(t-.5)*2).toFloat()}; "slideleft"->p.slideX=(2*(1-easeOutCubic(t))).toFloat(); "slideright"->p.slideX=(-2*(1-easeOutCubic(t))).toFloat(); "slideup"->p.slideY=(-2*(1-easeOutCubic(t))).toFloat(); "slidedown"->p.slideY=(2*(1-easeOutCubic(t))).toFloat(); "smoothleft"->p.slideX=(2*(1-easeOutCubic(t))).toFloat(); "smoothright"->p.slideX=(-2*(1-easeOutCubic(t))).toFloat(); "smoothup"->p.slideY=(-2*(1-easeOutCubic(t))).toFloat(); "smoothdown"->p.slideY=(2*(1-easeOutCubic(t))).toFloat(); "zoom"->{p.zoom*=(1+0.6*(1-easeOutCubic(t))).toFloat();p.alpha=(t*2.5).coerceIn(0.0,1.0).toFloat()}; "whip"->{p.slideX=(2*(1-easeOutCubic(t))).toFloat();p.motionBlur=(1-t).toFloat()}; "glitch"->p.glitch=(1-t).toFloat(); else->p.alpha=t.toFloat() } }
  /**
   * Only the fade kinds, whip and zoom alter the outgoing segment. For dissolve and slides, the
   * incoming segment is simply drawn over it.
   */
  private fun applyTransitionOut(p: FilterRenderer.FilterParams, kind:String, t: Double) { when(kind){ "fade","fadeblack"->p.black=(t*2).coerceIn(0.0,1.0).toFloat(); "fadewhite"->p.white=(t*2).coerceIn(0.0,1.0).toFloat(); "whip"->p.motionBlur=t.toFloat(); "zoom"->{p.zoom*=(1+0.35*t).toFloat();p.zoomBlur=(t*0.5).toFloat()} } }
  /**
   * Missing grade keys give neutral values. The time and texel size are set on every call.
   */
  private fun applyGrade(p: FilterRenderer.FilterParams, time: Float) { p.contrast=grade.optDouble("contrast",1.0).toFloat(); p.brightness=grade.optDouble("brightness",0.0).toFloat(); p.saturation=grade.optDouble("saturation",1.0).toFloat(); p.gamma=grade.optDouble("gamma",1.0).toFloat(); p.temperature=grade.optDouble("temperature",0.0).toFloat(); p.vignette=grade.optDouble("vignette",0.0).toFloat(); p.grain=grade.optDouble("grain",0.0).toFloat(); p.sharpness=grade.optDouble("sharpen",0.0).toFloat(); p.filmic=grade.optDouble("filmic",0.0).toFloat(); p.time=time; p.texelX=1f/width; p.texelY=1f/height }
  /**
   * rgbsplit is skipped while glitch is at least 0.01, and any glitch forces split up to glitch ×
   * 0.02. Shake offsets come from frame-seeded noise, at most ±0.024 × strength. A leak sweeps
   * leakX from 1.15 to 0.25, with durations under 0.2 s treated as 0.2.
   */
  private fun applyEffects(p: FilterRenderer.FilterParams, s: Segment, l: Double, frame: Int) {
    s.getEffectValue("glitch", l).let { (e,st)->if(e>0) p.glitch=max(p.glitch,(e*st).toFloat()) }
    s.getEffectValue("rgbsplit", l).let { (e,st)->if(e>0&&p.glitch<.01) p.split=(e*0.017*st).toFloat() }
    s.getEffectValue("shake", l).let { (e,st)->if(e>0){val k=e*st; p.zoom*=1.04f; p.shakeX=((noise(frame*3)-.5)*2*.024*k).toFloat(); p.shakeY=((noise(frame*5+1)-.5)*2*.024*k).toFloat()} }
    s.getEffectValue("strobe", l).let { (e,st)->if(e>0) p.white=max(p.white, (e*st).toFloat()) }
    s.getEffectValue("leak", l).let { (e,st)->if(e>0){val lk=s.fx.first{it.kind=="leak"&&it.durSec>0&&l>=it.atSec&&l<it.atSec+it.durSec}; p.leakX=(1.15-((l-lk.atSec)/max(.2,lk.durSec)).coerceIn(0.0,1.0)*.9).toFloat(); p.leakY=.2f; p.leak=(e*st).toFloat()} }
    s.getEffectValue("zoomblur", l).let { (e,st)->if(e>0) p.zoomBlur=max(p.zoomBlur, (e*st).toFloat()) }
    if (p.glitch > .01) p.split = max(p.split, p.glitch * 0.02f)
    p.seed = frame.toFloat()
  }
  /**
   * Returns the fractional part of a scaled sine, which lies in [0,1) and is the same for the same
   * integer, so shake repeats across renders.
   */
  private fun noise(i:Int)=kotlin.math.sin(i*12.9898+78.233)*43758.5453 - floor(kotlin.math.sin(i*12.9898+78.233)*43758.5453)
  /**
   * A null array yields an empty list.
   */
  private fun strings(a:JSONArray?)=a?.let{List(it.length()){i->it.getString(i)}}?:emptyList()
}
