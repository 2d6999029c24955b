/*
 * Runs the thumbnail plugin in a Robolectric app and calls it over its channel the way Dart would.
 * Photos are JPEGs written to the cache folder and reached through the FileProvider prefix. The
 * tests cover the scaled, EXIF-turned output, the error codes for bad input, and a blocked pending
 * request meeting a reused id and a cancel.
 */
package com.belderio.pix_image_thumbnail

import android.net.Uri
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.calvono.pixverse.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PixImageThumbnailPluginTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val channel = "pix_image_thumbnail"
  /**
   * Content URI prefix through which the tests reach files written to the app's cache folder.
   */
  private val provider = "content://com.calvono.pixverse.fileprovider/cache/"

  /** FileProvider keeps each authority's folders in a static cache; each test has new ones. */
  @After
  fun forgetFileProviderFolders() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
  }

  /**
   * Writes a blank RGB JPEG of the given size and returns its file.
   */
  private fun photo(name: String, width: Int, height: Int) = File(app.cacheDir, name).also {
    ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it)
  }

  /**
   * requestId may be null so that a missing id can be refused; maxEdge defaults to 100.
   */
  private fun args(id: String?, uri: String, maxEdge: Int = 100) = mapOf("requestId" to id, "uri" to uri, "maxEdge" to maxEdge)

  @Test
  fun decodeThumbnailGivesAJpegWithinMaxEdgeTurnedByExif() {
    // 800 by 400 turned 90 degrees by EXIF is 400 by 800 upright, and fitting the long edge to 100
    // gives 50 by 100.
    val file = photo("photo.jpg", 800, 400)
    ExifInterface(file.path).apply {
      setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
      saveAttributes()
    }
    val host = AppHost.start()
    val bytes = host.call(channel, "decodeThumbnail", args("r1", provider + "photo.jpg")).result as ByteArray
    val thumbnail = ImageIO.read(ByteArrayInputStream(bytes))
    assertEquals(50 to 100, thumbnail.width to thumbnail.height)
  }

  @Test
  fun badArgumentsAndMissingFilesAreRefused() {
    photo("photo.jpg", 40, 20)
    val host = AppHost.start()
    val error = { a: Map<String, Any?> -> host.call(channel, "decodeThumbnail", a).errorCode }
    assertEquals("invalid_arguments", error(args(null, provider + "photo.jpg")))
    // A maxEdge of 401 is refused, and so is a plain file URI outside the provider.
    assertEquals("invalid_arguments", error(args("r1", provider + "photo.jpg", maxEdge = 401)))
    assertEquals("invalid_arguments", error(args("r1", "file://" + app.cacheDir + "/photo.jpg")))
    assertEquals("not_found", error(args("r1", provider + "absent.jpg")))
  }

  @Test
  fun aPendingRequestRefusesItsIdAgainAndRepliesCancelledOnCancel() {
    val file = photo("slow.jpg", 40, 20)
    val uri = provider + "slow.jpg"
    val (reached, gate) = CountDownLatch(1) to CountDownLatch(1)
    // Opening the stream counts down reached and then blocks on gate, which keeps the decode
    // pending.
    shadowOf(app.contentResolver).registerInputStreamSupplier(Uri.parse(uri)) { reached.countDown(); gate.await(); FileInputStream(file) }
    val host = AppHost.start()
    // Not awaited, so first stays open while the decode is blocked.
    val first = host.dart.invokeMethod(channel, "decodeThumbnail", args("r1", uri))
    assertEquals("duplicate_request", host.call(channel, "decodeThumbnail", args("r1", uri)).errorCode)
    assertTrue(reached.await(10, TimeUnit.SECONDS))
    // Cancel answers at once with no error and no result, while the pending call only replies
    // cancelled once its stream is let through.
    val cancel = host.call(channel, "cancel", mapOf("requestId" to "r1"))
    assertEquals(null to null, cancel.errorCode to cancel.result)
    assertFalse(first.isDone)
    gate.countDown()
    AppHost.waitFor { first.isDone }
    assertEquals("cancelled", first.errorCode)
  }
}
