/*
 * Part of the stand-in device (see README): a decoded frame as the device's decoders hand it out,
 * a YUV_420_888 Image over an I420 buffer (planes Y, U, V with a pixel stride of 1).
 */
package device;

import android.graphics.ImageFormat;
import android.media.Image;
import java.nio.ByteBuffer;

public class YuvImage extends Image {
    private final int width;
    private final int height;
    private final Plane[] planes;

    public YuvImage(ByteBuffer i420, int width, int height) {
        this.width = width;
        this.height = height;
        int chromaWidth = (width + 1) / 2;
        int chroma = chromaWidth * ((height + 1) / 2);
        planes = new Plane[] {
            plane(i420, 0, width * height, width),
            plane(i420, width * height, chroma, chromaWidth),
            plane(i420, width * height + chroma, chroma, chromaWidth),
        };
    }

    private static Plane plane(ByteBuffer i420, int offset, int size, int rowStride) {
        ByteBuffer buffer = i420.duplicate();
        buffer.limit(offset + size).position(offset);
        ByteBuffer data = buffer.slice();
        return new Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return data; }
        };
    }

    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return 0; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return planes; }
    @Override public void close() {}
}
