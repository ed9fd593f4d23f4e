/*
 * Renders one video or image frame through a single shader program that maps screen positions to
 * source texels and applies colour and effect adjustments. The constructor compiles and links the
 * program for either an external OES texture or a plain 2D texture and caches attribute and
 * uniform locations. FilterParams holds every adjustable value, and draw uploads all of them as
 * uniforms before drawing a fullscreen quad. Each frame's look is therefore fully set by the
 * FilterParams passed in. The constructor, draw and release all make GL calls and need the same GL
 * context current.
 */
package app.media;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** The live-preview filter pipeline — one fragment shader, one adjustment per uniform. */
public final class FilterRenderer {

    /** Everything the shader understands. */
    public static final class FilterParams {
        /**
         * Held by reference, so later edits to the array show up in the next draw; when null, draw
         * falls back to an identity matrix.
         */
        private float[] matrix;                       // SurfaceTexture transform
        private float coverX = 1f, coverY = 1f;       // per-axis crop fraction for cover fit
        private float coverOffX, coverOffY;           // where the crop window sits (subject-aware framing)
        /**
         * Zoom divides the offset from the display centre, so 0.5 turns a screen edge at 1.0 into
         * 1.5 in source space and shows twice the span; 0 would divide by zero.
         */
        private float zoom = 1f, panX, panY;          // zoom out when < 1
        /**
         * The vertex shader matches only 90, 180 and 270 exactly; any other value, including
         * negatives or 360, is treated as 0.
         */
        private int rotation;                         // 0 / 90 / 180 / 270
        private float slideX, slideY;                 // offset added to the quad position
        private float contrast = 1f, brightness, saturation = 1f, gamma = 1f; // defaults are the identity
        private float temperature, vignette, grain, sharpness;
        private float white, black, alpha = 1f, time; // alpha: output alpha
        /**
         * One texel of a 1080 by 1920 source; the sharpen step samples its four neighbours at
         * these offsets.
         */
        private float texelX = 1f / 1080f, texelY = 1f / 1920f;  // for sharpening, in source space
        private float split, glitch, zoomBlur, motionBlur, leak; // effects
        private float leakX = .5f, leakY = .5f;                   // where the light leak sits
        /**
         * Shake is added to every source coordinate before sampling, and seed picks which glitch
         * bands move, so changing them each frame makes the jitter animate.
         */
        private float seed, shakeX, shakeY;                      // per-frame jitter
        private float filmic, tint;                               // film tone curve, subtle tint

        public float[] getMatrix() { return matrix; }
        /**
         * Stores the caller's array without copying.
         */
        public void setMatrix(float[] matrix) { this.matrix = matrix; }

        public float getCoverX() { return coverX; }
        public void setCoverX(float coverX) { this.coverX = coverX; }

        public float getCoverY() { return coverY; }
        public void setCoverY(float coverY) { this.coverY = coverY; }

        public float getCoverOffX() { return coverOffX; }
        public void setCoverOffX(float coverOffX) { this.coverOffX = coverOffX; }

        public float getCoverOffY() { return coverOffY; }
        public void setCoverOffY(float coverOffY) { this.coverOffY = coverOffY; }

        public float getZoom() { return zoom; }
        public void setZoom(float zoom) { this.zoom = zoom; }

        public float getPanX() { return panX; }
        public void setPanX(float panX) { this.panX = panX; }

        public float getPanY() { return panY; }
        public void setPanY(float panY) { this.panY = panY; }

        public int getRotation() { return rotation; }
        public void setRotation(int rotation) { this.rotation = rotation; }

        public float getSlideX() { return slideX; }
        public void setSlideX(float slideX) { this.slideX = slideX; }

        public float getSlideY() { return slideY; }
        public void setSlideY(float slideY) { this.slideY = slideY; }

        public float getContrast() { return contrast; }
        public void setContrast(float contrast) { this.contrast = contrast; }

        public float getBrightness() { return brightness; }
        public void setBrightness(float brightness) { this.brightness = brightness; }

        public float getSaturation() { return saturation; }
        public void setSaturation(float saturation) { this.saturation = saturation; }

        public float getGamma() { return gamma; }
        public void setGamma(float gamma) { this.gamma = gamma; }

        public float getTemperature() { return temperature; }
        public void setTemperature(float temperature) { this.temperature = temperature; }

        public float getVignette() { return vignette; }
        public void setVignette(float vignette) { this.vignette = vignette; }

        public float getGrain() { return grain; }
        public void setGrain(float grain) { this.grain = grain; }

        public float getSharpness() { return sharpness; }
        public void setSharpness(float sharpness) { this.sharpness = sharpness; }

        public float getWhite() { return white; }
        public void setWhite(float white) { this.white = white; }

        public float getBlack() { return black; }
        public void setBlack(float black) { this.black = black; }

        public float getAlpha() { return alpha; }
        public void setAlpha(float alpha) { this.alpha = alpha; }

        public float getTime() { return time; }
        public void setTime(float time) { this.time = time; }

        public float getTexelX() { return texelX; }
        public void setTexelX(float texelX) { this.texelX = texelX; }

        public float getTexelY() { return texelY; }
        public void setTexelY(float texelY) { this.texelY = texelY; }

        public float getSplit() { return split; }
        public void setSplit(float split) { this.split = split; }

        public float getGlitch() { return glitch; }
        public void setGlitch(float glitch) { this.glitch = glitch; }

        public float getZoomBlur() { return zoomBlur; }
        public void setZoomBlur(float zoomBlur) { this.zoomBlur = zoomBlur; }

        public float getMotionBlur() { return motionBlur; }
        public void setMotionBlur(float motionBlur) { this.motionBlur = motionBlur; }

        public float getLeak() { return leak; }
        public void setLeak(float leak) { this.leak = leak; }

        public float getLeakX() { return leakX; }
        public void setLeakX(float leakX) { this.leakX = leakX; }

        public float getLeakY() { return leakY; }
        public void setLeakY(float leakY) { this.leakY = leakY; }

        public float getSeed() { return seed; }
        public void setSeed(float seed) { this.seed = seed; }

        public float getShakeX() { return shakeX; }
        public void setShakeX(float shakeX) { this.shakeX = shakeX; }

        public float getShakeY() { return shakeY; }
        public void setShakeY(float shakeY) { this.shakeY = shakeY; }

        public float getFilmic() { return filmic; }
        public void setFilmic(float filmic) { this.filmic = filmic; }

        public float getTint() { return tint; }
        public void setTint(float tint) { this.tint = tint; }
    }

    /**
     * toSource applies zoom and pan first, then the cover crop, then rotation, and finally the
     * SurfaceTexture matrix. Example: aUv (0.2, 0.7) with zoom 1, no pan, cover 1 and uRot 90
     * gives s = (0.3, 0.2). Reordering these steps changes which axis the crop and pan act on once
     * the frame is rotated. vUvC runs the same mapping on the screen centre so that zoom blur
     * converges on the displayed centre, not the texture centre.
     */
    private static final String VERT =
            "\n        attribute vec2 aPos; attribute vec2 aUv;\n" +
            "        uniform mat4 uStm;        // SurfaceTexture transform\n" +
            "        uniform vec2 uCover;      // per-axis crop fraction for cover fit\n" +
            "        uniform vec2 uCoverOff;   // where the crop window sits (subject-aware framing)\n" +
            "        uniform float uZoom; uniform vec2 uPan; uniform int uRot; uniform vec2 uSlide;\n" +
            "        varying vec2 vUv; varying vec2 vScreen; varying vec2 vUvC;\n" +
            "        vec2 toSource(vec2 a) {\n" +
            "          vec2 c = (a - 0.5) / uZoom + 0.5 + uPan;     // zoom + pan in display space\n" +
            "          c = (c - 0.5) * uCover + 0.5 + uCoverOff;     // cover crop, framed around the subject\n" +
            "          vec2 s;                                        // display -> stored source\n" +
            "          if (uRot == 90) s = vec2(1.0 - c.y, c.x);\n" +
            "          else if (uRot == 180) s = vec2(1.0 - c.x, 1.0 - c.y);\n" +
            "          else if (uRot == 270) s = vec2(c.y, 1.0 - c.x);\n" +
            "          else s = c;\n" +
            "          return (uStm * vec4(s, 0.0, 1.0)).xy;\n" +
            "        }\n" +
            "        void main() {\n" +
            "          vScreen = aUv;\n" +
            "          vUv = toSource(aUv);\n" +
            "          vUvC = toSource(vec2(0.5));                    // where the display centre lands, for zoom blur\n" +
            "          gl_Position = vec4(aPos + uSlide, 0.0, 1.0);\n" +
            "        }\n    ";

    /**
     * The qualified name allows this forward reference. Both strings are compile-time constants,
     * so FRAG_BODY's full text is folded in here; if FRAG_BODY were computed at run time instead,
     * this field would see null.
     */
    private static final String FRAG_EXTERNAL =
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nuniform samplerExternalOES uTex;\n" + FilterRenderer.FRAG_BODY;

    /**
     * Stages run in a fixed order: coordinate offsets (shake, glitch), sampling (split, zoom blur,
     * motion blur, sharpen), tone (contrast, brightness, gamma, saturation, filmic), colour
     * shifts, vignette, grain, leak, then white and black fades. Glitch splits the screen into 6
     * bands and moves a band only when its hash falls beyond ±0.35, by at most 0.08 times uGlitch.
     * Zoom blur averages 7 samples and motion blur averages 11. Sharpen samples around vUv, before
     * shake and glitch are added. Gamma 2 lifts 0.25 to 0.5. A vignette of 1 scales a corner,
     * where d is about 0.707, by about 0.39. Filmic maps 0 to 0.03 and 1 to 0.975, warming
     * highlights and cooling shadows. Multiplying y by 1.777 keeps the leak round on output 1.777
     * times taller than wide. The screen blend of the leak can only brighten.
     */
    private static final String FRAG_BODY =
            "\n        varying vec2 vUv; varying vec2 vScreen; varying vec2 vUvC;\n" +
            "        uniform float uContrast, uBright, uSat, uGamma, uTemp, uVig, uGrain, uSharp, uWhite, uBlack, uAlpha, uTime;\n" +
            "        uniform float uSplit, uGlitch, uZoomBlur, uMotionBlur, uLeak, uSeed, uFilmic, uTint;\n" +
            "        uniform vec2 uTexel, uShake, uLeakAt;\n" +
            "        vec3 px(vec2 p) { return texture2D(uTex, p).rgb; }\n" +
            "        float hash1(float n) { return fract(sin(n * 12.9898 + 78.233) * 43758.5453); }\n" +
            "        void main() {\n" +
            "          vec2 uv = vUv + uShake;\n" +
            "          if (uGlitch > 0.001) {\n" +
            "            // Digital tear: a few horizontal slices shoved sideways, changing every frame.\n" +
            "            float band = floor(vScreen.y * 6.0);\n" +
            "            float j = (hash1(band + uSeed * 7.0) - 0.5) * 2.0;\n" +
            "            if (abs(j) > 0.35) uv.x += j * 0.08 * uGlitch;\n" +
            "          }\n" +
            "          vec3 c;\n" +
            "          if (uSplit > 0.0001) {\n" +
            "            // Chromatic split: red one way, blue the other.\n" +
            "            c = vec3(px(uv + vec2(uSplit, 0.0)).r, px(uv).g, px(uv - vec2(uSplit, 0.0)).b);\n" +
            "          } else {\n" +
            "            c = px(uv);\n" +
            "          }\n" +
            "          if (uZoomBlur > 0.001) {\n" +
            "            vec3 acc = c; vec2 dir = (vUvC - uv) * 0.12 * uZoomBlur;\n" +
            "            for (int i = 1; i <= 6; i++) acc += px(uv + dir * float(i));\n" +
            "            c = acc / 7.0;\n" +
            "          }\n" +
            "          if (uMotionBlur > 0.001) {\n" +
            "            vec3 acc = c; vec2 stp = vec2(0.012 * uMotionBlur, 0.0);\n" +
            "            for (int i = 1; i <= 5; i++) { acc += px(uv + stp * float(i)); acc += px(uv - stp * float(i)); }\n" +
            "            c = acc / 11.0;\n" +
            "          }\n" +
            "          if (uSharp > 0.001) {\n" +
            "            vec3 b = (px(vUv + vec2(uTexel.x, 0.0)) + px(vUv - vec2(uTexel.x, 0.0)) + px(vUv + vec2(0.0, uTexel.y)) + px(vUv - vec2(0.0, uTexel.y))) * 0.25;\n" +
            "            c += (c - b) * uSharp * 0.9;\n" +
            "          }\n" +
            "          c = (c - 0.5) * uContrast + 0.5 + uBright;\n" +
            "          c = pow(max(c, vec3(0.0)), vec3(1.0 / uGamma));\n" +
            "          float l = dot(c, vec3(0.299, 0.587, 0.114));\n" +
            "          c = mix(vec3(l), c, uSat);\n" +
            "          if (uFilmic > 0.001) {\n" +
            "            // Film tone: S-curve with lifted blacks, then teal shadows / warm highlights, all subtle.\n" +
            "            vec3 sc = c * c * (3.0 - 2.0 * c);\n" +
            "            vec3 toned = mix(c, sc, 0.55) * 0.945 + 0.03;\n" +
            "            float lum = dot(toned, vec3(0.299, 0.587, 0.114));\n" +
            "            toned += (lum - 0.5) * vec3(0.05, 0.0, -0.06) * 0.7;\n" +
            "            c = mix(c, toned, uFilmic);\n" +
            "          }\n" +
            "          c += vec3(uTemp * 0.06, uTemp * 0.015, -uTemp * 0.06);\n" +
            "          c += vec3(uTint * 0.04, -uTint * 0.06, uTint * 0.04);\n" +
            "          float d = distance(vScreen, vec2(0.5));\n" +
            "          c *= 1.0 - uVig * 0.85 * smoothstep(0.35, 0.9, d);\n" +
            "          if (uGrain > 0.001) {\n" +
            "            float n = fract(sin(dot(vScreen * (uTime + 1.0), vec2(12.9898, 78.233))) * 43758.5453);\n" +
            "            c += (n - 0.5) * uGrain * 0.14;\n" +
            "          }\n" +
            "          if (uLeak > 0.001) {\n" +
            "            // Light leak: a warm glow screened over the picture, sweeping across.\n" +
            "            float dl = distance(vec2(vScreen.x, vScreen.y * 1.777), vec2(uLeakAt.x, uLeakAt.y * 1.777));\n" +
            "            float a = uLeak * 0.9 * smoothstep(0.95, 0.05, dl);\n" +
            "            vec3 leak = vec3(1.0, 0.62, 0.32) * a;\n" +
            "            c = 1.0 - (1.0 - c) * (1.0 - leak);\n" +
            "          }\n" +
            "          c = mix(c, vec3(1.0), uWhite);\n" +
            "          c = mix(c, vec3(0.0), uBlack);\n" +
            "          gl_FragColor = vec4(clamp(c, 0.0, 1.0), uAlpha);\n" +
            "        }\n    ";

    // Fullscreen quad: position xy + texcoord uv.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,   1f, -1f, 1f, 1f,
            -1f,  1f, 0f, 0f,   1f,  1f, 1f, 0f,
    };

    /**
     * Linked program handle, owned by this instance until release.
     */
    private final int program;
    private final int aPos, aUv;
    /**
     * Uniform locations keyed by shader name, filled once in the constructor. Every name draw
     * looks up must be in the constructor's list, or get returns null and unboxing throws a
     * NullPointerException.
     */
    private final java.util.HashMap<String, Integer> u = new java.util.HashMap<>();
    private final FloatBuffer quadBuffer;
    private final FloatBuffer quadBufferExternal;
    /**
     * Used when FilterParams carries no matrix, so the source coordinates pass through unchanged.
     */
    private final float[] identityMatrix = new float[16];
    /**
     * Selects the sampler type, the texture target and which quad is used; it cannot change after
     * construction.
     */
    private final boolean externalTexture;

    /**
     * Needs a current GL context. Shader compile or link failures are thrown as
     * IllegalStateException carrying the GL info log.
     */
    public FilterRenderer(boolean externalTexture) {
        // GL reads vertex data from native memory, so the buffer must be direct and in native byte
        // order; each float takes 4 bytes.
        this.quadBuffer = ByteBuffer.allocateDirect(QUAD.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put advances the position to the end, so it is reset to 0 for the first read.
        quadBuffer.put(QUAD).position(0);
        this.quadBufferExternal = ByteBuffer.allocateDirect(QUAD.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Same positions as QUAD, but v rises with y. QUAD maps the top of the screen to v = 0,
        // while the external path leaves orientation to uStm. Because vScreen comes from aUv,
        // glitch bands, the leak position and the grain pattern are measured from opposite
        // vertical edges in the two modes.
        float[] quadExternal = {
                -1f, -1f, 0f, 0f,   1f, -1f, 1f, 0f,
                -1f,  1f, 0f, 1f,   1f,  1f, 1f, 1f,
        };
        quadBufferExternal.put(quadExternal).position(0);
        this.externalTexture = externalTexture;
        // Filled once here; draw only reads it.
        Matrix.setIdentityM(identityMatrix, 0);

        int vs = compile(GLES20.GL_VERTEX_SHADER, VERT);
        // Both shader variants share FRAG_BODY and differ only in the extension line and the
        // sampler type of uTex.
        int fs = compile(GLES20.GL_FRAGMENT_SHADER, externalTexture ? FRAG_EXTERNAL : "precision mediump float;\nuniform sampler2D uTex;\n" + FRAG_BODY);
        program = link(vs, fs);
        // The linked program keeps the shaders; deleting them now frees them with it.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);

        aPos = GLES20.glGetAttribLocation(program, "aPos");
        aUv = GLES20.glGetAttribLocation(program, "aUv");
        // Covers every uniform that draw sets.
        for (String name : new String[]{
                "uStm", "uCover", "uCoverOff", "uZoom", "uPan", "uRot", "uSlide",
                "uTex", "uContrast", "uBright", "uSat", "uGamma", "uTemp", "uVig",
                "uGrain", "uSharp", "uWhite", "uBlack", "uAlpha", "uTime", "uTexel",
                "uSplit", "uGlitch", "uZoomBlur", "uMotionBlur", "uLeak", "uSeed",
                "uShake", "uLeakAt", "uFilmic", "uTint"}) {
            // GL returns -1 for a name the linker dropped, and uniform calls with -1 are ignored,
            // so an unused uniform does no harm.
            u.put(name, GLES20.glGetUniformLocation(program, name));
        }
    }

    /** Draw a frame. Call on the render thread; binds the texture to unit 0. */
    public void draw(int texture, FilterParams p) {
        // Every uniform is set on every call, so values from a previous frame never carry over.
        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The target must match the sampler compiled into the program: OES for samplerExternalOES,
        // 2D otherwise.
        GLES20.glBindTexture(externalTexture ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, texture);
        // Tells the sampler to read unit 0, the unit activated just above.
        GLES20.glUniform1i(u.get("uTex"), 0);

        float[] matrix = p.matrix != null ? p.matrix : identityMatrix;
        GLES20.glUniformMatrix4fv(u.get("uStm"), 1, false, matrix, 0);
        GLES20.glUniform2f(u.get("uCover"), p.coverX, p.coverY);
        GLES20.glUniform2f(u.get("uCoverOff"), p.coverOffX, p.coverOffY);
        GLES20.glUniform1f(u.get("uZoom"), p.zoom);
        GLES20.glUniform2f(u.get("uPan"), p.panX, p.panY);
        GLES20.glUniform1i(u.get("uRot"), p.rotation);
        GLES20.glUniform2f(u.get("uSlide"), p.slideX, p.slideY);
        GLES20.glUniform1f(u.get("uContrast"), p.contrast);
        GLES20.glUniform1f(u.get("uBright"), p.brightness);
        GLES20.glUniform1f(u.get("uSat"), p.saturation);
        GLES20.glUniform1f(u.get("uGamma"), p.gamma);
        GLES20.glUniform1f(u.get("uTemp"), p.temperature);
        GLES20.glUniform1f(u.get("uVig"), p.vignette);
        GLES20.glUniform1f(u.get("uGrain"), p.grain);
        GLES20.glUniform1f(u.get("uSharp"), p.sharpness);
        GLES20.glUniform1f(u.get("uWhite"), p.white);
        GLES20.glUniform1f(u.get("uBlack"), p.black);
        GLES20.glUniform1f(u.get("uAlpha"), p.alpha);
        GLES20.glUniform1f(u.get("uTime"), p.time);
        GLES20.glUniform2f(u.get("uTexel"), p.texelX, p.texelY);
        GLES20.glUniform1f(u.get("uSplit"), p.split);
        GLES20.glUniform1f(u.get("uGlitch"), p.glitch);
        GLES20.glUniform1f(u.get("uZoomBlur"), p.zoomBlur);
        GLES20.glUniform1f(u.get("uMotionBlur"), p.motionBlur);
        GLES20.glUniform1f(u.get("uLeak"), p.leak);
        GLES20.glUniform1f(u.get("uSeed"), p.seed);
        GLES20.glUniform2f(u.get("uShake"), p.shakeX, p.shakeY);
        GLES20.glUniform2f(u.get("uLeakAt"), p.leakX, p.leakY);
        GLES20.glUniform1f(u.get("uFilmic"), p.filmic);
        GLES20.glUniform1f(u.get("uTint"), p.tint);

        // Position is reset to 0 because the previous draw left it at 2.
        FloatBuffer buffer = externalTexture ? quadBufferExternal : quadBuffer;
        buffer.position(0);
        // The stride of 16 bytes is four floats per vertex: x, y, u, v.
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 16, buffer);
        GLES20.glEnableVertexAttribArray(aPos);
        // Moving the position to 2 makes the uv pointer start at the third float of the first
        // vertex.
        buffer.position(2);
        GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 16, buffer);
        GLES20.glEnableVertexAttribArray(aUv);

        // The four vertices run bottom-left, bottom-right, top-left, top-right, so the strip forms
        // two triangles that cover the whole clip square.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Leaves these arrays disabled for other GL code that shares the context.
        GLES20.glDisableVertexAttribArray(aPos);
        GLES20.glDisableVertexAttribArray(aUv);
    }

    /** Deletes the program. Call on the render thread while its GL context is current. */
    public void release() {
        // After this call draw must not be used, since the program handle is no longer valid.
        GLES20.glDeleteProgram(program);
    }

    /**
     * Returns the shader handle only after a successful compile; the caller deletes it once it is
     * linked.
     */
    private static int compile(int type, String src) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, src);
        GLES20.glCompileShader(s);
        int[] st = new int[1];
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, st, 0);
        // A status of 0 means the compile failed; the info log says why.
        if (st[0] == 0) throw new IllegalStateException("shader: " + GLES20.glGetShaderInfoLog(s));
        return s;
    }

    /**
     * Both shaders must already be compiled; a link status of 0 is thrown with the program info
     * log.
     */
    private static int link(int vs, int fs) {
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, vs);
        GLES20.glAttachShader(p, fs);
        GLES20.glLinkProgram(p);
        int[] st = new int[1];
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, st, 0);
        if (st[0] == 0) throw new IllegalStateException("link: " + GLES20.glGetProgramInfoLog(p));
        return p;
    }
}
