/*
 * Delivers frames of a video or still image into a GL external texture through a SurfaceTexture.
 * For video, a MediaCodec decoder renders onto a Surface backed by that texture; decodeUntil
 * drives decoding forward to a target time and seek repositions it. For images, the bitmap is
 * drawn once onto the same Surface in the constructor, and decodeUntil then always reports
 * success. Frame arrival is signalled on a dedicated HandlerThread via onFrameAvailable;
 * awaitFrame blocks the caller until then, after which updateTexImage latches the frame and the
 * transform matrix is copied. updateTexImage works against the current GL context, so the
 * constructor and decodeUntil run on the thread that owns textureId.
 */
package app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.ExifInterface
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.net.URI
import kotlin.math.max

class VideoFrameSource(private val path: String) : SurfaceTexture.OnFrameAvailableListener {
    val textureId: Int = TextureHelper.createTexture()
    private val surfaceTexture = SurfaceTexture(textureId)
    private val surface = Surface(surfaceTexture)
    /**
     * Decided by file extension alone; see isImagePath.
     */
    private val isImage = isImagePath(path)
    /**
     * frameLock guards frameReady, the handshake between the listener thread, which sets it, and
     * awaitFrame, which clears it.
     */
    private val frameLock = Object()
    private var frameReady = false
    private val bufferInfo = MediaCodec.BufferInfo()
    /**
     * -1 means no frame has been latched since construction or the last seek.
     */
    private var lastPtsUs = -1L
    private var inputEof = false
    private var outputEof = false
    /**
     * Refreshed on every latch; texture coordinates are sampled through this 4x4 matrix.
     */
    val transformMatrix = FloatArray(16)
    /**
     * For images these are the upright bitmap size; for video the track's reported size, with
     * rotation carried separately.
     */
    val width: Int
    val height: Int
    val rotation: Int
    private val frameIntervalUs: Long
    /**
     * Both are null for images, which makes decodeUntil and seek skip decoding.
     */
    private val extractor: MediaExtractor?
    private val codec: MediaCodec?
    private var frameThread: HandlerThread? = null

    init {
        if (isImage) {
            val filePath = if (path.startsWith("file://")) URI(path).path else path
            val bitmap = BitmapFactory.decodeFile(filePath)
                ?: run { release(); throw IllegalStateException("could not read image: $path") }
            // Any failure reading EXIF falls back to normal orientation.
            val orientation = runCatching {
                ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            // Only pure rotations are honoured; every other orientation value maps to 0.
            val degrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
            // Rotating bakes the orientation into the pixels, so rotation is 0 for images; a
            // 4000x3000 image tagged ROTATE_90 becomes 3000x4000.
            val upright = if (degrees == 0) bitmap else {
                val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
            width = upright.width
            height = upright.height
            rotation = 0
            frameIntervalUs = 1_000_000L
            extractor = null
            codec = null
            // Sizes the buffer so the canvas matches the bitmap one pixel to one.
            surfaceTexture.setDefaultBufferSize(width, height)
            val fThread = HandlerThread("tem-frames")
            fThread.start()
            frameThread = fThread
            // Callbacks arrive on their own looper, so they can fire while this thread blocks in
            // awaitFrame.
            surfaceTexture.setOnFrameAvailableListener(this, Handler(fThread.looper))
            // Posting the canvas queues a buffer, which triggers onFrameAvailable.
            val canvas = surface.lockCanvas(null)
            try {
                canvas.drawBitmap(upright, null, Rect(0, 0, width, height), null)
            } finally {
                surface.unlockCanvasAndPost(canvas)
            }
            try { awaitFrame() } catch (e: IllegalStateException) { release(); throw e }
            surfaceTexture.updateTexImage()
            surfaceTexture.getTransformMatrix(transformMatrix)
            // Marks a frame as present so later calls see a latched frame.
            lastPtsUs = 0L
            if (upright !== bitmap) bitmap.recycle()
        } else {
        val ex = MediaExtractor()
        extractor = ex
        ex.setDataSource(if (path.startsWith("file://")) URI(path).path else path)
        val track = TrackFinder.findVideoTrack(ex)
        if (track < 0) release()
        require(track >= 0) { "no video track in $path" }
        ex.selectTrack(track)
        val format = ex.getTrackFormat(track)
        rotation = if (format.containsKey(MediaFormat.KEY_ROTATION)) {
            format.getInteger(MediaFormat.KEY_ROTATION)
        } else {
            0
        }
        width = format.getInteger(MediaFormat.KEY_WIDTH)
        height = format.getInteger(MediaFormat.KEY_HEIGHT)
        // Missing frame rate defaults to 30, giving frameIntervalUs 33_333; max guards against a
        // zero rate.
        val fps = if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            format.getInteger(MediaFormat.KEY_FRAME_RATE)
        } else {
            30
        }
        frameIntervalUs = 1_000_000L / max(1, fps)
        // Rotation is reported through [rotation], not applied by the decoder.
        format.setInteger(MediaFormat.KEY_ROTATION, 0)
        // Ask the decoder for SDR output when the stream uses an HDR transfer (PQ or HLG).
        if (Build.VERSION.SDK_INT >= 31 && format.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
            when (format.getInteger(MediaFormat.KEY_COLOR_TRANSFER)) {
                MediaFormat.COLOR_TRANSFER_ST2084,
                MediaFormat.COLOR_TRANSFER_HLG ->
                    format.setInteger(MediaFormat.KEY_COLOR_TRANSFER_REQUEST, MediaFormat.COLOR_TRANSFER_SDR_VIDEO)
            }
        }
        // The listener is registered before the decoder starts, so no render notification is
        // missed.
        val thread = HandlerThread("tem-frames")
        thread.start()
        frameThread = thread
        surfaceTexture.setOnFrameAvailableListener(this, Handler(thread.looper))
        val type = format.getString(MediaFormat.KEY_MIME)!!
        val dec = MediaCodec.createDecoderByType(type)
        codec = dec
        // Decoded output goes straight to the Surface; releaseOutputBuffer with render true sends
        // a frame to the texture.
        dec.configure(format, surface, null, 0)
        dec.start()
        }
    }

    /**
     * Waits in 100 ms slices, which also absorbs spurious wakeups, and throws once more than 3000
     * ms has accumulated. Clearing the flag makes each posted frame satisfy exactly one wait.
     */
    private fun awaitFrame() {
        synchronized(frameLock) {
            var waited = 0L
            while (!frameReady) {
                frameLock.wait(100)
                waited += 100
                if (waited > 3000) throw IllegalStateException("frame wait timed out: ${this.path}")
            }
            frameReady = false
        }
    }

    /**
     * Decodes forward until a frame covering [seconds] has been
     * rendered into the texture. Sequential reads never seek; call [seek]
     * first when the position jumps backwards.
     */
    fun decodeUntil(seconds: Double): Boolean {
        if (isImage) return true
        val ex = extractor ?: return false
        val dec = codec ?: return false
        val targetUs = (seconds * 1_000_000L).toLong()
        // The current frame still covers the target: with interval 33_333, lastPts 1_000_000 and
        // target 1_020_000, 1_033_333 > 1_020_000, so no decoding happens.
        if (lastPtsUs >= 0 && lastPtsUs + frameIntervalUs > targetUs) return true
        var polls = 0
        while (!outputEof) {
            if (!inputEof) {
                val inIndex = dec.dequeueInputBuffer(5_000L)
                if (inIndex >= 0) {
                    val buffer = dec.getInputBuffer(inIndex)!!
                    val size = ex.readSampleData(buffer, 0)
                    if (size < 0) {
                        dec.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputEof = true
                    } else {
                        dec.queueInputBuffer(inIndex, 0, size, ex.sampleTime, 0)
                        ex.advance()
                    }
                }
            }
            val outIndex = dec.dequeueOutputBuffer(bufferInfo, 5_000L)
            if (outIndex >= 0) {
                val eos = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                val pts = bufferInfo.presentationTimeUs
                // Frames ending at or before the target are dropped unrendered. With target
                // 2_000_000 and interval 33_333, pts 1_950_000 is dropped (1_983_333) and pts
                // 1_970_000 is rendered (2_003_333).
                val render = bufferInfo.size > 0 && pts + frameIntervalUs > targetUs
                dec.releaseOutputBuffer(outIndex, render)
                if (render) {
                    awaitFrame()
                    surfaceTexture.updateTexImage()
                    surfaceTexture.getTransformMatrix(transformMatrix)
                    lastPtsUs = pts
                }
                // Recorded before returning, so a rendered final frame still marks end of stream.
                if (eos) outputEof = true
                if (render) return true
            } else {
                // Counts empty polls over the whole call and is never reset, so 2000 polls of up
                // to 5 ms each bound the total waiting.
                polls += 1
                if (polls > 2000) throw IllegalStateException("decoder stalled: $path")
            }
        }
        // Past end of stream, reports true if a frame was latched since the last seek, leaving
        // that last frame in the texture.
        return lastPtsUs >= 0
    }

    /**
     * Seeks to the sync frame at or before the target so decodeUntil can decode forward from it.
     * flush drops queued buffers, and resetting lastPtsUs forces the next decodeUntil to decode.
     * Does nothing for images.
     */
    fun seek(seconds: Double) {
        val ex = extractor ?: return
        val dec = codec ?: return
        ex.seekTo((seconds * 1_000_000L).toLong(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        dec.flush()
        inputEof = false
        outputEof = false
        lastPtsUs = -1L
    }

    /**
     * Runs on frameThread; notifyAll wakes the caller blocked in awaitFrame.
     */
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        synchronized(frameLock) {
            frameReady = true
            frameLock.notifyAll()
        }
    }

    /**
     * The decoder is stopped before the Surface it renders into is released. The runCatching
     * wrappers let the remaining releases run if one fails.
     */
    fun release() {
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        runCatching { extractor?.release() }
        surface.release()
        surfaceTexture.release()
        TextureHelper.deleteTexture(textureId)
        runCatching { frameThread?.quitSafely() }
    }

    companion object {
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "heic", "heif", "webp")
        /**
         * Compares the extension case-insensitively, so "photo.JPG" matches; a path with no dot
         * yields an empty extension and is treated as video.
         */
        fun isImagePath(path: String): Boolean =
            path.substringAfterLast('.', "").lowercase() in IMAGE_EXTENSIONS
    }
}
