/*
 * Part of the stand-in device (see README): MediaExtractor on the files that MediaFile reads,
 * with a sample per frame or PCM chunk, sample times and seeking (every sample is a sync sample).
 */
package device;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import java.io.IOException;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class DeviceMediaExtractor {
    private MediaFile file;
    private MediaFile.Track track;
    private int sample;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        file = MediaFile.open(path);
    }

    @Implementation
    protected int getTrackCount() {
        return file.tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(file.tracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        track = file.tracks.get(index);
        sample = 0;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return track == null || sample >= track.samples.size() ? -1 : file.tracks.indexOf(track);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (track == null || sample >= track.samples.size()) return -1;
        int[] at = track.samples.get(sample);
        buffer.clear();
        buffer.position(offset);
        buffer.put(track.data, at[0], at[1]);
        buffer.limit(offset + at[1]).position(offset);
        return at[1];
    }

    @Implementation
    protected long getSampleTime() {
        return track == null || sample >= track.samples.size() ? -1 : track.timesUs.get(sample);
    }

    @Implementation
    protected boolean advance() {
        if (track == null || sample >= track.samples.size()) return false;
        return ++sample < track.samples.size();
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int before = 0;
        while (before + 1 < track.samples.size() && track.timesUs.get(before + 1) <= timeUs) before++;
        // Every sample is sync here, so any mode but SEEK_TO_NEXT_SYNC takes the sample at or
        // before timeUs, even SEEK_TO_CLOSEST_SYNC when the next is nearer.
        boolean next = mode == MediaExtractor.SEEK_TO_NEXT_SYNC && track.timesUs.get(before) < timeUs;
        sample = next ? before + 1 : before;
    }

    /**
     * Release frees nothing in this stub.
     */
    @Implementation
    protected void release() {}
}
