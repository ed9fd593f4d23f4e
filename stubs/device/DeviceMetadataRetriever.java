/*
 * Part of the stand-in device (see README): Robolectric's MediaMetadataRetriever given the frames
 * of the file that MediaFile reads; a frame asked for at any time is the one shown at that time.
 */
package device;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class DeviceMetadataRetriever extends ShadowMediaMetadataRetriever {
    private List<Long> times = new ArrayList<>();

    @Override
    @Implementation
    protected void setDataSource(String path) {
        try {
            MediaFile.Track video = MediaFile.open(path).video();
            if (video != null) {
                int width = video.format.getInteger("width");
                int height = video.format.getInteger("height");
                for (int i = 0; i < video.samples.size(); i++) {
                    int[] at = video.samples.get(i);
                    addFrame(path, video.timesUs.get(i), MediaFile.toBitmap(ByteBuffer.wrap(video.data, at[0], at[1]).slice(), width, height));
                }
                times = video.timesUs;
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        super.setDataSource(path);
    }

    @Override
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        int shown = 0;
        while (shown + 1 < times.size() && times.get(shown + 1) <= timeUs) shown++;
        return super.getFrameAtTime(times.isEmpty() ? timeUs : times.get(shown), option);
    }
}
