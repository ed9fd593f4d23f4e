/*
 * Decodes the audio track of a media file over a time window into raw PCM bytes, using
 * MediaExtractor and a MediaCodec decoder. decodeToPcm finds the track through TrackFinder, seeks
 * near the start, and feeds compressed samples until the source runs out or a sample's time passes
 * the window end. It keeps only decoder output stamped at or after the start. The sample rate and
 * channel count come from the track format unless the decoder later reports a format change. Once
 * the decoder has started, a finally block stops and releases the codec and the extractor, and
 * IOExceptions are rethrown unchecked through sneakyThrow.
 */
package app.media;

import kotlin.jvm.internal.Intrinsics;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class PcmDecoder {
    public static final PcmDecoder INSTANCE = new PcmDecoder();

    /**
     * Holds the decoded bytes with the rate and channel count that were current when decoding
     * ended.
     */
    public static final class DecodedPcm {
        private final int channelCount;
        private final byte[] pcm;
        private final int sampleRate;

        public DecodedPcm(byte[] pcm, int sampleRate, int channelCount) {
            Intrinsics.checkNotNullParameter(pcm, "pcm");
            this.pcm = pcm;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
        }

        public final int getChannelCount() {
            return this.channelCount;
        }

        public final byte[] getPcm() {
            return this.pcm;
        }

        public final int getSampleRate() {
            return this.sampleRate;
        }
    }

    private PcmDecoder() {
    }

    public final DecodedPcm decodeToPcm(String path, double startSec, double durationSec) {
        try {
            Intrinsics.checkNotNullParameter(path, "path");
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(path);
            // A negative index means the file has no audio track; the extractor is released before
            // the exception is thrown.
            int trackIndex = TrackFinder.INSTANCE.findAudioTrack(extractor);
            if (trackIndex < 0) {
                extractor.release();
                throw new IllegalArgumentException("no audio track");
            }
            extractor.selectTrack(trackIndex);
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            String mime = format.getString("mime");
            Intrinsics.checkNotNull(mime);
            int inSr = format.getInteger("sample-rate");
            int inCh = format.getInteger("channel-count");
            // Seconds are truncated to microseconds, so startSec 1.5 and durationSec 2.0 give
            // startUs 1500000 and endUs 3500000.
            long startUs = (long) (1000000 * startSec);
            long endUs = startUs + ((long) (1000000 * durationSec));
            if (startUs > 0) {
                // Mode 0 is SEEK_TO_PREVIOUS_SYNC, so reading can begin before startUs; the
                // earlier output is dropped by the check on presentationTimeUs below.
                extractor.seekTo(startUs, 0);
            }
            // A decoder that fails to be created, configured or started releases what is
            // already held before the failure goes on.
            MediaCodec codec = null;
            try {
                codec = MediaCodec.createDecoderByType(mime);
                // No surface, no crypto and flags 0 configure the codec as a decoder.
                codec.configure(format, null, null, 0);
                codec.start();
            } catch (Throwable th) {
                if (codec != null) codec.release();
                extractor.release();
                throw th;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // These defaults apply only if the decoder never reports
                // INFO_OUTPUT_FORMAT_CHANGED.
                int outRate = inSr;
                int outChannels = inCh;
                boolean inputDone = false;
                // Counts consecutive output polls with neither a buffer nor a format change. Each
                // poll waits up to 10 ms, so the limit of 600 means roughly six seconds or more
                // with no progress.
                int stalls = 0;
                boolean done = false;
                while (!done) {
                    // give up after too many polls without output
                    if (stalls > 600) {
                        throw new IllegalStateException("audio decoder stalled");
                    }
                    if (!inputDone) {
                        int inputIndex = codec.dequeueInputBuffer(10000L);
                        if (inputIndex >= 0) {
                            ByteBuffer input = codec.getInputBuffer(inputIndex);
                            int size = extractor.readSampleData(input, 0);
                            // A negative size marks the end of the source. The sample that passes
                            // endUs is not queued; its input buffer is queued empty with the
                            // end-of-stream flag instead.
                            if (size < 0 || extractor.getSampleTime() > endUs) {
                                codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                // Extractor timestamps carry through to the output, which makes
                                // them comparable with startUs.
                                codec.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }
                    }
                    int outputIndex = codec.dequeueOutputBuffer(info, 10000L);
                    stalls = (outputIndex >= 0 || outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) ? 0 : stalls + 1;
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat fmt = codec.getOutputFormat();
                        outRate = fmt.getInteger("sample-rate");
                        outChannels = fmt.getInteger("channel-count");
                    } else if (outputIndex >= 0) {
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            done = true;
                        }
                        // Only the start of the window is trimmed. Output from the last queued
                        // sample, whose time is at most endUs, is kept whole.
                        if (info.size > 0 && info.presentationTimeUs >= startUs) {
                            ByteBuffer buf = codec.getOutputBuffer(outputIndex);
                            buf.position(info.offset);
                            buf.limit(info.offset + info.size);
                            // Copied out because the codec reuses the buffer once it is released.
                            byte[] b = new byte[info.size];
                            buf.get(b);
                            bytes.write(b);
                        }
                        codec.releaseOutputBuffer(outputIndex, false);
                    }
                }
                return new DecodedPcm(bytes.toByteArray(), outRate, outChannels);
            } finally {
                try {
                    // Failures in stop are ignored so that both releases still run.
                    codec.stop();
                } catch (Throwable th) {
                }
                codec.release();
                extractor.release();
            }
        } catch (IOException e) {
            // sneakyThrow always throws; the throw keyword only satisfies Java's flow rules.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original checked exception is thrown
        // unchanged.
        throw (T) thrown;
    }
}
