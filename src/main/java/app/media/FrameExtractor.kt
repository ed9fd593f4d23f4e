/*
 * Decodes the video track of a file with MediaCodec and samples it at a fixed rate into one packed
 * RGB byte array, plus a 128x128 thumbnail for every other kept frame. extractFrames feeds
 * compressed samples from MediaExtractor into the decoder and drains decoded images in the same
 * loop. Each decoded image whose timestamp reaches the next sample time is converted by
 * YuvConverter and appended. The loop ends when the decoder emits its end-of-stream flag, and the
 * codec and extractor are released on every path before the result is built.
 */
package app.media

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.ByteArrayOutputStream

class FrameExtractor(
    private val path: String,
    private val fps: Int,
    private val width: Int,
    private val height: Int,
    private val durationSeconds: Double
) {
    /**
     * frames holds frameCount images of width*height*3 bytes back to back; wide holds wideCount
     * images of 128*128*3 bytes in the same layout.
     */
    data class ExtractResult(
        val frames: ByteArray,
        val frameCount: Int,
        val width: Int,
        val height: Int,
        val fps: Int,
        val faces: FloatArray = FloatArray(0),
        val wide: ByteArray = ByteArray(0),
        val wideCount: Int = 0
    )

    /**
     * Throws if there is no video track, if the decoder stops producing output, or if no frame was
     * kept; onProgress fires only when the container reports a duration.
     */
    fun extractFrames(onProgress: (Double) -> Unit): ExtractResult {
        val extractor = MediaExtractor()
        extractor.setDataSource(path)
        val trackIndex = TrackFinder.findVideoTrack(extractor)
        if (trackIndex < 0) extractor.release()
        require(trackIndex >= 0) { "no video track" }
        extractor.selectTrack(trackIndex)
        val format = extractor.getTrackFormat(trackIndex)
        val mime = format.getString(MediaFormat.KEY_MIME)!!
        /**
         * Applied by YuvConverter to every converted image, full size and thumbnail alike.
         */
        val rotation = if (format.containsKey(MediaFormat.KEY_ROTATION)) {
            format.getInteger(MediaFormat.KEY_ROTATION)
        } else {
            0
        }
        val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
            format.getLong(MediaFormat.KEY_DURATION)
        } else {
            0L
        }
        /**
         * For example, 2.5 seconds gives 2_500_000 µs; the first sample later than this ends
         * input.
         */
        val durationUsRequested = (durationSeconds * 1_000_000).toLong()
        /**
         * Flexible YUV 420 output lets getOutputImage return an Image for the converter to read.
         */
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
        )
        /**
         * A maximal operating rate with priority 1 (non-realtime) asks the codec to decode as fast
         * as it can rather than at playback speed.
         */
        format.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE.toInt())
        format.setInteger(MediaFormat.KEY_PRIORITY, 1)

        // A decoder that fails to be created, configured or started releases what is already
        // held before the failure goes on.
        val codec = try { MediaCodec.createDecoderByType(mime) } catch (e: Throwable) { extractor.release(); throw e }
        try {
            codec.configure(format, null, null, 0)
            codec.start()
        } catch (e: Throwable) { codec.release(); extractor.release(); throw e }

        /**
         * Presizes for the expected frame count plus two. With a 10 s file, 4 s requested, fps 30
         * and 320x240: 4*30 = 120, (120+2)*320*240*3 = 28_108_800 bytes. With no container
         * duration, the requested duration is used.
         */
        val framesBuffer = ByteArrayOutputStream(
            (minOf(durationUs.takeIf { it > 0 } ?: durationUsRequested, durationUsRequested) / 1_000_000.0 * fps).toInt()
                .let { (it + 2) * width * height * 3 }
        )
        /**
         * Reused scratch buffer, overwritten by each conversion before being appended.
         */
        val frameArray = ByteArray(width * height * 3)
        val wideArray = ByteArray(128 * 128 * 3)
        val wideBuffer = ByteArrayOutputStream()
        var wideCount = 0

        /**
         * For fps 30 this is 33_333 µs; fps of zero throws ArithmeticException here.
         */
        val frameIntervalUs = 1_000_000L / fps
        var nextFrameTimeUs = 0L
        var frameCount = 0
        var inputEof = false
        var outputEof = false
        val info = MediaCodec.BufferInfo()
        /**
         * Counts consecutive output polls that returned no buffer; each waits up to 10 ms, so the
         * limit of 600 allows about six seconds of silence.
         */
        var idleIterations = 0

        try {
            while (!outputEof) {
                check(idleIterations <= 600) { "decoder stalled" }
                if (!inputEof) {
                    val index = codec.dequeueInputBuffer(10_000L)
                    if (index >= 0) {
                        val buffer = codec.getInputBuffer(index)!!
                        val size = extractor.readSampleData(buffer, 0)
                        // A sample exactly at the requested end is still queued; end of stream is
                        // signalled with an empty buffer.
                        if (size < 0 || extractor.sampleTime > durationUsRequested) {
                            codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputEof = true
                        } else {
                            codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                val outIndex = codec.dequeueOutputBuffer(info, 10_000L)
                if (outIndex >= 0) {
                    // Any real buffer resets the idle count; negative indices (try again, format
                    // or buffer changes) only increment it.
                    idleIterations = 0
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputEof = true
                    }
                    // Keeps a frame only when it reaches nextFrameTimeUs. With 60 fps input at 0,
                    // 16_667 and 33_334 µs and fps 30: 0 is kept (next 33_333), 16_667 skipped,
                    // 33_334 kept (next 66_667). Empty end-of-stream buffers are skipped.
                    if (info.size > 0 && info.presentationTimeUs >= nextFrameTimeUs) {
                        val image = codec.getOutputImage(outIndex)
                        if (image != null) {
                            YuvConverter.toRgb(image, rotation, frameArray, width, height)
                            framesBuffer.write(frameArray)
                            frameCount += 1
                            // Thumbnails come from frames 1, 3, 5…, so wideCount is (frameCount +
                            // 1) / 2.
                            if (frameCount % 2 == 1) {
                                YuvConverter.toRgbThumbnail(image, rotation, wideArray, 128, 128)
                                wideBuffer.write(wideArray)
                                wideCount += 1
                            }
                            // Closed before the buffer is released back to the codec below.
                            image.close()
                        }
                        // Advances even when no image was returned, so that frame is skipped
                        // rather than retried.
                        nextFrameTimeUs = info.presentationTimeUs + frameIntervalUs
                        if (durationUs > 0) {
                            // For example, pts 1_500_000 against a 3_000_000 µs limit reports 0.5.
                            onProgress((info.presentationTimeUs.toDouble() / minOf(durationUs, durationUsRequested).toDouble()).coerceIn(0.0, 1.0))
                        }
                    }
                    // No surface was configured, so output is released without rendering.
                    codec.releaseOutputBuffer(outIndex, false)
                } else {
                    idleIterations += 1
                }
            }
        } finally {
            // Wrapped so a failing stop cannot skip releasing the codec and extractor.
            kotlin.runCatching { codec.stop() }
            codec.release()
            extractor.release()
        }

        /**
         * Checked after cleanup, so resources are freed even when this throws.
         */
        require(frameCount > 0) { "no frames decoded" }
        return ExtractResult(framesBuffer.toByteArray(), frameCount, width, height, fps, FloatArray(0), wideBuffer.toByteArray(), wideCount)
    }
}
