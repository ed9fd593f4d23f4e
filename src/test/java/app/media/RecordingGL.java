/*
 * Replaces three GLES20 calls with static recorders that every test in the JVM shares, so a test
 * must note draws.size before its render to see only its own draws.
 */
package app.media;

import android.opengl.GLES20;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/** Records the float uniforms of each draw that the renderer asks the GPU for. */
@Implements(GLES20.class)
public class RecordingGL extends ShadowGLES20 {
    static final List<String> names = new ArrayList<>();
    static final Map<String, Float> values = new HashMap<>();
    static final List<Map<String, Float>> draws = new ArrayList<>();

    @Implementation
    protected static synchronized int glGetUniformLocation(int program, String name) {
        // Each lookup appends, even for a name seen before, and returns its index, so a location
        // maps back to its name.
        names.add(name);
        return names.size() - 1;
    }

    @Implementation
    protected static synchronized void glUniform1f(int location, float x) {
        values.put(names.get(location), x);
    }

    @Implementation
    protected static synchronized void glDrawArrays(int mode, int first, int count) {
        // A copy, so uniforms set later don't change a recorded draw.
        draws.add(new HashMap<>(values));
    }
}
