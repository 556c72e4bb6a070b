package com.solrira.app.data

import android.net.Uri
import android.util.Base64
import androidx.media3.common.Player
import com.solrira.app.SolriRaApp
import java.io.IOException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Listen-together over an ntfy topic. The host shares a link that carries both
 * the random room and the key, so the relay only ever sees the topic and
 * ciphertext.
 *
 * Only playback state travels: track, position and whether it is playing.
 *
 * State is absolute, not a play/pause command, so a listener simply follows
 * whichever state message arrives last.
 */
object ListenTogether {

    interface Session {
        val room: String

        data class Hosting(override val room: String, val link: String) : Session
        data class Listening(override val room: String) : Session
    }

    @Serializable
    private data class State(
        val track: Track?,
        val positionMs: Long,
        val playing: Boolean,
        val sentAt: Long,
    )

    @Serializable
    private data class Envelope(val kind: String, val state: State? = null)

    // Relay events and envelopes may carry fields this version doesn't know.
    private val json = Json { ignoreUnknownKeys = true }
    private val random = SecureRandom()

    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session.asStateFlow()

    /** True while following a host's session as a listener. */
    fun isListening() = _session.value is Session.Listening

    private var player: Player? = null
    private var scope: CoroutineScope? = null
    private var subscription: Job? = null
    private var heartbeat: Job? = null
    private var key: ByteArray? = null

    fun attach(player: Player, scope: CoroutineScope) {
        this.player = player
        this.scope = scope
        // Resumes an existing session after the player and scope are replaced.
        _session.value?.let { start(it) }
    }

    fun detach() {
        subscription?.cancel(); heartbeat?.cancel()
        // The session and key are kept so a later attach can resume them.
        player = null; scope = null
    }

    /** Opens a new session; the returned link is what the host shares. */
    fun host(): String {
        // Any earlier session is ended first so its jobs and key are not reused.
        leave()
        val room = token(12)
        // A 256-bit key; it travels only in the link, never to the relay.
        key = ByteArray(32).also { random.nextBytes(it) }
        val link = "https://$INVITE_HOST$INVITE_PATH?r=$room#k=${encode(key!!)}"
        val session = Session.Hosting(room, link)
        start(session)
        _session.value = session
        return link
    }

    /** Joins a host's session from a shared link. Returns false if malformed. */
    fun join(link: String): Boolean {
        val uri = Uri.parse(link)
        val room = uri.getQueryParameter("r") ?: return false
        // Prefer the key from the fragment, falling back to a `k` query parameter.
        val shared = uri.fragment?.takeIf { it.startsWith("k=") }?.removePrefix("k=")
            ?: uri.getQueryParameter("k")
            ?: return false
        // A key that is not valid Base64, or not an AES key's length, rejects the link before the
        // current session is left.
        val bytes = Relay.aesKeyOrNull(shared) ?: return false
        leave()
        key = bytes
        val session = Session.Listening(room)
        start(session)
        _session.value = session
        return true
    }

    fun leave() {
        subscription?.cancel(); heartbeat?.cancel()
        _session.value = null
        key = null
    }

    /**
     * Only a rough test for routing; join still does the real parsing and may reject the link.
     */
    fun isInviteLink(link: String): Boolean =
        link.contains("$INVITE_HOST$INVITE_PATH") && (link.contains("#k=") || link.contains("k="))

    /** Sends the current state to guests when hosting. */
    fun onHostChanged() {
        if (_session.value is Session.Hosting) publishState()
    }

    private fun start(session: Session) {
        // Without an attached scope nothing starts yet; attach() starts the stored session later.
        val scope = scope ?: return
        subscription?.cancel(); heartbeat?.cancel()
        subscription = scope.launch { subscribe(session) }
        if (session is Session.Hosting) {
            // Re-announce periodically so a guest who lagged or rejoined snaps
            // to the truth instead of drifting.
            heartbeat = scope.launch {
                // Runs every five minutes until the session is replaced or left; other updates
                // come from onHostChanged and guest hellos.
                while (isActive) { publishState(); delay(300_000) }
            }
        } else {
            // A listener announces itself so the host replies at once with its current state.
            scope.launch { publish(Envelope("hello")) }
        }
    }

    private fun publishState() {
        val player = player ?: return
        val state = State(
            track = player.currentMediaItem?.toTrack(),
            positionMs = player.currentPosition,
            playing = player.isPlaying,
            sentAt = System.currentTimeMillis(),
        )
        scope?.launch { publish(Envelope("state", state)) }
    }

    private suspend fun subscribe(session: Session) {
        var backoff = 1_000L
        while (coroutineContext.isActive) {
            try {
                withContext(Dispatchers.IO) {
                    // A copy of the shared client is used so the unlimited read timeout applies
                    // only to this stream.
                    val client = SolriRaApp.http.newBuilder()
                        .readTimeout(0, TimeUnit.MILLISECONDS) // ntfy holds the stream open
                        .build()
                    val request = Request.Builder()
                        .url("$NTFY/${topic(session.room)}/json")
                        .build()
                    client.newCall(request).execute().use { response ->
                        // An error status, such as rate limiting, is retried after the backoff.
                        if (!response.isSuccessful) throw IOException("Relay error ${response.code}")
                        val source = response.body.source()
                        while (!source.exhausted()) {
                            val line = source.readUtf8Line() ?: break
                            val event = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull()
                                ?: continue
                            // Events other than "message" are skipped and never decrypted.
                            if (event["event"]?.jsonPrimitive?.content != "message") continue
                            val body = event["message"]?.jsonPrimitive?.content ?: continue
                            val envelope = open(body) ?: continue
                            // Player calls are made on the main thread; the stream itself is read
                            // on IO.
                            withContext(Dispatchers.Main) { handle(session, envelope) }
                            // Any message that decrypts resets the backoff, so a healthy stream
                            // reconnects quickly after a later drop.
                            backoff = 1_000
                        }
                    }
                    // A stream the relay ends is also reconnected after the backoff.
                    throw IOException("Relay closed the stream")
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so leave() and detach() actually stop the loop instead
                // of it being treated as a network error to retry.
                throw e
            } catch (e: Exception) {
                // Reconnect with exponential backoff, capped at 30 seconds.
                delay(backoff)
                // Delays run 1, 2, 4, 8, 16 seconds and then stay at 30.
                backoff = (backoff * 2).coerceAtMost(30_000)
            }
        }
    }

    private fun handle(session: Session, envelope: Envelope) {
        // A hello from a guest is answered with the current state.
        if (session is Session.Hosting && envelope.kind == "hello") { publishState(); return }
        if (session is Session.Listening && envelope.kind == "state") {
            follow(envelope.state ?: return)
        }
    }

    /** Pulls the local player to the host's state, with a small drift tolerance. */
    private fun follow(state: State) {
        val player = player ?: return
        val track = state.track ?: return
        // A playing host has moved on since sentAt, so the elapsed time is added; it is clamped to
        // 0..5 seconds so clock skew cannot push the target backwards or far ahead. Example:
        // positionMs 60_000, sent 1_500 ms ago while playing, gives 61_500.
        val target = state.positionMs +
            if (state.playing) (System.currentTimeMillis() - state.sentAt).coerceIn(0, 5_000) else 0L
        if (player.currentMediaItem?.mediaId != track.id) {
            player.setMediaItem(track.toMediaItem(), target)
            player.prepare()
        } else if (abs(player.currentPosition - target) > 2_000) {
            player.seekTo(target)
        }
        // Applied even when nothing else changed, so a pause or resume from the host always takes
        // effect.
        player.playWhenReady = state.playing
    }

    private suspend fun publish(envelope: Envelope): Unit = withContext(Dispatchers.IO) {
        // After leave() the session is null and nothing is sent.
        val room = _session.value?.room ?: return@withContext
        val body = seal(envelope) ?: return@withContext
        runCatching {
            SolriRaApp.http.newCall(
                Request.Builder().url("$NTFY/${topic(room)}").post(body.toRequestBody()).build(),
            ).execute().close()
        }
    }

    // AES-GCM with a fresh 12-byte nonce prepended — the relay only ever sees
    // ciphertext, and tampering with playback state is caught on decrypt.
    private fun seal(envelope: Envelope): String? {
        val key = key ?: return null
        // A fresh random nonce per message is required by GCM; reusing one under the same key
        // breaks its confidentiality and integrity.
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        val plain = json.encodeToString(Envelope.serializer(), envelope).toByteArray()
        // Output is the 12-byte nonce followed by ciphertext and 16-byte tag, URL-safe Base64,
        // which open expects.
        return encode(nonce + cipher.doFinal(plain))
    }

    private fun open(message: String): Envelope? = runCatching {
        val blob = decode(message)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the nonce that seal prepends; a missing key, blob shorter than 12
        // bytes, wrong key or altered ciphertext throws and is turned into null, so the line is
        // skipped.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key!!, "AES"), GCMParameterSpec(128, blob, 0, 12))
        json.decodeFromString(Envelope.serializer(), String(cipher.doFinal(blob, 12, blob.size - 12)))
    }.getOrNull()

    // ntfy topic for a room; the room itself is a random token.
    private fun topic(room: String) = "$TOPIC_PREFIX-$room"

    private fun token(length: Int): String {
        // The alphabet omits l, 0 and 1; 33 characters over 12 positions gives about 60 bits.
        val chars = "abcdefghijkmnopqrstuvwxyz23456789"
        return (1..length).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    private fun encode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    private fun decode(text: String): ByteArray =
        Base64.decode(text, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    private const val INVITE_HOST = "invite.example"
    private const val INVITE_PATH = "/zero-music/listen"

    private const val TOPIC_PREFIX = "solrira-together"
    private const val NTFY = "https://ntfy.sh"
}
