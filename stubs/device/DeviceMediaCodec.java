/*
 * Part of the stand-in device (see README): Robolectric's MediaCodec, which passes each input
 * buffer through as output, with what the device's codecs add. Buffers grow to the format's
 * max-input-size. A decoder hands out each raw I420 frame as a YUV_420_888 Image, and draws it into
 * its output Surface when released with render = true. The video encoder's input Surface takes the
 * frames that EGL swaps onto it (DeviceEGL14), each one encoded sample holding its presentation
 * time, and signalEndOfInputStream ends its stream.
 */
package device;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class DeviceMediaCodec extends ShadowMediaCodec {
    private static final Map<Surface, DeviceMediaCodec> INPUTS = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject private MediaCodec codec;
    private Surface output;
    private int width;
    private int height;
    private long lastTimeUs;

    @Override
    @Implementation(minSdk = 27)
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        int size = 0;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals("width")) width = (Integer) values[i];
            if (keys[i].equals("height")) height = (Integer) values[i];
            if (keys[i].equals("max-input-size")) size = (Integer) values[i];
        }
        for (ByteBuffer[] buffers : Arrays.asList(getBuffers(true), getBuffers(false))) {
            for (int i = 0; i < buffers.length; i++) {
                if (buffers[i].capacity() < size) buffers[i] = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
            }
        }
        output = surface;
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Implementation
    protected Image getOutputImage(int index) {
        return new YuvImage(getBuffers(false)[index].duplicate(), width, height);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        if (render && output != null) {
            Canvas canvas = output.lockCanvas(null);
            try {
                canvas.drawBitmap(MediaFile.toBitmap(getBuffers(false)[index], width, height), 0, 0, null);
            } finally {
                output.unlockCanvasAndPost(canvas);
            }
        }
        super.releaseOutputBuffer(index, render);
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface input = new Surface(new SurfaceTexture(0));
        INPUTS.put(input, this);
        return input;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(new byte[0], lastTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** A frame swapped onto an input Surface becomes one sample holding its presentation time. */
    static void frameSwapped(Surface input, long timeNs) {
        DeviceMediaCodec encoder = INPUTS.get(input);
        if (encoder == null) return;
        encoder.lastTimeUs = timeNs / 1000;
        encoder.queue(ByteBuffer.allocate(8).putLong(timeNs).array(), timeNs / 1000, 0);
    }

    private void queue(byte[] data, long timeUs, int flags) {
        int index = codec.dequeueInputBuffer(-1);
        codec.getInputBuffer(index).put(data);
        codec.queueInputBuffer(index, 0, data.length, timeUs, flags);
    }
}
