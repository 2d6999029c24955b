/*
 * Tests the video cache manager against a local origin: which URLs become ready files, expiry by
 * the creation time stored in each file's metadata, and eviction past the size cap. prepare
 * collects every status report until downloading ends. editMeta rewrites the metadata beside a
 * cached file to age or reorder it without waiting.
 */
package com.belderio.video_player

import com.calvono.pixverse.AppHost
import com.calvono.pixverse.OriginServer
import java.io.File
import java.io.RandomAccessFile
import java.util.Properties
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SoftwareVideoCacheManagerTest {
  private val origin = OriginServer()
  private val manager = SoftwareVideoCacheManager(RuntimeEnvironment.getApplication())

  @After
  fun tearDown() {
    manager.shutdown()
    origin.close()
  }

  /** Prepares url and waits for ready or failed; answers every (status, file, error) reported. */
  private fun prepare(url: String): List<Triple<String, File?, String?>> {
    val reports = java.util.concurrent.CopyOnWriteArrayList<Triple<String, File?, String?>>()
    manager.prepare(url) { _, status, file, error -> reports.add(Triple(status, file, error)) }
    AppHost.waitFor { reports.last().first != SoftwareVideoCacheManager.STATUS_DOWNLOADING }
    return reports
  }

  private fun download(url: String): File = prepare(url).last().second!!

  /**
   * Metadata sits next to the video, under the video's name with a .properties extension.
   */
  private fun editMeta(video: File, vararg values: Pair<String, Long>) {
    val file = File(video.parentFile, video.nameWithoutExtension + ".properties")
    val meta = Properties().apply { file.inputStream().use(::load) }
    values.forEach { (key, value) -> meta.setProperty(key, value.toString()) }
    file.outputStream().use { meta.store(it, null) }
  }

  @Test
  fun onlyCompleteHttpDownloadsBecomeReady() {
    // A non-HTTP URL gets a single none report and is never retained.
    assertEquals(listOf(Triple("none", null, null)), prepare("file:///sdcard/clip.mp4"))
    assertNull(manager.tryRetainCompletedSource("file:///sdcard/clip.mp4"))
    assertEquals(Triple("failed", null, "HTTP 404"), prepare(origin.url("missing.mp4")).last())
    // A download that stops at 900 of 1000 bytes fails, and it cannot be retained afterwards.
    assertEquals(Triple("failed", null, "Incomplete cache file: 900 of 1000 bytes."), prepare(origin.url("short.mp4")).last())
    assertNull(manager.tryRetainCompletedSource(origin.url("short.mp4")))
    assertEquals(listOf("downloading", "ready"), prepare(origin.url("video.mp4")).map { it.first })
  }

  @Test
  fun filesExpireFortyEightHoursAfterTheirDownload() {
    val url = origin.url("video.mp4")
    val video = download(url)
    // Created 49 hours ago, which is past the 48-hour limit, so retaining returns null and deletes
    // the file.
    editMeta(video, "createdAt" to System.currentTimeMillis() - 49L * 60 * 60 * 1000)
    assertNull(manager.tryRetainCompletedSource(url))
    assertFalse(video.exists())
  }

  @Test
  fun pastTheCapTheLeastRecentlyUsedUnretainedFilesGo() {
    // The query strings make three cache entries for the same video.
    val retainedUrl = origin.url("video.mp4?a")
    val retained = download(retainedUrl)
    val older = download(origin.url("video.mp4?b"))
    assertNotNull(manager.tryRetainCompletedSource(retainedUrl))
    listOf(retained, older).forEachIndexed { index, video ->
      RandomAccessFile(video, "rw").use { it.setLength(300L * 1024 * 1024) }
      editMeta(video, "lastAccessAt" to index + 1L)
    }

    val newest = download(origin.url("video.mp4?c"))
    prepare(origin.url("missing.mp4"))
    // After one more download and a failed prepare, the retained file survives although it is the
    // oldest, while the unretained older one is evicted.
    assertTrue(retained.exists())
    assertFalse(older.exists())
    assertTrue(newest.exists())
  }
}
