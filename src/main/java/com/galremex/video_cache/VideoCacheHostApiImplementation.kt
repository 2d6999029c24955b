package com.galremex.video_cache

import io.flutter.embedding.engine.plugins.FlutterPlugin

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException


/**
 * A caching HTTP proxy on 127.0.0.1. A proxy URL carries the origin URL in its path. Reading it
 * streams the origin to the reader while writing a partial file, which becomes the cached copy
 * once the whole body has arrived; a URL with a cached copy is served from the cache without
 * asking the origin. Each URL maps to its cached file through the SHA-256 of the URL.
 */
class VideoCacheHostApiImplementation(binding: FlutterPlugin.FlutterPluginBinding) : VideoCacheHostApi {
    private val cacheDir = File(binding.applicationContext.cacheDir, "video_cache")
    private val serverSocket = ServerSocket(0, 50, InetAddress.getByName(HOST))
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "video-cache-proxy").apply { isDaemon = true }
    }

    init {
        cacheDir.mkdirs()
        executor.execute(::acceptConnections)
    }

    override fun convertToCacheProxyUrl(url: String): String =
        "http://$HOST:${serverSocket.localPort}/${URLEncoder.encode(url, "UTF-8")}"

    override fun isCached(url: String): Boolean = cachedFile(url).isFile

    /** Partial files of running downloads go too, so those downloads store nothing. */
    override fun clearAllCache() {
        cacheDir.listFiles()?.forEach { it.delete() }
    }

    fun shutdown() {
        serverSocket.close()
        executor.shutdownNow()
    }

    private fun acceptConnections() {
        while (true) {
            val socket = try {
                serverSocket.accept()
            } catch (e: IOException) {
                return
            }
            try {
                executor.execute { socket.use(::serve) }
            } catch (e: RejectedExecutionException) {
                socket.close()
                return
            }
        }
    }

    private fun serve(socket: Socket) {
        val request = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val target = request.readLine()?.split(" ")?.getOrNull(1) ?: return
        while (!request.readLine().isNullOrEmpty()) {
            // Request headers are not needed: the origin is always read from the start.
        }
        val output = socket.getOutputStream()
        try {
            val url = URLDecoder.decode(target.removePrefix("/"), "UTF-8")
            val cached = cachedFile(url)
            if (cached.isFile) {
                writeHead(output, "200 OK", URLConnection.guessContentTypeFromName(url), cached.length())
                cached.inputStream().use { it.copyTo(output, BUFFER_SIZE) }
            } else {
                serveFromOrigin(url, output)
            }
            output.flush()
        } catch (e: Exception) {
            // A target that names no URL, or the reader went away or the origin failed mid-body;
            // nothing is stored.
        }
    }

    private fun serveFromOrigin(url: String, output: OutputStream) {
        val connection = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Accept-Encoding", "identity")
                connect()
            }
        } catch (e: Exception) {
            writeHead(output, "502 Bad Gateway", null, 0)
            return
        }
        val partFile = File(cacheDir, "${keyFor(url)}.${System.nanoTime()}.part")
        try {
            val status = connection.responseCode
            if (status !in 200..299) {
                writeHead(output, "$status ${connection.responseMessage ?: ""}", null, 0)
                return
            }
            val length = connection.contentLengthLong
            writeHead(output, "200 OK", connection.contentType, length)
            // The last chunk is held back until the copy is stored, so a reader that has every
            // byte finds the URL cached.
            var held = ByteArray(0)
            var total = 0L
            connection.inputStream.use { body ->
                FileOutputStream(partFile).use { file ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val read = body.read(buffer)
                        if (read < 0) break
                        output.write(held)
                        held = buffer.copyOf(read)
                        file.write(held)
                        total += read
                    }
                }
            }
            if (length < 0 || total == length) {
                partFile.renameTo(cachedFile(url))
            }
            output.write(held)
        } finally {
            partFile.delete()
            connection.disconnect()
        }
    }

    private fun writeHead(output: OutputStream, status: String, contentType: String?, length: Long) {
        val head = StringBuilder("HTTP/1.1 ").append(status).append("\r\n")
        if (contentType != null) head.append("Content-Type: ").append(contentType).append("\r\n")
        if (length >= 0) head.append("Content-Length: ").append(length).append("\r\n")
        head.append("Connection: close\r\n\r\n")
        output.write(head.toString().toByteArray(Charsets.ISO_8859_1))
    }

    private fun cachedFile(url: String) = File(cacheDir, keyFor(url))

    private fun keyFor(url: String): String =
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    companion object {
        private const val HOST = "127.0.0.1"
        private const val TIMEOUT_MS = 30000
        private const val BUFFER_SIZE = 64 * 1024
    }
}
