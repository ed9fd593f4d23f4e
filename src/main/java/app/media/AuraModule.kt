/*
 * Bridges JS calls to native media work: probing, frame and audio analysis, planning, rendering,
 * transcription, sharing and encoder queries. Most long calls run on the app's background
 * coroutine scope, while render runs on this module's own single-thread scope. Before its work
 * starts, each render stores an AtomicBoolean in jobFlags, and its finally block removes it.
 * Cancel sets that flag, and the renderer receives it. Frame extraction and rendering report
 * through sendProgress as "progress" events. These events are keyed by URI for analysis and by job
 * id for renders.
 */
package app.media

import android.content.Intent
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import androidx.core.content.FileProvider
import expo.modules.kotlin.modules.Module
import expo.ModuleDefinition
import fourcents.aura.Engine
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date
import java.util.HashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import org.json.JSONArray
import org.json.JSONObject

/**
 * AuraModule — the JS↔native bridge.
 *
 * Exposes media probing, clip/audio analysis, rendering, transcription and sharing to JS as the
 * "AuraNative" module, and reports job progress through the "progress" event.
 */
class AuraModule : Module() {

  // Render jobs run on their own single-thread scope.
  private val scope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher() + SupervisorJob())

  // Cancellation flags of running render jobs, keyed by job id. Set true on cancel.
  private val jobFlags = HashMap<String, AtomicBoolean>()

  /**
   * Builds the module table. Function entries return synchronously to JS, and AsyncFunction
   * entries resolve a promise on the queue given by runOnQueue.
   */
  override fun definition() = ModuleDefinition {
    Name("AuraNative")

    Events("progress")

    Function("version") { Engine.version() }

    Function("builtinTemplates") { Engine.builtinTemplates() }

    AsyncFunction("probe") { uri: String ->
      MediaProbe.probe(strip(uri))
    }.runOnQueue(appContext.backgroundCoroutineScope)

    // Throws to JS when no React context is attached, as the other context-dependent async calls
    // do.
    AsyncFunction("thumbnail") { uri: String, timeSec: Double, size: Int ->
      val context = appContext.reactContext ?: throw IllegalStateException("no context")
      MediaProbe.thumbnail(context, strip(uri), timeSec, size)
    }.runOnQueue(appContext.backgroundCoroutineScope)

    AsyncFunction("analyseClip") { uri: String, durationSec: Double ->
      val path = strip(uri)!!
      val meta = MediaProbe.probe(path)
      // A missing or non-Double duration becomes 0.0, which selects the 8-frame branch below.
      val clipDuration = (meta["durationSec"] as? Double) ?: 0.0
      // Fewer sampled frames for longer clips.
      val frameCount = if (clipDuration > 90.0) 2 else if (clipDuration > 30.0) 4 else 8
      // Progress events from this step are keyed by the caller's URI, not a job id, with stage
      // "frames".
      val samples = FrameExtractor(path, frameCount, 96, 170, durationSec)
        .extractFrames { progress -> sendProgress(uri, "frames", progress) }
      // Missing dimensions fall back to 9 and 16, giving aspect 0.5625. A probed 1920x1080 gives
      // 1920/1080 ≈ 1.78. Height is clamped to at least 1 so the division never hits zero.
      val width = ((meta["width"] as? Int) ?: 9).toDouble()
      val aspect = width / ((meta["height"] as? Int) ?: 16).coerceAtLeast(1)
      val faces = FaceLocator.INSTANCE.detectFaces(samples.wide, samples.wideCount, 128, samples.frameCount, aspect)
      // Probe fields and per-frame face heights and x positions are packed into one JSON string
      // for the engine.
      val metaJson = JSONObject(
        mapOf(
          "durationSec" to meta["durationSec"],
          "width" to meta["width"],
          "height" to meta["height"],
          "fps" to meta["fps"],
          "hasAudio" to meta["hasAudio"],
          "faces" to JSONArray(faces.height.map { it.toDouble() }),
          "faceX" to JSONArray(faces.x.map { it.toDouble() }),
        )
      ).toString()
      // These stay null, 0 and 0 when the clip has no audio or decoding fails, so the engine is
      // called either way.
      var pcm: ShortArray? = null
      var sampleRate = 0
      var channels = 0
      if (meta["hasAudio"] == true) {
        // Audio is optional here; decode at most the first 90 s and go on without it on failure.
        try {
          // The decode window is capped: a 120 s request decodes 0 to 90 s, while a 40 s request
          // decodes 0 to 40 s.
          val audio = PcmDecoder.INSTANCE.decodeToPcm(path, 0.0, minOf(durationSec, 90.0))
          // The decoder yields bytes, which are read as little-endian 16-bit samples. For example,
          // 4000 bytes become 2000 shorts, and an odd trailing byte is dropped.
          val shorts = ShortArray(audio.pcm.size / 2)
          ByteBuffer.wrap(audio.pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)
          pcm = shorts
          sampleRate = audio.sampleRate
          channels = audio.channelCount
        } catch (_: Throwable) {}
      }
      Engine.analyseClip(
        samples.frames, samples.frameCount, samples.width, samples.height, samples.fps,
        uri, metaJson, pcm, sampleRate, channels,
      )
    }.runOnQueue(appContext.backgroundCoroutineScope)

    // Unlike analyseClip, there is no fallback here, so a decode failure rejects the JS promise.
    AsyncFunction("analyseAudio") { uri: String, durationSec: Double ->
      val audio = PcmDecoder.INSTANCE.decodeToPcm(strip(uri), 0.0, durationSec)
      val pcm = ShortArray(audio.pcm.size / 2)
      ByteBuffer.wrap(audio.pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm)
      Engine.analyseAudio(pcm, audio.sampleRate, audio.channelCount)
    }.runOnQueue(appContext.backgroundCoroutineScope)

    AsyncFunction("direct") { analysis: String, prompt: String?, templates: String ->
      Engine.direct(analysis, prompt, templates)
    }.runOnQueue(appContext.backgroundCoroutineScope)

    AsyncFunction("recommend") { analysis: String, prompt: String?, templates: String ->
      Engine.recommend(analysis, prompt, templates)
    }.runOnQueue(appContext.backgroundCoroutineScope)

    // The caller supplies jobId, and that same id is used by cancel and carried in progress
    // events.
    AsyncFunction("render") { plan: String, outUri: String, width: Int, height: Int, audioUri: String?, jobId: String ->
      val cancelled = AtomicBoolean(false)
      // The flag is registered before any work, so a cancel that arrives mid-render finds it. A
      // cancel for an id not yet registered has no effect.
      synchronized(jobFlags) {
        jobFlags[jobId] = cancelled
      }
      try {
        val context = appContext.reactContext ?: throw IllegalStateException("no context")
        crumb("render:start $jobId ${width}x$height")
        val outPath = strip(outUri)
        val audioPath = audioUri?.let { strip(it) }
        // The renderer receives the shared flag and reports each stage's progress under jobId.
        VideoRenderer(context, plan, outPath, width, height, audioPath, cancelled)
          .render { progress, stage -> sendProgress(jobId, stage, progress) }
        crumb("render:returned $jobId")
        strip(outUri)
      } finally {
        synchronized(jobFlags) {
          jobFlags.remove(jobId)
        }
      }
    }.runOnQueue(scope)

    Function("crumb") { message: String ->
      crumb(message)
    }

    // Returns an empty string when there is no context or no breadcrumb has been written yet.
    Function("lastCrumb") {
      try {
        val context = appContext.reactContext!!
        File(context.cacheDir, "tem-crumb.txt").readText()
      } catch (_: Throwable) {
        ""
      }
    }

    AsyncFunction("cancel") { jobId: String ->
      synchronized(jobFlags) {
        jobFlags[jobId]?.set(true)
      }
      // Resolves true whether or not a job with that id was running.
      true
    }

    // Unlike the analysis calls, this has no runOnQueue.
    AsyncFunction("saveToGallery") { uri: String, album: String ->
      val context = appContext.reactContext ?: throw IllegalStateException("no context")
      VideoGallerySaver.INSTANCE.saveVideoToGallery(context, strip(uri), album)
    }

    AsyncFunction("shareToReels") { uri: String, appId: String ->
      val context = appContext.reactContext ?: throw IllegalStateException("no context")
      val file = File(strip(uri))
      // Turns the file into a content URI under the authority packageName +
      // ".FileSystemFileProvider", so the other app can open it.
      val contentUri = FileProvider.getUriForFile(context, context.packageName + ".FileSystemFileProvider", file)
      val intent = Intent("com.instagram.share.ADD_TO_REEL")
      intent.setDataAndType(contentUri, "video/mp4")
      intent.putExtra("com.facebook.platform.extra.APPLICATION_ID", appId)
      intent.setPackage("com.instagram.android")
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      // Read access is granted explicitly to the target package, in addition to the intent flag.
      context.grantUriPermission("com.instagram.android", contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      // Resolves false instead of rejecting when the activity cannot be started.
      try {
        context.startActivity(intent)
        true
      } catch (_: Throwable) {
        false
      }
    }

    Function("canShareToReels") {
      // Resolves false with no context, or when getPackageInfo throws because the package is not
      // installed.
      val context = appContext.reactContext ?: return@Function false
      try {
        context.packageManager.getPackageInfo("com.instagram.android", 0)
        true
      } catch (_: Throwable) {
        false
      }
    }

    AsyncFunction("transcribe") { uri: String, phrases: List<String>, durationSec: Double ->
      val context = appContext.reactContext ?: throw IllegalStateException("no context")
      Transcriber.transcribe(context, strip(uri), phrases, durationSec)
    }.runOnQueue(appContext.backgroundCoroutineScope)

    AsyncFunction("encoderInfo") { probeEncoders() }
  }

  // ---- helpers ----

  // Keeps the latest breadcrumb in the cache dir; read back by lastCrumb.
  private fun crumb(message: String) {
    try {
      val context = appContext.reactContext!!
      // Overwrites the file on each call, so only the latest message and its timestamp survive,
      // and write failures are ignored.
      File(context.cacheDir, "tem-crumb.txt").writeText("$message @ ${Date()}")
    } catch (_: Throwable) {}
  }

  private fun sendProgress(job: String, stage: String, progress: Double) {
    // Emission errors are swallowed, so failed progress reporting never aborts an analysis or
    // render.
    try { sendEvent("progress", mapOf("job" to job, "stage" to stage, "progress" to progress)) }
    catch (_: Throwable) {}
  }

  // JS-supplied file:// URIs become raw paths.
  private fun strip(uri: String) =
    if (uri.startsWith("file://")) URI(uri).path else uri

  // Walks every H.264 + H.265 encoder on device, picks the first hardware one (skips OMX.google.*,
  // c2.android.* and .sw. software encoders), and reports the encoder name, 1080x1920 support, and
  // the max fps at that resolution.
  private fun probeEncoders(): Map<String, Any?> {
    val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
    val out = HashMap<String, Any?>()
    for (mime in listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC)) {
      // The first encoder in list order that passes the name filters is chosen, one per MIME type.
      val real = list.codecInfos.filter { info ->
        info.isEncoder && mime in info.supportedTypes &&
          !info.name.startsWith("OMX.google") && !info.name.startsWith("c2.android") && !info.name.contains(".sw.")
      }.firstOrNull()
      val caps = real?.getCapabilitiesForType(mime)
      val video = caps?.videoCapabilities
      // When no encoder qualifies, the entry still appears, with a null name, hardware false,
      // supports1080x1920 false and a null frame rate.
      out[mime] = mapOf(
        "name" to real?.name,
        "hardware" to (real != null),
        "supports1080x1920" to (video?.isSizeSupported(1080, 1920) ?: false),
        "maxFps1080x1920" to (try { video?.getSupportedFrameRatesFor(1080, 1920)?.upper } catch (_: Throwable) { null }),
      )
    }
    // Added after both codec entries, under a key that cannot collide with a MIME type.
    out["device"] = "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}"
    // Include total RAM when available.
    try {
      val ctx = appContext.reactContext!!
      val am = ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager
      val mi = android.app.ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
      // Converts bytes to whole megabytes: 8,000,000,000 bytes becomes 7629.
      out["memoryMB"] = (mi.totalMem / (1024L * 1024L)).toInt()
    } catch (_: Throwable) {}
    return out
  }
}
