/*
 * Encodes the short PCM samples of an EdlMixer.PcmBuffer into AAC-LC with an Android MediaCodec
 * encoder and returns the encoder's output format together with the encoded packets. encode
 * converts the samples to little-endian bytes, then runs one loop that feeds input chunks and
 * drains output. Each output packet that is not codec config is copied into its own heap buffer.
 * Input ends with an empty end-of-stream buffer, and the loop stops when an output buffer carries
 * the end-of-stream flag. The codec is stopped and released whether encoding succeeds or throws.
 */
package app.media;

import kotlin.jvm.internal.Intrinsics;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public final class AacEncoder {
    /**
     * The constructor is private, so this is the only instance.
     */
    public static final AacEncoder INSTANCE = new AacEncoder();

    /**
     * One encoded packet whose data holds exactly info.size bytes from position 0, with
     * info.offset set to 0 to match.
     */
    public static final class EncodedSample {
        private final ByteBuffer data;
        private final MediaCodec.BufferInfo info;

        public EncodedSample(ByteBuffer data, MediaCodec.BufferInfo info) {
            Intrinsics.checkNotNullParameter(data, "data");
            Intrinsics.checkNotNullParameter(info, "info");
            this.data = data;
            this.info = info;
        }

        public final ByteBuffer getData() {
            return this.data;
        }

        public final MediaCodec.BufferInfo getInfo() {
            return this.info;
        }
    }

    /**
     * Pairs the format the encoder reported with its packets, kept in the order they were
     * dequeued.
     */
    public static final class EncodedResult {
        private final MediaFormat format;
        private final List<EncodedSample> samples;

        public EncodedResult(MediaFormat format, List<EncodedSample> samples) {
            Intrinsics.checkNotNullParameter(format, "format");
            Intrinsics.checkNotNullParameter(samples, "samples");
            this.format = format;
            this.samples = samples;
        }

        public final MediaFormat getFormat() {
            return this.format;
        }

        public final List<EncodedSample> getSamples() {
            return this.samples;
        }
    }

    private AacEncoder() {
    }

    public final EncodedResult encode(EdlMixer.PcmBuffer mixed) throws IOException {
        Intrinsics.checkNotNullParameter(mixed, "mixed");
        int channels = mixed.getChannels();
        int sampleRate = mixed.getSampleRate();
        short[] samples = mixed.getPcm();
        // Two bytes per 16-bit sample, so 1024 samples give 2048 bytes.
        int inputBytes = samples.length * 2;
        byte[] pcm = new byte[inputBytes];
        // wrap shares the pcm array, so the short view writes each sample straight into pcm as two
        // little-endian bytes.
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channels);
        // 2 = AAC-LC profile
        format.setInteger("aac-profile", 2);
        format.setInteger("bitrate", 160000);
        // Each chunk queued below is still bounded by the capacity of the input buffer actually
        // handed out.
        format.setInteger("max-input-size", 65536);
        MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            List<EncodedSample> samplesOut = new ArrayList<>();
            MediaCodec.BufferInfo encodedInfo = new MediaCodec.BufferInfo();
            MediaFormat outputFormat = null;
            int cursor = 0;
            boolean inputDone = false;
            boolean eos = false;
            while (!eos) {
                if (!inputDone) {
                    // Waits up to 10 ms; a negative index means no buffer was free, and the loop
                    // moves on to draining output so that both sides keep making progress.
                    int inputIndex = codec.dequeueInputBuffer(10000L);
                    if (inputIndex >= 0) {
                        ByteBuffer input = codec.getInputBuffer(inputIndex);
                        // With 5000 bytes and a capacity of 4096, the chunks are 4096 bytes, then
                        // 904 bytes, and then n is 0, which triggers end of stream.
                        int n = Math.min(input.capacity(), inputBytes - cursor);
                        // An empty PcmBuffer reaches this branch on the first free buffer.
                        if (n <= 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            input.clear();
                            input.put(pcm, cursor, n);
                            // presentation time in microseconds from the frame offset
                            codec.queueInputBuffer(inputIndex, 0, n, cursor / (channels * 2L) * 1000000L / sampleRate, 0);
                            cursor += n;
                        }
                    }
                }
                int outputIndex = codec.dequeueOutputBuffer(encodedInfo, 10000L);
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // This is the only place outputFormat is set, and the last change seen wins.
                    outputFormat = codec.getOutputFormat();
                } else if (outputIndex >= 0) {
                    // The end-of-stream buffer may still carry data, which is copied below before
                    // the loop exits.
                    if ((encodedInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        eos = true;
                    }
                    // Codec config data is not a sample.
                    if (encodedInfo.size > 0 && (encodedInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        ByteBuffer encodedBuffer = codec.getOutputBuffer(outputIndex);
                        encodedBuffer.position(encodedInfo.offset);
                        encodedBuffer.limit(encodedInfo.offset + encodedInfo.size);
                        // The codec reuses its buffer after releaseOutputBuffer, so the bytes must
                        // be copied out first.
                        ByteBuffer data = ByteBuffer.allocate(encodedInfo.size);
                        data.put(encodedBuffer);
                        data.flip();
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        info.set(0, encodedInfo.size, encodedInfo.presentationTimeUs, encodedInfo.flags);
                        samplesOut.add(new EncodedSample(data, info));
                    }
                    // Every dequeued buffer is released, including config and empty ones, or the
                    // encoder would run out of output buffers.
                    codec.releaseOutputBuffer(outputIndex, false);
                }
            }
            // Without a format-change event, the caller would have no format to pair with the
            // samples.
            if (outputFormat == null) {
                throw new IllegalStateException("the audio encoder produced no format");
            }
            return new EncodedResult(outputFormat, samplesOut);
        } finally {
            try {
                // A failure in stop is swallowed so that release still runs and any exception from
                // the try block is not masked.
                codec.stop();
            } catch (Throwable th) {
            }
            codec.release();
        }
    }
}
