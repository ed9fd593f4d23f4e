/*
 * Scans a packed run of square RGB frames for faces with the platform FaceDetector and turns the
 * results into two per-sample tracks, a face-size score and a horizontal face position.
 * detectFaces fills arrays of length density. Each even sample 2k reads frame k, and odd samples
 * and samples past the last frame repeat the last result. Each analysed frame is upscaled into one
 * reused bitmap and pixel buffer. The largest confident face wins, and its midpoint is remapped
 * into a centred crop strip chosen by ratio.
 */
package app.media;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;

import java.util.Arrays;

public final class FaceLocator {
    public static final FaceLocator INSTANCE = new FaceLocator();

    /**
     * Holds the parallel height and x tracks built by detectFaces, each of length density; the
     * arrays are kept by reference.
     */
    public static final class FaceResult {
        private final float[] height;
        private final float[] x;

        public FaceResult(float[] height, float[] x) {
            Intrinsics.checkNotNullParameter(height, "height");
            Intrinsics.checkNotNullParameter(x, "x");
            this.height = height;
            this.x = x;
        }

        public final float[] getHeight() {
            return this.height;
        }

        public final float[] getX() {
            return this.x;
        }
    }

    private FaceLocator() {
    }

    /**
     * wide must hold frames of stripH*stripH*3 bytes in R, G, B order, back to back; sample i
     * reads frame i/2.
     */
    public final FaceResult detectFaces(byte[] wide, int frames, int stripH, int density, double ratio) {
        Intrinsics.checkNotNullParameter(wide, "wide");
        float[] height = new float[density];
        float[] x = new float[density];
        // Neutral defaults are a centred x and zero height, so every early return gives a usable
        // flat track.
        for (int i = 0; i < density; i++) {
            x[i] = 0.5f;
        }
        // With no frames, or a strip under 8 pixels, nothing is scanned and the neutral tracks
        // come back.
        if (frames == 0 || stripH < 8) {
            return new FaceResult(height, x);
        }
        // Frames are upscaled 2x before detection
        int n = stripH * 2;
        Bitmap bitmap = Bitmap.createBitmap(n, n, Bitmap.Config.RGB_565);
        int[] pixels = new int[n * n];
        FaceDetector detector;
        try {
            // The detector reports at most 3 faces per frame; if it cannot be built, the bitmap is
            // freed and neutral tracks are returned.
            detector = new FaceDetector(n, n, 3);
        } catch (Throwable th) {
            bitmap.recycle();
            return new FaceResult(height, x);
        }
        FaceDetector.Face[] faces = new FaceDetector.Face[3];
        // ratio at least 1 keeps the full width and shrinks the size score by 1/ratio; below 1 the
        // strip is ratio wide and centred, e.g. ratio 0.5 gives stripW 0.5 and x0 0.25.
        boolean tall = ratio >= 1.0d;
        double stripW = tall ? 1.0d : ratio;
        double x0 = (1.0d - stripW) / 2.0d;
        double faceZoom = tall ? 1.0d / ratio : 1.0d;
        float lastScore = 0.0f;
        float lastX = 0.5f;
        for (int i = 0; i < density; i++) {
            // Only even samples within the frame count are analysed; the others repeat the last result
            if (i % 2 == 0 && i / 2 < frames) {
                try {
                    // Frame k starts k*stripH*stripH*3 bytes in, and each output pixel (dx, dy)
                    // copies source pixel (dx/2, dy/2), a nearest-neighbour 2x upscale.
                    int fbase = (i / 2) * stripH * stripH * 3;
                    for (int dy = 0; dy < n; dy++) {
                        int sy = dy / 2;
                        for (int dx = 0; dx < n; dx++) {
                            int sx = dx / 2;
                            int off = fbase + ((sy * stripH) + sx) * 3;
                            // The top byte is set to full alpha so every pixel is opaque.
                            pixels[(dy * n) + dx] = (-16777216) | ((wide[off + 0] & 255) << 16) | ((wide[off + 1] & 255) << 8) | (wide[off + 2] & 255);
                        }
                    }
                    bitmap.setPixels(pixels, 0, n, 0, 0, n, n);
                    // Cleared so that slots the detector leaves unfilled hold null rather than a
                    // face from the previous frame.
                    Arrays.fill(faces, null);
                    int found = detector.findFaces(bitmap, faces);
                    float bestScore = 0.0f;
                    float bestX = 0.5f;
                    PointF pt = new PointF();
                    for (int j = 0; j < found; j++) {
                        FaceDetector.Face face;
                        float s;
                        try {
                            face = faces[j];
                            if (face == null || face.confidence() < 0.3f) {
                                continue;
                            }
                            // Size score is eyesDistance*2.6 relative to n, divided by faceZoom;
                            // e.g. n 128, eyes 32 apart, ratio 1 gives 83.2/128 = 0.65.
                            s = (float) (((face.eyesDistance() * 2.6f) / n) / faceZoom);
                            if (!(s > bestScore)) {
                                continue;
                            }
                        } catch (Throwable th) {
                            // A detector error stops the face scan but keeps the best face found
                            // so far.
                            break;
                        }
                        bestScore = s;
                        try {
                            face.getMidPoint(pt);
                            // Midpoint is mapped into the crop strip and clamped; with stripW 0.5
                            // and x0 0.25, a midpoint at 0.5 gives 0.5 and one at 0.3 gives 0.1.
                            bestX = RangesKt.coerceIn((float) ((((double) (pt.x / n)) - x0) / stripW), 0.0f, 1.0f);
                        } catch (Throwable th) {
                            break;
                        }
                    }
                    lastScore = bestScore;
                    lastX = bestX;
                } catch (Throwable th) {
                    // Any failure on a frame resets to the neutral values, which later odd samples
                    // then repeat.
                    lastScore = 0.0f;
                    lastX = 0.5f;
                }
            }
            height[i] = RangesKt.coerceIn(lastScore, 0.0f, 1.0f);
            x[i] = lastX;
        }
        bitmap.recycle();
        return new FaceResult(height, x);
    }
}
