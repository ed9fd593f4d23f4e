/*
 * Part of the stand-in device (see README): Robolectric's EGL14, whose GPU draws nothing, with a
 * window surface that hands each swapped frame, at the presentation time that DeviceEGLExt set,
 * to the encoder whose input Surface it was made on.
 */
package device;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

@Implements(EGL14.class)
public class DeviceEGL14 extends ShadowEGL14 {
    private static final Map<EGLSurface, Surface> WINDOWS = Collections.synchronizedMap(new IdentityHashMap<>());
    static final Map<EGLSurface, Long> TIMES = Collections.synchronizedMap(new IdentityHashMap<>());

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
        WINDOWS.put(surface, (Surface) window);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Surface window = WINDOWS.get(surface);
        if (window != null) DeviceMediaCodec.frameSwapped(window, TIMES.getOrDefault(surface, 0L));
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        WINDOWS.remove(surface);
        TIMES.remove(surface);
        return true;
    }
}
