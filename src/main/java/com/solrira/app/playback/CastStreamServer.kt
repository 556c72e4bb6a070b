/*
 * Runs one lazily created HTTP server on an OS-chosen port. urlFor opens the socket on first use
 * and starts a daemon accept loop, and each connection gets its own daemon thread running serve.
 * serve checks that the path begins with the per-process token and maps the media id to a video
 * id. It then fetches that audio through the shared OkHttp client, forwarding any Range header,
 * and relays the status, length and range headers and the body. The socket and token are shared by
 * every caller.
 */
package com.solrira.app.playback

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import com.solrira.app.SolriRaApp
import com.solrira.app.data.YouTube
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.Inet4Address
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import kotlin.concurrent.thread
import okhttp3.Request

/**
 * Serves a track's audio over plain HTTP so a Cast receiver can play it through the phone:
 * receiver → `http://phone:port/<token>/<mediaId>` → server resolves the audio source and
 * streams it to the socket. Range-aware so the Cast player can seek. Started lazily.
 */
object CastStreamServer {
    /**
     * Regenerated each time the process starts, so URLs handed out by an earlier process fail the
     * token check with 403.
     */
    private val token = UUID.randomUUID().toString().replace("-", "")
    private var server: ServerSocket? = null

    /** The LAN URL playing [mediaId] would be fetched from (starts the server if needed). */
    @Synchronized
    fun urlFor(context: Context, mediaId: String): String {
        // Port 0 lets the OS pick a free port, and @Synchronized keeps two first calls from
        // opening two sockets; later calls reuse the same socket.
        val sock = server ?: ServerSocket(0).also { server = it; acceptLoop(it) }
        // Loopback is only a fallback; a receiver on another device cannot reach it.
        val host = lanAddress(context) ?: "127.0.0.1"
        // Uri.encode escapes characters such as ':' and '/', e.g. "sp:abc" becomes "sp%3Aabc", so
        // the id stays one path segment.
        return "http://$host:${sock.localPort}/$token/${Uri.encode(mediaId)}"
    }

    private fun acceptLoop(srv: ServerSocket) = thread(isDaemon = true, name = "cast-server") {
        while (!srv.isClosed) {
            // A failed accept yields null and the loop tries again; once the socket is closed the
            // while condition ends the thread.
            val client = runCatching { srv.accept() }.getOrNull() ?: continue
            // Exceptions from serve are swallowed, and the client socket is closed either way.
            thread(isDaemon = true) { runCatching { serve(client) }; runCatching { client.close() } }
        }
    }

    private fun serve(client: Socket) {
        val input = BufferedReader(InputStreamReader(client.getInputStream()))
        val requestLine = input.readLine() ?: return
        // Reads until the blank line or end of stream; lowercased names make the Range lookup
        // case-insensitive, and a repeated header keeps its last value.
        val headers = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(":").trim().lowercase() to it.substringAfter(":").trim() }
        // "GET /abc/xyz HTTP/1.1" gives method GET and path /abc/xyz; missing parts become empty
        // strings, which then fail the token check.
        val (method, path) = requestLine.split(" ").let { (it.getOrNull(0) ?: "") to (it.getOrNull(1) ?: "") }
        val out = client.getOutputStream()

        // Only serve our own private path (token/mediaId) — never an open proxy.
        val parts = path.trimStart('/').split("/", limit = 2)
        // limit = 2 keeps any further slashes inside the id, e.g. /<token>/a/b gives [token, a/b].
        if (parts.size != 2 || parts[0] != token) return respond(out, "403 Forbidden")
        val mediaId = Uri.decode(parts[1])
        // Only ids with the sp: prefix go through knownVideoId, and a null result gives 404; other
        // ids are used as the video id directly.
        val videoId = (if (mediaId.startsWith("sp:")) YouTube.knownVideoId(mediaId) else mediaId)
            ?: return respond(out, "404 Not Found")

        // Any exception while resolving the source becomes 502.
        val source = runCatching { YouTube.audioSource(videoId, true) }.getOrNull()
            ?: return respond(out, "502 Bad Gateway")

        val request = Request.Builder().url(source.url).apply {
            source.headers.forEach { (k, v) -> header(k, v) }
            // Passing the client's Range lets upstream answer 206 with just that slice, which is
            // what makes seeking work.
            headers["range"]?.let { header("Range", it) }
        }.build()
        SolriRaApp.http.newCall(request).execute().use { upstream ->
            val status = if (upstream.code == 206) "206 Partial Content" else {
                if (!upstream.isSuccessful) return respond(out, "502 Bad Gateway") else "200 OK"
            }
            val head = buildString {
                append("HTTP/1.1 $status\r\n")
                append("Content-Type: ${upstream.header("Content-Type") ?: "audio/mp4"}\r\n")
                upstream.header("Content-Length")?.let { append("Content-Length: $it\r\n") }
                upstream.header("Content-Range")?.let { append("Content-Range: $it\r\n") }
                append("Accept-Ranges: bytes\r\n")
                append("Access-Control-Allow-Origin: *\r\n")
                append("Connection: close\r\n\r\n")
            }
            out.write(head.toByteArray())
            // HEAD gets headers only; otherwise the upstream body is copied to the socket until it
            // ends.
            if (method != "HEAD") upstream.body.byteStream().copyTo(out)
            out.flush()
        }
    }

    private fun respond(out: OutputStream, status: String) {
        // Used by every error path: an empty body, and Connection: close because the caller closes
        // the socket once serve returns.
        out.write("HTTP/1.1 $status\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        out.flush()
    }

    /** The phone's LAN IPv4 (e.g. 192.168.x.x) — what the Chromecast must reach. */
    private fun lanAddress(context: Context): String? {
        // Returns null if there is no connectivity service, active network or link properties.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val link = cm.getLinkProperties(cm.activeNetwork) ?: return null
        return link.linkAddresses
            .map { it.address }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
    }
}
