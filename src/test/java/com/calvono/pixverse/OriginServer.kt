package com.calvono.pixverse

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * The video's origin for the tests, on 127.0.0.1: /video.mp4 serves a video file the test made
 * (counting requests; each waits while [gate] is held), /missing.mp4 answers 404 and /short.mp4
 * declares 1000 bytes and sends 900.
 */
class OriginServer : AutoCloseable {
  val video = ByteArray(200_000) { (it * 31 % 251).toByte() }
  val requests = AtomicInteger()
  @Volatile var gate = CountDownLatch(0)

  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/video.mp4") { exchange ->
      requests.incrementAndGet()
      gate.await()
      exchange.sendResponseHeaders(200, video.size.toLong())
      try {
        exchange.responseBody.use { it.write(video) }
      } catch (e: IOException) {
        // The reader went away.
      }
    }
    createContext("/missing.mp4") { exchange ->
      exchange.sendResponseHeaders(404, -1)
      exchange.close()
    }
    createContext("/short.mp4") { exchange ->
      exchange.sendResponseHeaders(200, 1000)
      exchange.responseBody.apply { write(ByteArray(900)) }.flush()
      throw IOException("the origin drops the connection")
    }
    executor = Executors.newCachedThreadPool()
    start()
  }

  fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

  override fun close() {
    gate.countDown()
    server.stop(0)
  }
}
