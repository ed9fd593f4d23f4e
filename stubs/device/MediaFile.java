/*
 * Part of the stand-in device (see README): the media files it serves, read from their content.
 * Video is YUV4MPEG2 (.y4m, 4:2:0), one sample per frame, as "video/raw" in I420 layout, with the
 * sound of a WAV file of the same name beside it when there is one. Audio is WAV (16-bit PCM), as
 * "audio/raw" in samples of at most 4096 bytes.
 */
package device;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class MediaFile {
    static final class Track {
        final MediaFormat format;
        final byte[] data;
        final List<int[]> samples = new ArrayList<>(); // offset, size
        final List<Long> timesUs = new ArrayList<>();

        Track(MediaFormat format, byte[] data) {
            this.format = format;
            this.data = data;
        }
    }

    final List<Track> tracks = new ArrayList<>();

    static MediaFile open(String path) throws IOException {
        MediaFile file = new MediaFile();
        if (path.endsWith(".y4m")) {
            file.tracks.add(readY4m(Files.readAllBytes(new File(path).toPath())));
            File sound = new File(path.substring(0, path.length() - 4) + ".wav");
            if (sound.exists()) file.tracks.add(readWav(Files.readAllBytes(sound.toPath())));
        } else if (path.endsWith(".wav")) {
            file.tracks.add(readWav(Files.readAllBytes(new File(path).toPath())));
        } else {
            throw new IOException("unsupported media file: " + path);
        }
        return file;
    }

    Track video() {
        // For a .wav file the first track is audio, so this gives null.
        return tracks.get(0).format.getString(MediaFormat.KEY_MIME).startsWith("video/") ? tracks.get(0) : null;
    }

    private static Track readY4m(byte[] data) throws IOException {
        int end = indexOf(data, 0);
        String[] header = new String(data, 0, end, StandardCharsets.US_ASCII).split(" ");
        if (!header[0].equals("YUV4MPEG2")) throw new IOException("not a YUV4MPEG2 file");
        int width = 0, height = 0, rateNum = 30, rateDen = 1;
        for (String field : header) {
            if (field.startsWith("W")) width = Integer.parseInt(field.substring(1));
            if (field.startsWith("H")) height = Integer.parseInt(field.substring(1));
            if (field.startsWith("F")) {
                rateNum = Integer.parseInt(field.substring(1, field.indexOf(':')));
                rateDen = Integer.parseInt(field.substring(field.indexOf(':') + 1));
            }
            if (field.startsWith("C") && !field.startsWith("C420")) throw new IOException("only 4:2:0 video is read: " + field);
        }
        int frameSize = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_RAW, width, height);
        Track track = new Track(format, data);
        for (int at = end + 1; at < data.length; ) {
            int start = indexOf(data, at) + 1; // after the FRAME line
            if (start + frameSize > data.length) break;
            // Frame n is at n * 1000000 * den / num µs; at F25:1 frame 3 is at 120000 µs.
            track.timesUs.add(track.samples.size() * 1_000_000L * rateDen / rateNum);
            track.samples.add(new int[] {start, frameSize});
            at = start + frameSize;
        }
        // The rate is rounded, so F30000:1001 gives 30.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.round((float) rateNum / rateDen));
        format.setLong(MediaFormat.KEY_DURATION, track.samples.size() * 1_000_000L * rateDen / rateNum);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameSize);
        return track;
    }

    private static Track readWav(byte[] data) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) throw new IOException("not a WAV file");
        int channels = 0, rate = 0;
        // Chunks are padded to an even size, so a 5-byte chunk moves the cursor 8 + 6 bytes.
        for (int at = 12; at + 8 <= data.length; at += 8 + ((wav.getInt(at + 4) + 1) & ~1)) {
            String chunk = new String(data, at, 4, StandardCharsets.US_ASCII);
            if (chunk.equals("fmt ")) {
                if (wav.getShort(at + 8) != 1 || wav.getShort(at + 22) != 16) throw new IOException("only 16-bit PCM WAV is read");
                channels = wav.getShort(at + 10);
                rate = wav.getInt(at + 12);
            } else if (chunk.equals("data") && rate > 0) {
                int frame = 2 * channels;
                // A data chunk longer than the file is cut to what is there, then to whole frames.
                int size = Math.min(wav.getInt(at + 4), data.length - at - 8) / frame * frame;
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, 2);
                format.setLong(MediaFormat.KEY_DURATION, size / frame * 1_000_000L / rate);
                // For stereo 16-bit audio a frame is 4 bytes, so each sample holds 4096 bytes,
                // 1024 frames.
                int step = 4096 / frame * frame;
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, step);
                Track track = new Track(format, data);
                for (int offset = 0; offset < size; offset += step) {
                    track.samples.add(new int[] {at + 8 + offset, Math.min(step, size - offset)});
                    track.timesUs.add(offset / frame * 1_000_000L / rate);
                }
                return track;
            }
        }
        throw new IOException("WAV file without PCM data");
    }

    private static int indexOf(byte[] data, int from) {
        for (int i = from; i < data.length; i++) if (data[i] == '\n') return i;
        return data.length;
    }

    /** An ARGB bitmap of one I420 frame (BT.601). */
    static Bitmap toBitmap(ByteBuffer frame, int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int u = width * height;
        int v = u + chromaWidth * ((height + 1) / 2);
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double luma = 1.164 * ((frame.get(y * width + x) & 255) - 16);
                int c = (y / 2) * chromaWidth + x / 2;
                int cb = (frame.get(u + c) & 255) - 128;
                int cr = (frame.get(v + c) & 255) - 128;
                colors[y * width + x] = 0xff000000 | clamp(luma + 1.596 * cr) << 16 | clamp(luma - 0.813 * cr - 0.391 * cb) << 8 | clamp(luma + 2.018 * cb);
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(double value) {
        return Math.max(0, Math.min(255, (int) value));
    }
}
