/*
 * Part of the stand-in device (see README): Robolectric's MediaMetadataRetriever on the file that
 * MediaFile reads; a frame asked for at any time is the one shown at that time.
 */
package device;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class DeviceMetadataRetriever extends ShadowMediaMetadataRetriever {
    private MediaFile.Track video;

    @Override
    @Implementation
    protected void setDataSource(String path) {
        try {
            video = MediaFile.open(path).video();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        super.setDataSource(path);
    }

    @Override
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        if (video == null || video.samples.isEmpty()) return null;
        int shown = 0;
        while (shown + 1 < video.timesUs.size() && video.timesUs.get(shown + 1) <= timeUs) shown++;
        int[] at = video.samples.get(shown);
        return MediaFile.toBitmap(ByteBuffer.wrap(video.data, at[0], at[1]).slice(),
            video.format.getInteger("width"), video.format.getInteger("height"));
    }
}
