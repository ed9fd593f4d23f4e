/*
 * Runs the module's sharing, gallery, crumb and encoder calls, and two host view pieces, against
 * Robolectric's shadowed package manager and content resolver. Each test first shapes that shadow
 * state, then makes the call through HostTest.call, which waits for the promise. It then checks
 * the resolved value and what the call left behind: the started intent, the bytes written, and the
 * rows inserted and updated.
 */
package app.media

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.animation.LinearInterpolator
import android.view.animation.Transformation
import com.swmansion.rnscreens.ScreenFragment
import expo.KotlinModuleView
import expo.ModuleViewContext
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import screens.ScreenTransitionAnimation

@RunWith(RobolectricTestRunner::class)
class HostPiecesTest : HostTest() {
  /**
   * 3000 bytes counting 0 to 255 over and over, written into the cache dir when the test is built;
   * the byte count of 3000 that saveToGallery is expected to report comes from this length.
   */
  private val video = File(file("out.mp4")).apply { writeBytes(ByteArray(3000) { it.toByte() }) }.path

  /**
   * Registers only the package, with no activities: enough for canShareToReels to answer true, but
   * not for a share intent to resolve.
   */
  private fun installInstagram() =
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.instagram.android" })

  @Test fun shareToReelsStartsTheShareIntentWithReadAccess() {
    installInstagram()
    val reels = ComponentName("com.instagram.android", "com.instagram.share.ReelActivity")
    // The activity and a filter for the share action, with type video/mp4 and the default
    // category, let the started intent resolve; without them the call resolves false, as the next
    // test shows.
    shadowOf(app.packageManager).addActivityIfNotPresent(reels)
    shadowOf(app.packageManager).addIntentFilterForActivity(reels, IntentFilter("com.instagram.share.ADD_TO_REEL", "video/mp4").apply { addCategory(Intent.CATEGORY_DEFAULT) })
    assertEquals(true, call("shareToReels", "file://$video", "1234"))
    val intent = shadowOf(app).nextStartedActivity
    assertEquals("com.instagram.share.ADD_TO_REEL", intent.action)
    assertEquals(Uri.parse("content://${app.packageName}.FileSystemFileProvider$video"), intent.data)
    assertEquals("video/mp4", intent.type)
    assertEquals("1234", intent.getStringExtra("com.facebook.platform.extra.APPLICATION_ID"))
    assertEquals("com.instagram.android", intent.`package`)
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test fun shareToReelsResolvesFalseWhenNoAppTakesIt() {
    assertEquals(false, call("shareToReels", video, "1234"))
  }

  @Test fun canShareToReelsWhenInstagramIsInstalled() {
    assertEquals(false, call("canShareToReels"))
    installInstagram()
    assertEquals(true, call("canShareToReels"))
  }

  @Test fun saveToGalleryCopiesTheFileIntoTheAlbumsVideos() {
    val gallery = ByteArrayOutputStream()
    val row = Uri.parse("content://media/external/video/media/1")
    shadowOf(app.contentResolver).registerOutputStream(row, gallery)
    // The result must name the row whose output stream is registered above, with a byte count
    // matching the 3000-byte file.
    assertEquals(mapOf("uri" to row.toString(), "bytes" to 3000L), call("saveToGallery", "file://$video", "Trip"))
    assertArrayEquals(File(video).readBytes(), gallery.toByteArray())
    val values = shadowOf(app.contentResolver).insertStatements.single().contentValues
    assertTrue(values.getAsString("_display_name").matches(Regex("Trip-\\d+\\.mp4")))
    // Exactly one insert, named with the album title, a dash, digits and .mp4, and exactly one
    // update, setting is_pending to 0.
    assertEquals(0, shadowOf(app.contentResolver).updateStatements.single().contentValues.getAsInteger("is_pending"))
  }

  @Test fun saveToGalleryOfAMissingFileRejects() {
    val error = assertThrows(IllegalArgumentException::class.java) { call("saveToGallery", file("gone.mp4"), "Trip") }
    assertTrue(error.message!!.startsWith("file missing"))
  }

  @Test fun lastCrumbGivesTheNewestCrumb() {
    // Before any crumb, the newest is the empty string; after two, it starts with the latest text
    // and " @ ".
    assertEquals("", call("lastCrumb"))
    call("crumb", "first")
    call("crumb", "second")
    assertTrue((call("lastCrumb") as String).startsWith("second @ "))
  }

  @Test fun encoderInfoNamesTheFirstHardwareEncoders() {
    val info = call("encoderInfo") as Map<*, *>
    val avc = info["video/avc"] as Map<*, *>
    assertEquals("c2.device.avc.encoder", avc["name"])
    assertEquals(true, avc["supports1080x1920"])
    assertTrue((avc["maxFps1080x1920"] as Double) >= 30)
    assertEquals("c2.device.hevc.encoder", (info["video/hevc"] as Map<*, *>)["name"])
    assertEquals(4096, info["memoryMB"])
  }

  @Test fun theModuleViewIsAViewOnTheHostsContext() {
    assertSame(app, KotlinModuleView(ModuleViewContext(app)).context)
  }

  @Test fun aScreenTransitionPassesEachFramesProgressAndTheClosingFlag() {
    val seen = mutableListOf<Pair<Float, Boolean>>()
    val fragment = object : ScreenFragment() {
      override fun dispatchTransitionProgressEvent(progress: Float, closing: Boolean) { seen += progress to closing }
    }
    // Marked resumed before any frame runs; the expected list assumes that each frame reaches the
    // override.
    fragment.isResumed = true
    val animation = ScreenTransitionAnimation(fragment).apply { duration = 100; interpolator = LinearInterpolator(); startTime = 0 }
    // Five frames at 0, 25, 50, 75 and 100 ms of a 100 ms linear animation give a progress of time
    // / 100, for example 25 → 0.25, and none of them is closing.
    for (time in 0L..100L step 25) animation.getTransformation(time, Transformation())
    assertEquals(listOf(0f, 0.25f, 0.5f, 0.75f, 1f).map { it to false }, seen)
  }
}
