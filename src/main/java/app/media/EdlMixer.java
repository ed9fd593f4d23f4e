package app.media;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EdlMixer {

    /**
     * Shared instance; the private constructor keeps this the only one.
     */
    public static final EdlMixer INSTANCE = new EdlMixer();

    /**
     * Holds interleaved 16-bit samples, so the frame count is the array length divided by the
     * channel count; the constructor stores the array it is given.
     */
    public static final class PcmBuffer {
        private final short[] pcm;
        private final int sampleRate;
        private final int channels;

        public PcmBuffer(short[] pcm, int sampleRate, int channels) {
            this.pcm = pcm;
            this.sampleRate = sampleRate;
            this.channels = channels;
        }

        public final int getChannels() {
            return this.channels;
        }

        public final short[] getPcm() {
            return this.pcm;
        }

        public final int getSampleRate() {
            return this.sampleRate;
        }
    }

    private EdlMixer() {
    }

    /**
     * Asks PcmDecoder for bytes and reads them as little-endian 16-bit samples, so an odd trailing
     * byte is dropped by the halving. Any Throwable during decoding becomes null, which callers
     * treat as a source to skip.
     */
    private final PcmBuffer decodeFile(String filePath, double startSec, double durationSec) {
        try {
            PcmDecoder.DecodedPcm decoded = PcmDecoder.INSTANCE.decodeToPcm(filePath, startSec, durationSec);
            short[] samples = new short[decoded.getPcm().length / 2];
            ByteBuffer.wrap(decoded.getPcm()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            return new PcmBuffer(samples, decoded.getSampleRate(), decoded.getChannelCount());
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static final double toLoudness(double power) {
        // Power is clamped to 1e-12, so silent blocks give about -120.7 instead of negative
        // infinity or NaN from the logarithm.
        return (Math.log10(Math.max(power, 1.0E-12d)) * 10.0d) + (-0.691d);
    }

    /**
     * Decodes an optional music bed, builds a 10 ms ducking envelope from voice tracks, sums the
     * music and then each clip into a float mix, normalizes loudness and peak, and converts to
     * shorts. Returns null when there is neither music nor tracks, or when the duration yields no
     * frames. A track entry that is not an object throws JSONException, and a malformed file URI
     * throws URISyntaxException.
     */
    public final PcmBuffer render(String musicPath, double musicStartSec, JSONObject edl, double durationSec) throws URISyntaxException, JSONException {
        JSONArray tracks = edl.optJSONArray("tracks");
        int length = tracks != null ? tracks.length() : 0;
        // Half a second beyond the duration is decoded; anything past the output length is cut
        // when musicFrames is taken below.
        PcmBuffer music = musicPath != null ? decodeFile(musicPath, musicStartSec, durationSec + 0.5d) : null;
        if (music == null && length == 0) {
            return null;
        }
        // Without music the output is 44100 Hz stereo; music with more channels still yields at
        // most two output channels.
        int sampleRate = music != null ? music.getSampleRate() : 44100;
        int channels = RangesKt.coerceIn(music != null ? music.getChannels() : 2, 1, 2);
        double rate = sampleRate;
        // For example, 10.0 s at 48000 Hz gives 480000 frames; zero or negative durations return
        // null.
        int frames = (int) (durationSec * rate);
        if (frames <= 0) {
            return null;
        }
        int sampleCount = frames * channels;
        float[] mix = new float[sampleCount];
        JSONObject musicParams = edl.optJSONObject("music");
        double musicGain = musicParams != null ? musicParams.optDouble("gain", 1.0d) : 1.0d;
        double musicFadeIn = musicParams != null ? musicParams.optDouble("fadeIn", 0.0d) : 0.0d;
        double musicFadeOut = musicParams != null ? musicParams.optDouble("fadeOut", 0.6d) : 0.6d;
        double duck = musicParams != null ? musicParams.optDouble("duck", 0.35d) : 0.35d;
        // Ducking envelope in blocks of 10 ms
        int blockSize = Math.max(1, sampleRate / 100);
        // At 48000 Hz blockSize is 480, so 480000 frames give lastBlock 1000 and 1001 envelope
        // entries; the extra entry covers a trailing partial block.
        int lastBlock = frames / blockSize;
        float[] duckGain = new float[lastBlock + 1];
        for (int block = 0; block <= lastBlock; block++) {
            duckGain[block] = 1.0f;
        }
        ArrayList<JSONObject> trackObjects = new ArrayList<>(length);
        for (int index = 0; index < length; index++) {
            trackObjects.add(tracks.getJSONObject(index));
        }
        ArrayList<JSONObject> voiceTracks = new ArrayList<>();
        Iterator<JSONObject> trackIterator = trackObjects.iterator();
        while (trackIterator.hasNext()) {
            JSONObject track = trackIterator.next();
            // Only voice tracks louder than gain 0.01 trigger ducking, so a muted voice leaves the
            // music level alone.
            if ("voice".equals(track.optString("kind")) && track.optDouble("gain", 1.0d) > 0.01d) {
                voiceTracks.add(track);
            }
        }
        // A duck factor of 0.999 or more would barely lower the music, so the envelope is left at
        // 1.0.
        if (!voiceTracks.isEmpty() && duck < 0.999d) {
            boolean[] voiceActive = new boolean[lastBlock + 1];
            Iterator<JSONObject> voiceIterator = voiceTracks.iterator();
            while (voiceIterator.hasNext()) {
                JSONObject voice = voiceIterator.next();
                // Seconds become block indices by multiplying by 100; startSec 2.5 with durSec 1.2
                // marks blocks 250 through 369, the end being exclusive and both ends clamped to
                // the array.
                int startBlock = (int) (voice.optDouble("startSec", 0.0d) * 100);
                int endBlock = (int) ((voice.optDouble("startSec", 0.0d) + voice.optDouble("durSec", 0.0d)) * 100);
                int block = Math.max(0, startBlock);
                for (int end = Math.min(lastBlock + 1, endBlock); block < end; block++) {
                    voiceActive[block] = true;
                }
            }
            // Distances in blocks to the nearest voice block behind and ahead; MAX_VALUE remains
            // where no voice lies on that side, which falls into the 1.0 branch below.
            int[] sinceVoice = new int[lastBlock + 1];
            for (int block = 0; block <= lastBlock; block++) {
                sinceVoice[block] = Integer.MAX_VALUE;
            }
            int[] untilVoice = new int[lastBlock + 1];
            for (int block = 0; block <= lastBlock; block++) {
                untilVoice[block] = Integer.MAX_VALUE;
            }
            int lastActive = -1;
            for (int block = 0; block <= lastBlock; block++) {
                if (voiceActive[block]) {
                    lastActive = block;
                }
                if (lastActive >= 0) {
                    sinceVoice[block] = block - lastActive;
                }
            }
            int nextActive = -1;
            for (int block = lastBlock; -1 < block; block--) {
                if (voiceActive[block]) {
                    nextActive = block;
                }
                if (nextActive >= 0) {
                    untilVoice[block] = nextActive - block;
                }
            }
            // Recover over 60 blocks after a voice, duck over 30 blocks before one
            for (int block = 0; block <= lastBlock; block++) {
                int since = sinceVoice[block];
                int until = untilVoice[block];
                // The lower of the recovery and lead-in ramps wins. With duck 0.35, since 30 gives
                // 0.65*30/60+0.35 = 0.675 and until 15 gives 0.65*15/30+0.35 = 0.675; inside a
                // voice both distances are 0, giving exactly duck.
                duckGain[block] = (float) Math.min(since == 0 ? duck : since < 60 ? ((1 - duck) * since / 60) + duck : 1.0d, until == 0 ? duck : until < 30 ? ((1 - duck) * until / 30) + duck : 1.0d);
            }
        }
        if (music != null && musicGain > 0.001d) {
            // Limited both by decoded music and by the output length.
            int musicFrames = Math.min(music.getPcm().length / music.getChannels(), frames);
            int musicSamples = musicFrames * music.getChannels();
            // Starting the peak at 1 keeps the division below from being by zero.
            int musicPeak = 1;
            for (int i = 0; i < musicSamples; i++) {
                int abs = Math.abs((int) music.getPcm()[i]);
                if (abs > musicPeak) {
                    musicPeak = abs;
                }
            }
            // Scales the music peak toward 29200 but boosts at most 4x before applying gain; a
            // peak of 10000 gives 2.92 times gain, a peak of 2000 is capped at 4.
            float musicScale = (float) (Math.min(4.0d, 29200.0d / musicPeak) * musicGain);
            // Fade lengths are in frames, seconds times the output rate.
            int fadeInSamples = (int) (musicFadeIn * rate);
            int fadeOutSamples = (int) (musicFadeOut * rate);
            int frame = 0;
            while (frame < musicFrames) {
                // Each frame takes the ducking value of its 10 ms block, clamped to the last
                // block.
                float gain = musicScale * duckGain[Math.min(lastBlock, frame / blockSize)];
                if (fadeInSamples > 0 && frame < fadeInSamples) {
                    gain *= (float) frame / fadeInSamples;
                }
                // The fade-out runs toward the end of the decoded music, so shorter music fades
                // out where it ends rather than at the requested duration.
                if (fadeOutSamples > 0 && frame > musicFrames - fadeOutSamples) {
                    gain *= (float) (musicFrames - frame) / fadeOutSamples;
                }
                for (int channel = 0; channel < channels; channel++) {
                    // Mono music is copied to every output channel; otherwise each output channel
                    // reads the same-numbered source channel, clamped to the last one.
                    int source = music.getChannels() == 1 ? frame : (music.getChannels() * frame) + Math.min(channel, music.getChannels() - 1);
                    int target = (frame * channels) + channel;
                    mix[target] = mix[target] + (music.getPcm()[source] * gain);
                }
                frame++;
            }
        }
        for (int trackIndex = 0; trackIndex < length; trackIndex++) {
            JSONObject track = tracks.getJSONObject(trackIndex);
            String file = track.optString("file", "");
            // Tracks are skipped when the file is empty, gain is under 0.001, durSec is at most
            // 0.05 s, decoding fails, or fewer than 8 frames decode.
            if (file.length() != 0) {
                double gain = track.optDouble("gain", 1.0d);
                if (!(gain < 0.001d)) {
                    double startSec = track.optDouble("startSec", 0.0d);
                    double inSec = track.optDouble("inSec", 0.0d);
                    double durSec = track.optDouble("durSec", 0.0d);
                    if (!(durSec <= 0.05d)) {
                        if (StringsKt.startsWith(file, "file://", false)) {
                            file = new URI(file).getPath();
                        }
                        // Decodes from inSec with 0.1 s of slack; the frame count below still
                        // stops at durSec.
                        PcmBuffer clip = decodeFile(file, inSec, durSec + 0.1d);
                        if (clip != null) {
                            int clipFrames = clip.getPcm().length / Math.max(1, clip.getChannels());
                            if (clipFrames >= 8) {
                                short[] pcm = clip.getPcm();
                                int clipPeak = 1;
                                for (short sample : pcm) {
                                    int abs = Math.abs((int) sample);
                                    if (abs > clipPeak) {
                                        clipPeak = abs;
                                    }
                                }
                                // Same peak scaling as the music, but the boost is capped at 6x.
                                float clipScale = (float) (Math.min(6.0d, 29200.0d / clipPeak) * gain);
                                int fadeIn = (int) (track.optDouble("fadeIn", 0.0d) * rate);
                                int fadeOut = (int) (track.optDouble("fadeOut", 0.0d) * rate);
                                // Source frames per output frame, for linear resampling
                                double step = clip.getSampleRate() / rate;
                                // Limited by the requested duration and by how many output frames
                                // the decoded clip can supply; durSec 2 at 44100 allows 88200, but
                                // 90000 clip frames at step 1.0884 supply only about 82687.
                                int count = Math.min((int) (durSec * rate), (int) (clipFrames / step));
                                // Places the clip at startSec on the timeline; frames falling
                                // outside the output are skipped, while fades still count from the
                                // clip's own first frame.
                                int offset = (int) (startSec * rate);
                                int i = 0;
                                while (i < count) {
                                    int target = offset + i;
                                    if (target >= 0 && target < frames) {
                                        // Fades ramp linearly on the clip-relative index i, so
                                        // they stay tied to the clip even when part of it is
                                        // clipped off.
                                        float faded = (fadeIn <= 0 || i >= fadeIn) ? clipScale : ((float) i / fadeIn) * clipScale;
                                        float scaled = (fadeOut <= 0 || i <= count - fadeOut) ? faded : ((float) (count - i) / fadeOut) * faded;
                                        double position = i * step;
                                        int index = (int) position;
                                        float frac = (float) (position - index);
                                        // Clamping makes the final frame interpolate with itself
                                        // instead of reading past the clip.
                                        int next = Math.min(clipFrames - 1, index + 1);
                                        for (int channel = 0; channel < channels; channel++) {
                                            int sourceChannel = Math.min(channel, clip.getChannels() - 1);
                                            float current = clip.getPcm()[(clip.getChannels() * index) + sourceChannel];
                                            float following = clip.getPcm()[(clip.getChannels() * next) + sourceChannel];
                                            int mixIndex = (target * channels) + channel;
                                            // Linear interpolation between neighbouring source
                                            // frames: current 100, following 200 and frac 0.25
                                            // give 125 before scaling.
                                            mix[mixIndex] = mix[mixIndex] + ((current + ((following - current) * frac)) * scaled);
                                        }
                                    }
                                    i++;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Loudness is measured on the raw mix before any normalization.
        double loudness = measureLoudness(mix, channels, sampleRate);
        // Normalize towards -14 LKFS, limited to 0.25x..4x
        float normGain = RangesKt.coerceIn(Math.abs(loudness) <= Double.MAX_VALUE ? (float) Math.pow(10.0d, ((-14.0d) - loudness) / 20.0d) : 1.0f, 0.25f, 4.0f);
        float peak = 1.0f;
        for (int i = 0; i < sampleCount; i++) {
            float abs = Math.abs(mix[i]);
            if (abs > peak) {
                peak = abs;
            }
        }
        // The peak ceiling overrides the loudness gain and can push it below 0.25: peak 20000 with
        // gain 2 would reach 40000, so gain becomes 1.375.
        if (peak * normGain > 27500.0f) {
            normGain = 27500.0f / peak;
        }
        short[] out = new short[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            // Values are clamped to the 16-bit range and then truncated toward zero.
            out[i] = (short) ((int) RangesKt.coerceIn(mix[i] * normGain, -32768.0f, 32767.0f));
        }
        return new PcmBuffer(out, sampleRate, channels);
    }

    /**
     * Returns gated, filtered loudness of interleaved samples on a 16-bit scale. Inputs shorter
     * than half a second or one 400 ms block, or whose blocks all fail a gate, give negative
     * infinity. Channel powers are summed into each block without per-channel weights.
     */
    public final double measureLoudness(float[] x, int channels, int sampleRate) {
        double rate = sampleRate;
        int frames = x.length / Math.max(1, channels);
        if (frames < sampleRate / 2) {
            return Double.NEGATIVE_INFINITY;
        }
        // K-weighting: high-shelf stage followed by a high-pass stage
        double shelfTan = Math.tan(5284.078578647628d / rate);
        double shelfGain = Math.pow(10.0d, 0.19999219269866736d);
        double shelfGainRoot = Math.pow(shelfGain, 0.4996667741545416d);
        double shelfK = shelfTan / 0.7071752369554196d;
        double shelfTan2 = shelfTan * shelfTan;
        double shelfNorm = 1 + shelfK + shelfTan2;
        double shelfBoost = shelfGainRoot * shelfTan / 0.7071752369554196d;
        double b0 = (shelfGain + shelfBoost + shelfTan2) / shelfNorm;
        double b1 = (shelfTan2 - shelfGain) * 2 / shelfNorm;
        double b2 = (shelfGain - shelfBoost + shelfTan2) / shelfNorm;
        double a1 = (shelfTan2 - 1) * 2 / shelfNorm;
        double a2 = (1 - shelfK + shelfTan2) / shelfNorm;
        // Only the high-pass feedback terms come from the rate; its feed-forward taps 1, -2, 1 are
        // applied directly in the filter loop.
        double highPassTan = Math.tan(119.8061151453059d / rate);
        double highPassK = highPassTan / 0.5003270373238773d;
        double highPassTan2 = highPassTan * highPassTan;
        double highPassNorm = 1 + highPassK + highPassTan2;
        double highPassA1 = (highPassTan2 - 1) * 2 / highPassNorm;
        double highPassA2 = (1 - highPassK + highPassTan2) / highPassNorm;
        // 400 ms blocks with a 100 ms hop
        int blockLength = (int) (rate * 0.4d);
        int hop = (int) (0.1d * rate);
        int blockCount;
        if (frames >= blockLength) {
            // At 48000 Hz over 10 s, blockLength 19200 and hop 4800 give (480000-19200)/4800+1 =
            // 97 blocks.
            blockCount = ((frames - blockLength) / hop) + 1;
        } else {
            blockCount = 0;
        }
        if (blockCount == 0) {
            return Double.NEGATIVE_INFINITY;
        }
        double[] blockPower = new double[blockCount];
        // Reused for each channel; every frame is overwritten before the window sums read it.
        double[] squared = new double[frames];
        for (int channel = 0; channel < channels; channel++) {
            // Filter state and the running sum restart per channel, so one channel's history never
            // feeds another.
            double sum = 0.0d;
            double x1 = 0.0d;
            double x2 = 0.0d;
            double y1 = 0.0d;
            double y2 = 0.0d;
            double highPassIn1 = 0.0d;
            double highPassIn2 = 0.0d;
            double z1 = 0.0d;
            double z2 = 0.0d;
            for (int frame = 0; frame < frames; frame++) {
                double input = x[(frame * channels) + channel] / 32768.0d;
                // Direct-form biquad on the current and two previous inputs and outputs.
                double shelfOut = b0 * input + b1 * x1 + x2 * b2 - a1 * y1 - y2 * a2;
                double highPassOut = shelfOut - 2 * highPassIn1 + highPassIn2 - highPassA1 * z1 - z2 * highPassA2;
                squared[frame] = highPassOut * highPassOut;
                y2 = y1;
                highPassIn2 = highPassIn1;
                z2 = z1;
                y1 = shelfOut;
                // The high-pass input is the shelf output, so its history follows y1 rather than
                // the raw input.
                highPassIn1 = y1;
                z1 = highPassOut;
                x2 = x1;
                x1 = input;
            }
            // Sliding sum over the block window
            for (int block = 0; block < blockCount; block++) {
                int blockStart = block * hop;
                // The first window is summed in full; each later one subtracts the hop that left
                // and adds the hop that entered.
                if (block == 0) {
                    for (int i = 0; i < blockLength; i++) {
                        sum += squared[i];
                    }
                } else {
                    for (int i = blockStart - hop; i < blockStart; i++) {
                        sum -= squared[i];
                    }
                    int blockEnd = blockStart + blockLength;
                    for (int i = blockEnd - hop; i < blockEnd; i++) {
                        sum += squared[i];
                    }
                }
                // Each channel's mean square is added into the same block, so the block power is
                // the sum across channels.
                blockPower[block] = blockPower[block] + (sum / blockLength);
            }
        }
        // Absolute gate at -70
        ArrayList<Double> gated = new ArrayList<>();
        for (int block = 0; block < blockCount; block++) {
            double power = blockPower[block];
            if (toLoudness(power) > -70.0d) {
                gated.add(power);
            }
        }
        if (gated.isEmpty()) {
            return Double.NEGATIVE_INFINITY;
        }
        // Relative gate 10 below the absolute-gated loudness
        double relativeGate = toLoudness(CollectionsKt.averageOfDouble(gated)) - 10.0d;
        ArrayList<Double> aboveGate = new ArrayList<>();
        Iterator<Double> it = gated.iterator();
        while (it.hasNext()) {
            Double power = it.next();
            if (toLoudness(power) > relativeGate) {
                aboveGate.add(power);
            }
        }
        if (aboveGate.isEmpty()) {
            return Double.NEGATIVE_INFINITY;
        }
        // The result is the loudness of the mean power of blocks that pass both gates.
        return toLoudness(CollectionsKt.averageOfDouble(aboveGate));
    }
}
