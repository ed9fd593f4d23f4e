/* Part of the stand-in device (see README): EGLExt's presentation time, kept for DeviceEGL14. */
package device;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLExt.class)
public class DeviceEGLExt {
    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
        DeviceEGL14.TIMES.put(surface, timeNs);
        return true;
    }
}
