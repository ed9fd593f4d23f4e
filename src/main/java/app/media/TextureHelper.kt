/*
 * GL texture helpers for the current context: external OES textures for SurfaceTexture frames,
 * and 2D textures holding bitmaps.
 */
package app.media

import android.graphics.Bitmap
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils

object TextureHelper {
  /** A new external OES texture, linearly filtered and clamped to its edges. */
  fun createTexture(): Int = newTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)

  /** Uploads bitmap into texture, or into a new 2D texture when texture is 0, and returns it. */
  fun uploadTexture(bitmap: Bitmap, texture: Int = 0): Int {
    val id = if (texture != 0) texture else newTexture(GLES20.GL_TEXTURE_2D)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
    return id
  }

  /** Deletes the texture; 0, a texture never made, is ignored. */
  fun deleteTexture(id: Int) {
    if (id != 0) GLES20.glDeleteTextures(1, intArrayOf(id), 0)
  }

  private fun newTexture(target: Int): Int {
    val ids = IntArray(1)
    GLES20.glGenTextures(1, ids, 0)
    GLES20.glBindTexture(target, ids[0])
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    return ids[0]
  }
}
