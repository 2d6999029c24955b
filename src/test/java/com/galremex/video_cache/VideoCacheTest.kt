/*
 * Tests the video cache plugin's method channel and pigeon API against a local OriginServer. JUnit
 * makes a new instance for each test, so each test gets its own origin and host, and the origin is
 * closed afterwards. Holding `origin.gate` keeps origin requests open, which lets a test overlap
 * prepares. `origin.requests` counts how many downloads actually reached the origin.
 */
package com.galremex.video_cache

import com.calvono.pixverse.AppHost
import com.calvono.pixverse.OriginServer
import java.net.URL
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoCacheTest {
  private val origin = OriginServer()
  private val host = AppHost.start()

  @After
  fun stopOrigin() = origin.close()

  /**
   * Idles the main looper until the reply is done, then returns the same reply.
   */
  private fun await(reply: io.flutter.embedding.engine.dart.DartSide.Reply) = reply.also { AppHost.waitFor { it.isDone } }

  /**
   * The pigeon channel name is the API prefix plus the method; the reply is a list whose element 0
   * holds the value.
   */
  private fun pigeon(host: AppHost, method: String, args: List<Any?>) =
    (await(host.dart.send("dev.flutter.pigeon.video_cache.VideoCacheHostApi.$method", VideoCacheHostApi.codec, args)).result as List<*>)[0]

  @Test
  fun prepareDownloadsOnceThroughTheProxyAndClearAllCacheEmptiesIt() {
    val url = origin.url("video.mp4")
    // The gate holds the first download at the origin after it has been counted, so the second
    // prepare arrives while the first is in flight.
    origin.gate = CountDownLatch(1)
    val first = host.dart.invokeMethod(CHANNEL, "prepare", mapOf("url" to url))
    AppHost.waitFor { origin.requests.get() == 1 }
    val second = host.dart.invokeMethod(CHANNEL, "prepare", mapOf("url" to url))
    // The pause gives the second prepare time to join before the gate opens; one request for both
    // shows they share the download.
    Thread.sleep(300)
    origin.gate.countDown()
    assertEquals(true, await(first).result)
    assertEquals(true, await(second).result)
    // A third prepare after completion is served from the cache, so the count stays at 1.
    assertEquals(true, host.call(CHANNEL, "prepare", mapOf("url" to url)).result)
    assertEquals(1, origin.requests.get())

    // Once the cache is cleared, prepare downloads again and the count becomes 2.
    assertEquals(true, host.call(CHANNEL, "clearAllCache").result)
    assertEquals(true, host.call(CHANNEL, "prepare", mapOf("url" to url)).result)
    assertEquals(2, origin.requests.get())
  }

  @Test
  fun prepareAndCloseAnswerErrorsAndCancellation() {
    // A missing url, or close with no arguments, answers INVALID_ARGS, while a 404 origin answers
    // CACHE_ERROR.
    assertEquals("INVALID_ARGS", host.call(CHANNEL, "prepare", mapOf<String, Any>()).errorCode)
    assertEquals("INVALID_ARGS", host.call(CHANNEL, "close").errorCode)
    assertEquals("CACHE_ERROR", host.call(CHANNEL, "prepare", mapOf("url" to origin.url("missing.mp4"))).errorCode)

    val url = origin.url("video.mp4")
    origin.gate = CountDownLatch(1)
    val waiting = host.dart.invokeMethod(CHANNEL, "prepare", mapOf("url" to url))
    AppHost.waitFor { origin.requests.get() == 1 }
    // Closing an in-flight download fails its waiting prepare with "Cache task cancelled". A
    // second close with nothing running still answers true.
    assertEquals(true, host.call(CHANNEL, "close", mapOf("url" to url)).result)
    assertEquals("Cache task cancelled", await(waiting).errorMessage)
    assertEquals(true, host.call(CHANNEL, "close", mapOf("url" to url)).result)

    // The cancelled download ends while a new one runs; a third prepare still waits on the new one.
    val cancelledGate = origin.gate
    origin.gate = CountDownLatch(1)
    val second = host.dart.invokeMethod(CHANNEL, "prepare", mapOf("url" to url))
    // A new prepare after cancellation makes a fresh request (count 2) instead of reusing the
    // cancelled one.
    AppHost.waitFor { origin.requests.get() == 2 }
    // Ending the cancelled download must not finish or break the new one, and the third prepare
    // must join the new one: two requests in all.
    cancelledGate.countDown()
    Thread.sleep(300)
    val third = host.dart.invokeMethod(CHANNEL, "prepare", mapOf("url" to url))
    Thread.sleep(300)
    origin.gate.countDown()
    assertEquals(true to true, await(second).result to await(third).result)
    assertEquals(2, origin.requests.get())
  }

  @Test
  fun prepareAnswersAfterMainActivityStartsAgain() {
    // The first activity is torn down fully; the plugin must still answer for the engine of the
    // new start.
    host.controller.pause().stop().destroy()
    val again = AppHost.start()
    val url = origin.url("video.mp4")
    assertEquals(true, again.call(CHANNEL, "prepare", mapOf("url" to url)).result)
    assertEquals(true, pigeon(again, "isCached", listOf(url)))
  }

  @Test
  fun proxyUrlServesTheOriginThenTheCache() {
    val url = origin.url("video.mp4")
    val pigeon = { method: String, args: List<Any?> -> pigeon(host, method, args) }
    val proxyUrl = pigeon("convertToCacheProxyUrl", listOf(url)) as String
    assertTrue(proxyUrl, proxyUrl.startsWith("http://127.0.0.1:"))
    assertEquals(false, pigeon("isCached", listOf(url)))

    // The first read through the proxy fetches from the origin and fills the cache; the second
    // read is served without another request.
    assertArrayEquals(origin.video, URL(proxyUrl).readBytes())
    assertEquals(true, pigeon("isCached", listOf(url)))
    assertArrayEquals(origin.video, URL(proxyUrl).readBytes())
    assertEquals(1, origin.requests.get())

    // clearAllCache through pigeon empties the cache, so isCached turns false again.
    pigeon("clearAllCache", listOf<Any?>())
    assertEquals(false, pigeon("isCached", listOf(url)))
  }

  companion object {
    private const val CHANNEL = "pix_video_cache_channel"
  }
}
