package com.solrira.app.data

import android.util.Base64
import com.solrira.app.SolriRaApp
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.coroutines.coroutineContext

/**
 * A relay transport over ntfy.sh. A room name is used as the topic; the relay
 * delivers room messages as opaque base64 bodies, encrypted end-to-end with
 * the room key.
 *
 * Spoken directly as HTTP over OkHttp: a publish is a POST, poll and
 * subscribe read the topic's JSON event lines.
 */
object Relay {
    private val json = Json { ignoreUnknownKeys = true }
    private val random = SecureRandom()
    private const val BASE = "https://ntfy.sh"

    /** A new 256-bit room key. */
    fun newKey(): ByteArray = ByteArray(32).also { random.nextBytes(it) }

    /** A short random room name for a new topic. */
    fun newRoom(length: Int = 12): String {
        // Visually ambiguous characters such as l, 0 and 1 are left out, so a room name can be
        // read aloud or retyped without confusion.
        val alphabet = "abcdefghijkmnopqrstuvwxyz23456789"
        return (1..length).map { alphabet[random.nextInt(alphabet.length)] }
            .joinToString("")
    }

    /** Encrypt [payload] and publish it to the topic. */
    suspend fun publish(topic: String, key: ByteArray, payload: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Network and encryption failures come back as a failed Result instead of throwing;
            // the response body is closed without its status being checked.
            runCatching {
                val req = Request.Builder()
                    .url("$BASE/$topic")
                    .post(seal(key, payload).toRequestBody())
                    .build()
                SolriRaApp.http.newCall(req).execute().close()
            }
        }

    /** One-shot poll of the topic's cached messages. */
    suspend fun poll(topic: String, key: ByteArray): List<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                val req = Request.Builder()
                    .url("$BASE/$topic/json?poll=1&since=all")
                    .build()
                SolriRaApp.http.newCall(req).execute().use { resp ->
                    resp.body.string().lineSequence()
                        .mapNotNull { decode(it, key) }
                        .toList()
                }
            }.getOrDefault(emptyList())
        }

    /**
     * Stream decrypted messages for the topic until cancelled. Reconnects with
     * a growing backoff so a short outage doesn't stop the listener.
     */
    suspend fun subscribe(topic: String, key: ByteArray, onMessage: suspend (String) -> Unit) {
        var backoff = 1_000L
        while (coroutineContext.isActive) {
            try {
                withContext(Dispatchers.IO) {
                    // No read timeout — this is a long-lived stream.
                    val client = SolriRaApp.http.newBuilder()
                        .readTimeout(0, TimeUnit.MILLISECONDS).build()
                    val req = Request.Builder().url("$BASE/$topic/json").build()
                    client.newCall(req).execute().use { resp ->
                        // An error status, such as rate limiting, is retried after the backoff.
                        if (!resp.isSuccessful) throw IOException("Relay error ${resp.code}")
                        val source = resp.body.source()
                        // Resetting backoff after each line read means a reconnect after a long
                        // healthy stream starts again at one second rather than at the last grown
                        // delay.
                        while (!source.exhausted()) {
                            val line = source.readUtf8Line() ?: break
                            decode(line, key)?.let { withContext(Dispatchers.Main) { onMessage(it) } }
                            backoff = 1_000L
                        }
                    }
                    // A stream the relay ends is also reconnected after the backoff.
                    throw IOException("Relay closed the stream")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                delay(backoff)
                // Doubling from one second gives 1, 2, 4, 8, 16, 32, then holds at 60 seconds for
                // every later failure.
                backoff = (backoff * 2).coerceAtMost(60_000L)
            }
        }
    }

    /**
     * Parse one JSON event line and decrypt it. Handles both inline ("message"
     * field) and attachment-backed messages, whose body is fetched from the
     * attachment URL when it is hosted on the relay itself. Returns null for
     * non-message events and anything that can't be decrypted with our key.
     */
    private fun decode(line: String, key: ByteArray): String? {
        val obj = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull()
            ?: return null
        // Keepalive and open events carry no payload and are skipped here.
        if (obj["event"]?.jsonPrimitive?.content != "message") return null
        val attachment = obj["attachment"] as? JsonObject
        val url = attachment?.get("url")?.jsonPrimitive?.content
        val ciphertext = (if (url != null) {
            // An attachment URL pointing anywhere other than the relay's own scheme, host and port
            // is dropped without being fetched, so a message cannot make the app request an
            // arbitrary server.
            if (!isRelayUrl(url)) return null
            runCatching {
                val req = Request.Builder().url(url).build()
                SolriRaApp.http.newCall(req).execute().use { it.body.string() }
            }.getOrNull()
        } else {
            obj["message"]?.jsonPrimitive?.content
        }) ?: return null
        return open(key, ciphertext.trim())
    }

    /** True when [url] points at the relay server itself (same scheme, host and port as [BASE]). */
    private fun isRelayUrl(url: String): Boolean {
        val parsed = url.toHttpUrlOrNull() ?: return false
        val base = BASE.toHttpUrl()
        return parsed.scheme == base.scheme && parsed.host == base.host && parsed.port == base.port
    }

    /** iv(12) ‖ ciphertext ‖ tag(16), base64 (no padding, URL-safe). */
    internal fun seal(key: ByteArray, payload: String): String {
        // A fresh random IV per message is required, because reusing an IV with the same GCM key
        // breaks both confidentiality and authenticity.
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val ct = cipher.doFinal(payload.toByteArray(Charsets.UTF_8))
        return encode(iv + ct)
    }

    private fun open(key: ByteArray, message: String): String? = runCatching {
        val data = decodeKey(message)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes of the decoded message are the IV; the rest is ciphertext followed by
        // the 16-byte tag, matching the layout written by seal.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, data, 0, 12))
        // A wrong key, a tampered body, or input shorter than 12 bytes throws here, and
        // runCatching turns that into null, so the message is skipped.
        String(cipher.doFinal(data, 12, data.size - 12), Charsets.UTF_8)
    }.getOrNull()

    // NO_WRAP keeps the message on a single line so line-based parsing stays simple.
    fun encode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    fun decodeKey(text: String): ByteArray =
        Base64.decode(text, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** The AES key a shared link carries, or null when [text] is not Base64 of 16, 24 or 32 bytes. */
    fun aesKeyOrNull(text: String): ByteArray? =
        runCatching { decodeKey(text) }.getOrNull()?.takeIf { it.size in setOf(16, 24, 32) }
}
