/*
 * Drives the software player platform view through the host. It creates a view that autoplays from
 * 500 ms at speed 2 and waits until the video is cached. It then sends channel calls and reads
 * back the events the plugin sent for that view id. Media.setLengthMs sets the length the player
 * reports and is reset after each test.
 */
package com.belderio.video_player

import android.os.Looper
import com.calvono.pixverse.AppHost
import com.calvono.pixverse.OriginServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.videolan.libvlc.Media

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
  private val origin = OriginServer()
  private val host = AppHost.start()

  @After
  fun tearDown() {
    origin.close()
    Media.setLengthMs(-1)
  }

  private fun events(viewId: Int) =
    host.dart.callsOn(CHANNEL).map { it.arguments as Map<*, *> }.filter { it["viewId"] == viewId }

  /**
   * Every control call must answer without an error; its result is returned.
   */
  private fun control(method: String, viewId: Int?, vararg args: Pair<String, Any>) =
    host.call(CHANNEL, method, mapOf("viewId" to viewId, *args)).also { assertNull(it.errorCode) }.result

  private fun createView(viewId: Int, url: String, looping: Boolean) {
    host.dart.createPlatformView(host.activity, VIEW_TYPE, viewId, mapOf(
      "url" to url, "autoPlay" to true, "looping" to looping, "startPositionMs" to 500,
      "volume" to 0.5, "playbackSpeed" to 2.0, "fit" to "fill",
    ))
    // Waits for a ready report that carries the cache URI, since caching goes on after the view is
    // created.
    AppHost.waitFor { events(viewId).any { it["cacheStatus"] == "ready" && it["cacheUri"] != null } }
  }

  private fun lastState(viewId: Int) = events(viewId).last { it["event"] == "state" }

  private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun controlsDriveThePlayerAndASeekSwitchesToTheCachedFile() {
    Media.setLengthMs(8000)
    createView(1, origin.url("video.mp4"), looping = false)
    // Playback starts from the network URL at the requested 500 ms, not from the cache.
    val playing = events(1).last { it["state"] == "playing" }
    assertEquals(500, playing["positionMs"])
    assertEquals(false, playing["usingCache"])
    assertEquals(origin.url("video.mp4"), playing["mediaUri"])
    assertEquals("initialized", events(1).first { it["event"] == "state" }["state"])
    assertEquals(listOf("none", "downloading", "ready"), events(1).filter { it["event"] == "cache" }.map { it["cacheStatus"] }.distinct())

    // 1000 ms at speed 2, starting from 500, gives 2500.
    advance(1000)
    assertEquals(2500, control("getPosition", 1))
    assertEquals(8000, control("getDuration", 1))
    assertTrue(events(1).any { it["event"] == "progress" })

    control("pause", 1)
    // A seek made once the cache is ready reloads from the file: URI and keeps the paused state.
    control("seekTo", 1, "positionMs" to 1000)
    AppHost.waitFor { lastState(1)["state"] == "paused" && lastState(1)["usingCache"] == true }
    assertTrue((lastState(1)["mediaUri"] as String).startsWith("file:"))
    assertEquals(1000, control("getPosition", 1))

    control("setPlaybackSpeed", 1, "speed" to 8.0)
    control("setVolume", 1, "volume" to 0.2)
    control("setFit", 1, "fit" to "fit")
    control("play", 1)
    advance(500)
    assertEquals(3000, control("getPosition", 1))
    control("seekTo", 1, "positionMs" to 500)
    advance(250)
    control("pause", 1)
    control("play", 1)
    assertEquals(1500, control("getPosition", 1))
    // Stop sets the position back to 0.
    control("stop", 1)
    AppHost.waitFor { lastState(1)["state"] == "stopped" }
    assertEquals(0, control("getPosition", 1))

    // After dispose, calls on the view, or with a null view id, answer 0 or null rather than an
    // error.
    control("dispose", 1)
    assertEquals(0, control("getDuration", 1))
    assertNull(control("play", 1))
    assertEquals(0, control("getPosition", null))
  }

  @Test
  fun loopingRestartsFromTheCachedFile() {
    Media.setLengthMs(2000)
    createView(2, origin.url("video.mp4"), looping = true)
    assertEquals(false, events(2).last()["usingCache"])
    // From 500 ms at speed 2, one second passes the 2000 ms end, and looping restarts on the
    // cached file without ever reporting completed.
    advance(1000)
    AppHost.waitFor { lastState(2)["state"] == "playing" && lastState(2)["usingCache"] == true }
    assertTrue(events(2).none { it["state"] == "completed" })

    // With looping off, reaching the end again completes at 2000 ms.
    control("setLooping", 2, "looping" to false)
    advance(1000)
    AppHost.waitFor { lastState(2)["state"] == "completed" }
    assertEquals(2000, lastState(2)["positionMs"])
  }

  companion object {
    private const val CHANNEL = "belderio_f_video_player/libvlc_software"
    private const val VIEW_TYPE = "belderio_f_video_player/libvlc_software_view"
  }
}
