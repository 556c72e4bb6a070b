/*
 * Imports a YouTube Music library through a cookie session. The small JSON helpers walk loosely
 * typed InnerTube responses. The account class stores cookies, account name and last import time
 * in SharedPreferences. Every request goes through post, which reads the stored cookies and signs
 * them with a fresh authorization header. A LibraryReader is given that post as its transport.
 * importLibrary gathers Liked Music and then each library playlist, and it fails only when nothing
 * could be imported. signIn must store cookies first, because post throws until they exist.
 */
package com.solrira.app.data

import android.content.SharedPreferences
import android.util.Log
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Follows the keys through nested objects. It returns null as soon as a step is not a JsonObject
 * or lacks the key. With no keys, it returns the element itself.
 */
fun at(element: JsonElement?, vararg keys: String): JsonElement? {
    var cur: JsonElement? = element
    for (k in keys) {
        cur = (cur as? JsonObject)?.get(k)
    }
    return cur
}

/**
 * Anything that is not an array, including null, yields an empty list, so callers can map without
 * null checks.
 */
fun arr(element: JsonElement?): List<JsonElement> {
    return when (element) {
        is JsonArray -> element
        else -> emptyList()
    }
}

/**
 * Only string primitives give text. Numbers, booleans and JSON null return null.
 */
fun str(element: JsonElement?): String? {
    return if (element is JsonPrimitive && element.isString) element.content else null
}

/**
 * Joins every run's text in order, so runs "A" and "B" give "AB". Runs without text are skipped.
 * With no run text, it falls back to simpleText, then to the element itself if that is a string.
 */
fun runsText(element: JsonElement?): String? {
    val runs = arr(at(element, "runs")).map { str(at(it, "text")) }.filterNotNull().joinToString("")
    if (runs.isNotEmpty()) return runs
    return str(at(element, "simpleText")) ?: str(element)
}

/**
 * A lazy depth-first search that yields every value stored under key, a parent's match before
 * nested ones. Children are pushed in reverse so that they pop in document order.
 */
fun findAll(element: JsonElement?, key: String): Sequence<JsonElement> = sequence {
    // Iterative depth-first search
    val stack = ArrayDeque<JsonElement?>()
    stack.addLast(element)
    
    while (stack.isNotEmpty()) {
        // Only the root can be null, and a null root ends the search at once.
        val current = stack.removeLast() ?: continue
        when (current) {
            is JsonObject -> {
                val matchingValue = current[key]
                if (matchingValue != null) yield(matchingValue)
                
                // Descend into the other entries
                val entries = current.entries
                for (i in entries.indices.reversed()) {
                    // A matched value is not descended into, so the same key nested inside it is
                    // never yielded.
                    if (entries.elementAt(i).key != key) {
                        stack.addLast(entries.elementAt(i).value)
                    }
                }
            }
            is JsonArray -> {
                val list = current.toList()
                for (i in list.indices.reversed()) {
                    stack.addLast(list[i])
                }
            }
            else -> { /* Primitives have no children */ }
        }
    }
}

/**
 * Connects a YouTube Music account (cookie auth) to import the user's liked
 * songs and playlists as [SavedPlaylist]s.
 *
 * Requests send the raw cookie header plus an `Authorization` header built from
 * the APISID cookies as `SAPISID*HASH <ts>_<sha1>` entries.
 */
class YouTubeMusicAccount(private val prefs: SharedPreferences) {

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The reader gets this class's post, so every library request it makes carries the cookie and
     * authorization headers built there.
     */
    private val reader = LibraryReader(::post)

    /**
     * True whenever a cookie string is stored; the server is never asked, and an expired session
     * still reads as signed in.
     */
    val isSignedIn: Boolean get() = prefs.getString(KEY_COOKIES, null) != null
    val accountName: String? get() = prefs.getString(KEY_NAME, null)
    /**
     * Zero until an import succeeds, and again after signOut clears the prefs.
     */
    val lastImportAt: Long get() = prefs.getLong(KEY_LAST_IMPORT, 0L)

    /**
     * Saves the given cookies and resolves the account name. Throws if the
     * session doesn't have the auth cookies needed for authenticated InnerTube
     * requests.
     */
    suspend fun signIn(cookies: String) {
        // A blank header means no APISID-style cookie was found, so nothing is saved.
        if (buildAuthorizationHeader(cookies).isBlank()) {
            throw YouTubeMusicException("Sign-in didn't finish. Please try again.")
        }
        // Cookies must be stored before fetchAccountName, because post reads them from prefs.
        prefs.edit().putString(KEY_COOKIES, cookies).apply()
        // Sign-in still succeeds if the name lookup fails; a generic label is stored instead.
        val name = runCatching { fetchAccountName() }.getOrNull()
        prefs.edit().putString(KEY_NAME, name ?: "YouTube Music account").apply()
    }

    fun signOut() {
        // Clears every key in these prefs, including the name and last import time.
        prefs.edit().clear().apply()
    }

    /**
     * Imports Liked Music plus every playlist in the library. Each playlist
     * becomes its own [SavedPlaylist]. [onProgress] reports (done, total).
     */
    suspend fun importLibrary(onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }): List<SavedPlaylist> {
        val result = mutableListOf<SavedPlaylist>()
        // Set by the first Liked Music or playlist-list failure, and thrown only if nothing was
        // imported.
        var primaryError: Exception? = null

        // Liked Music is a system "playlist" addressed by its library browse id.
        // VLLM, LM and FEmusic_liked_videos are tried in turn until one returns tracks.
        val liked = try {
            playlistTracks("VLLM")
                .ifEmpty { playlistTracks("LM") }
                .ifEmpty { playlistTracks("FEmusic_liked_videos") }
        } catch (e: Exception) {
            // If VLLM throws, LM and the liked-videos id are tried again. Only when those also
            // throw is the VLLM error kept.
            Log.w(TAG, "Failed to fetch Liked Music tracks with VLLM, trying fallbacks", e)
            try {
                playlistTracks("LM").ifEmpty { playlistTracks("FEmusic_liked_videos") }
            } catch (fallbackError: Exception) {
                Log.w(TAG, "Failed to fetch Liked Music tracks with fallbacks", fallbackError)
                primaryError = e
                emptyList<Track>()
            }
        }
        // Liked Music is added only when it has tracks, and it takes its artwork from the first
        // track.
        if (liked.isNotEmpty()) {
            result += SavedPlaylist(
                id = "ytm:LM",
                name = "Liked Music",
                source = "YouTube Music",
                url = "https://music.youtube.com/playlist?list=LM",
                imageUrl = liked.first().artworkUrl,
                tracks = liked,
            )
        }

        // User playlists. Excluding the liked system entries because they have
        // already been imported above.
        val playlists = try {
            libraryPlaylists().filter {
                it.browseId != "VLLM" && it.browseId != "LM" && it.browseId != "FEmusic_liked_videos"
            }
        } catch (e: Exception) {
            // A failure here still lets Liked Music be returned. The error is kept only if none
            // was kept earlier.
            Log.w(TAG, "Failed to fetch library playlists", e)
            if (primaryError == null) primaryError = e
            emptyList()
        }
        // Liked Music counts as one finished step. With liked tracks and 4 playlists, progress
        // reports 1/5 first and then 2/5 up to 5/5.
        var done = if (liked.isNotEmpty()) 1 else 0
        val total = done + playlists.size
        onProgress(done, total)
        for (pl in playlists) {
            // delay is cancellable, so cancelling the calling coroutine stops the import between
            // playlists.
            delay(200)

            // Catch errors for individual playlists so that one dead/unavailable playlist
            // doesn't fail the whole import.
            val tracks = try {
                playlistTracks(pl.browseId)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to fetch tracks for playlist ${pl.name} (${pl.browseId})", e)
                emptyList<Track>()
            }

            // An empty or failed playlist is skipped but still advances progress.
            if (tracks.isNotEmpty()) {
                result += SavedPlaylist(
                    id = "ytm:${pl.playlistId}",
                    name = pl.name,
                    source = "YouTube Music",
                    url = pl.url,
                    imageUrl = pl.imageUrl ?: tracks.first().artworkUrl,
                    tracks = tracks,
                )
            }
            onProgress(++done, total)
        }

        // Fail only when nothing was imported, preferring the first fetch error if there was one.
        if (result.isEmpty()) {
            // Per-playlist errors are never rethrown; only the first Liked Music or playlist-list
            // failure is.
            if (primaryError != null) throw primaryError
            throw YouTubeMusicException("No songs or playlists were found in your YouTube Music library.")
        }

        // The timestamp is written only after a non-empty import.
        prefs.edit().putLong(KEY_LAST_IMPORT, System.currentTimeMillis()).apply()
        return result
    }

    suspend fun libraryPlaylists() = reader.libraryPlaylists()
    suspend fun playlistTracks(browseId: String) = reader.playlistTracks(browseId)

    private suspend fun fetchAccountName(): String? {
        // Sends an empty request with no extra query. The first activeAccountHeaderRenderer
        // anywhere in the response supplies the name.
        val root = post("account/account_menu", LibraryReader.body {}, "")
        val header = findAll(root, "activeAccountHeaderRenderer").firstOrNull() ?: return null
        // Falls back to the email text when accountName has no text.
        return runsText(at(header, "accountName")) ?: runsText(at(header, "email"))
    }

    /** Authenticated POST to an InnerTube endpoint. [extraQuery] is appended
     *  verbatim after `prettyPrint=false`. */
    internal suspend fun post(endpoint: String, body: JsonObject, extraQuery: String): JsonElement =
        withContext(Dispatchers.IO) {
            // Cookies are read on each call, so signOut takes effect on the next request.
            val cookies = prefs.getString(KEY_COOKIES, null)
                ?: throw YouTubeMusicException("Sign in to YouTube Music first")
            // A Unix time in seconds; the same value goes into every header entry and every hash.
            val timestamp = System.currentTimeMillis() / 1000
            // The header is rebuilt per request because each hash embeds the current timestamp.
            val authorization = buildAuthorizationHeader(cookies, timestamp).ifBlank {
                throw YouTubeMusicException("Sign in to YouTube Music again")
            }
            val req = Request.Builder()
                .url("$ORIGIN/youtubei/v1/$endpoint?prettyPrint=false$extraQuery")
                .header("Cookie", cookies)
                .header("Authorization", authorization)
                .header("Origin", ORIGIN)
                .header("X-Origin", ORIGIN)
                .header("X-Goog-AuthUser", "0")
                .header("User-Agent", USER_AGENT)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // execute blocks, which is why the call runs on Dispatchers.IO. use closes the
            // response even when an exception is thrown.
            YouTube.http.newCall(req).execute().use { resp ->
                if (resp.code == 401 || resp.code == 403) {
                    // Both 401 and 403 lead here. The cookies stay stored, so isSignedIn still
                    // returns true afterwards.
                    throw YouTubeMusicException("Your YouTube Music sign-in expired. Sign in again.")
                }
                // Any other non-2xx code becomes an IOException that carries the status.
                if (!resp.isSuccessful) throw IOException("YouTube Music returned ${resp.code}")
                json.parseToJsonElement(resp.body.string())
            }
        }

    companion object {
        private const val TAG = "YouTubeMusicAccount"
        const val ORIGIN = "https://music.youtube.com"
        const val SIGN_IN_URL = "https://accounts.google.com/ServiceLogin?ltmpl=music&service=youtube&continue=https%3A%2F%2Fmusic.youtube.com%2F"
        /**
         * Sent as the User-Agent on every post.
         */
        const val USER_AGENT = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36"
        private const val KEY_COOKIES = "cookies"
        private const val KEY_NAME = "account_name"
        private const val KEY_LAST_IMPORT = "last_import"

        fun buildAuthorizationHeader(
            cookies: String,
            timestamp: Long = System.currentTimeMillis() / 1000,
        ): String {
            // Insertion order is kept for the APISID fallback below. A later cookie with the same
            // name overwrites the value but keeps the first position.
            val cookieMap = linkedMapOf<String, String>()
            cookies.split(";").forEach { part ->
                val trimmed = part.trim()
                val eq = trimmed.indexOf('=')
                // Parts with no '=' or with '=' first, such as "=x", are dropped, as are empty
                // names or values.
                if (eq > 0) {
                    val key = trimmed.substring(0, eq).trim()
                    val value = trimmed.substring(eq + 1).trim()
                    if (key.isNotEmpty() && value.isNotEmpty()) {
                        cookieMap[key] = value
                    }
                }
            }

            val headers = mutableListOf<String>()
            // Each present cookie adds one entry, and the entries are joined by spaces. For
            // example, SAPISID plus __Secure-3PAPISID gives "SAPISIDHASH t_h1 SAPISID3PHASH t_h2",
            // all sharing one timestamp.
            cookieMap["SAPISID"]?.let { headers += "SAPISIDHASH ${timestamp}_${hashFor(timestamp, it)}" }
            cookieMap["__Secure-1PAPISID"]?.let { headers += "SAPISID1PHASH ${timestamp}_${hashFor(timestamp, it)}" }
            cookieMap["__Secure-3PAPISID"]?.let { headers += "SAPISID3PHASH ${timestamp}_${hashFor(timestamp, it)}" }
            if (headers.isEmpty()) {
                // Used only when none of the three names is present: the first cookie, in string
                // order, whose name contains APISID is hashed as SAPISIDHASH.
                cookieMap.entries.firstOrNull { it.key.contains("APISID") }?.value?.let {
                    headers += "SAPISIDHASH ${timestamp}_${hashFor(timestamp, it)}"
                }
            }
            // The result is empty when no matching cookie exists, which signIn and post treat as
            // not signed in.
            return headers.joinToString(" ")
        }

        private fun hashFor(timestamp: Long, value: String): String {
            // SHA-1 of the timestamp, the cookie value and ORIGIN, separated by single spaces,
            // rendered as 40 lowercase hex characters.
            val digest = MessageDigest.getInstance("SHA-1")
                .digest("$timestamp $value $ORIGIN".toByteArray())
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
