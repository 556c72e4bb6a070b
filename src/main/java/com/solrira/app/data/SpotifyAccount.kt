package com.solrira.app.data

// Spotify calls made here (every answer is JSON; unknown keys are ignored):
//
// 1. GET https://open.spotify.com/get_access_token?reason=transport&productType=web_player
//    Headers: User-Agent (a browser's), Accept: application/json, and Cookie: <the saved cookies,
//    holding sp_dc=...> when signed in (no Cookie: an anonymous token, for shared links).
//    Reads: accessToken, isAnonymous (SpTokenResponse). A cookie answered with isAnonymous=true
//    is refused / expired.
// 2. GET https://api.spotify.com/v1/me
//    Reads: id, display_name (SpUserProfile).
// 3. GET https://api.spotify.com/v1/me/tracks?limit=<1 or 50>&offset=<n>
//    Reads: total, next, items[].track (SpPaging<SpSavedTrack>). A track (SpTrack) is
//    {id, name, artists[].name, album{name, images[].url}, duration_ms, type, is_local}.
// 4. GET https://spclient.wg.spotify.com/playlist/v2/user/<user id>/rootlist
//        ?decorate=revision,length,attributes,timestamp,owner
//    Extra header: client-token: <the client token captured at sign-in>, when there is one.
//    Reads: contents.items[]{type, uri ("spotify:playlist:<id>"), attributes{name, images[].url,
//    picture, length}, contents (a folder's items, same shape)} (SpRootlistResponse).
// 5. GET https://api.spotify.com/v1/playlists/<id>/items?limit=100&offset=<n>
//    Reads: next, items[].item or items[].track (SpPaging<SpPlaylistItem>).
// 6. GET https://api.spotify.com/v1/playlists/<id>           Reads: id, name, images[].url.
// 7. GET https://api.spotify.com/v1/albums/<id>              Reads: name, images[].url.
// 8. GET https://api.spotify.com/v1/albums/<id>/tracks?limit=50&offset=<n>
//    Reads: next, items[] (tracks without their album).
// Calls 2-8 send Authorization: Bearer <accessToken>, Accept: application/json and the same
// User-Agent. Paging stops when next is null or a page is empty. Any call may answer 429 with
// Retry-After (seconds); a 401 drops the cached token and retries once with a new one.

import android.content.SharedPreferences
import android.util.Log
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Connects a Spotify account through its `sp_dc` web cookie to import the liked songs and
 * playlists as [SavedPlaylist]s, and loads shared Spotify playlist / album links. Tracks keep
 * their Spotify id behind [Track.SPOTIFY_PREFIX]; playback matches each one to the catalogue
 * through [YouTube.matchSpotify].
 */
class SpotifyAccount(private val prefs: SharedPreferences, private val http: OkHttpClient) {

    private val json = Json { ignoreUnknownKeys = true }

    /** The cached access token, the cookies it was issued for (null: anonymous) and when. */
    @Volatile private var token: String? = null
    @Volatile private var tokenCookies: String? = null
    @Volatile private var tokenAt = 0L

    /** Until when Spotify asked for no more requests (0 = not limited). */
    @Volatile private var rateLimitedUntil = 0L

    val isSignedIn: Boolean get() = prefs.getString(KEY_COOKIES, null)?.contains("sp_dc=") == true
    val accountName: String? get() = prefs.getString(KEY_NAME, null)
    val lastImportAt: Long get() = prefs.getLong(KEY_LAST_IMPORT, 0L)

    /** Forgets a rate limit Spotify set earlier, so the next request is tried at once. */
    fun resetRateLimit() {
        rateLimitedUntil = 0L
    }

    /**
     * Signs in with the captured [cookies] (which must hold `sp_dc`) and the web player's
     * [spClientToken] (may be empty). Throws when Spotify doesn't accept the cookie; otherwise
     * saves the session and the account's name and id (a failed profile read keeps a generic name).
     */
    suspend fun signIn(spClientToken: String, cookies: String) {
        if (!cookies.contains("sp_dc=")) throw ImportException("Sign-in didn't finish. Please try again.")
        val answer = fetchToken(cookies)
        val access = answer.accessToken?.takeIf { it.isNotBlank() }
        if (access == null || answer.isAnonymous == true) {
            throw ImportException("Spotify didn't accept that sign-in. Please try again.")
        }
        prefs.edit().clear()
            .putString(KEY_COOKIES, cookies)
            .putString(KEY_CLIENT_TOKEN, spClientToken)
            .apply()
        remember(access, cookies)
        val profile = runCatching { profile() }.getOrNull()
        prefs.edit()
            .putString(KEY_NAME, profile?.displayName?.takeIf { it.isNotBlank() } ?: profile?.id ?: "Spotify account")
            .putString(KEY_USER_ID, profile?.id)
            .apply()
    }

    /** Forgets the session: cookies, name, last import time and the cached token. */
    fun signOut() {
        prefs.edit().clear().apply()
        token = null; tokenCookies = null
        rateLimitedUntil = 0L
    }

    /** Scans the library: the liked-song count and every playlist of the rootlist, no tracks yet. */
    suspend fun discoverLibrary(): SpotifyDiscovery {
        val liked = get("$API/me/tracks?limit=1&offset=0", SpPaging.serializer(SpSavedTrack.serializer()))
        return SpotifyDiscovery(liked.total ?: liked.items.size, playlistSummaries())
    }

    /**
     * Imports the liked songs (when [likedSongsSelected]) and [selectedPlaylists], one at a time.
     * [onProgress] gets (done, total, name of the one starting); each non-empty playlist goes to
     * [onSavePlaylist] as soon as it is read. One failing playlist doesn't stop the rest; when
     * nothing was imported the first error is thrown. Stores the import time on completion.
     */
    suspend fun importSelected(
        likedSongsSelected: Boolean,
        selectedPlaylists: List<SpPlaylistSummary>,
        onProgress: (done: Int, total: Int, name: String) -> Unit = { _, _, _ -> },
        onSavePlaylist: (SavedPlaylist) -> Unit = {},
    ): List<SavedPlaylist> {
        val result = mutableListOf<SavedPlaylist>()
        var firstError: Exception? = null
        val total = (if (likedSongsSelected) 1 else 0) + selectedPlaylists.size
        var done = 0
        if (likedSongsSelected) {
            onProgress(done, total, LIKED_NAME)
            try {
                val tracks = pages(50) {
                    get("$API/me/tracks?limit=50&offset=$it", SpPaging.serializer(SpSavedTrack.serializer()))
                }.mapNotNull { it.track?.toTrack() }
                if (tracks.isNotEmpty()) {
                    val liked = SavedPlaylist(
                        id = LIKED_ID,
                        name = LIKED_NAME,
                        source = SOURCE,
                        url = "$WEB/collection/tracks",
                        imageUrl = tracks.first().artworkUrl,
                        tracks = tracks,
                    )
                    result += liked
                    onSavePlaylist(liked)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Failed to read the liked songs", e)
                firstError = e
            }
            done++
        }
        for (pl in selectedPlaylists) {
            val name = pl.name?.takeIf { it.isNotBlank() } ?: "Spotify playlist"
            onProgress(done, total, name)
            try {
                val tracks = playlistTracks(pl.id)
                if (tracks.isNotEmpty()) {
                    val saved = SavedPlaylist(
                        id = "spotify:${pl.id}",
                        name = name,
                        source = SOURCE,
                        url = "$WEB/playlist/${pl.id}",
                        imageUrl = pl.images?.firstOrNull()?.url ?: tracks.first().artworkUrl,
                        tracks = tracks,
                    )
                    result += saved
                    onSavePlaylist(saved)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Failed to read playlist $name (${pl.id})", e)
                if (firstError == null) firstError = e
            }
            done++
        }
        if (result.isEmpty()) firstError?.let { throw it }
        prefs.edit().putLong(KEY_LAST_IMPORT, System.currentTimeMillis()).apply()
        return result
    }

    /** Imports the whole library (liked songs and every playlist) without asking. */
    suspend fun importLibrary(): List<SavedPlaylist> {
        val found = discoverLibrary()
        return importSelected(found.hasLikedSongs, found.playlists)
    }

    /**
     * Loads a shared playlist by its Spotify [id] (signed in or with an anonymous token).
     * Throws when it has no playable tracks.
     */
    suspend fun importPlaylist(id: String): SavedPlaylist {
        val meta = get("$API/playlists/$id", SpPlaylistSummary.serializer(), anonymousOk = true)
        val tracks = playlistTracks(id, anonymousOk = true)
        if (tracks.isEmpty()) throw ImportException("That Spotify playlist is empty or private")
        return SavedPlaylist(
            id = "spotify:$id",
            name = meta.name?.takeIf { it.isNotBlank() } ?: "Spotify playlist",
            source = SOURCE,
            url = "$WEB/playlist/$id",
            imageUrl = meta.images?.firstOrNull()?.url ?: tracks.first().artworkUrl,
            tracks = tracks,
        )
    }

    /**
     * Loads a shared album by its Spotify [id] (signed in or with an anonymous token); its tracks
     * take the album's name and cover. Throws when it has no playable tracks.
     */
    suspend fun importAlbum(id: String): SavedPlaylist {
        val album = get("$API/albums/$id", SpAlbum.serializer(), anonymousOk = true)
        val tracks = pages(50) {
            get("$API/albums/$id/tracks?limit=50&offset=$it", SpPaging.serializer(SpTrack.serializer()), anonymousOk = true)
        }.mapNotNull { it.toTrack(album) }
        if (tracks.isEmpty()) throw ImportException("That Spotify album has no songs")
        return SavedPlaylist(
            id = "spotify:album:$id",
            name = album.name?.takeIf { it.isNotBlank() } ?: "Spotify album",
            source = SOURCE,
            url = "$WEB/album/$id",
            imageUrl = album.images?.firstOrNull()?.url ?: tracks.first().artworkUrl,
            tracks = tracks,
        )
    }

    /** Every track of playlist [id], skipping local files, podcast episodes and removed entries. */
    private suspend fun playlistTracks(id: String, anonymousOk: Boolean = false): List<Track> =
        pages(100) {
            get("$API/playlists/$id/items?limit=100&offset=$it", SpPaging.serializer(SpPlaylistItem.serializer()), anonymousOk)
        }.mapNotNull { (it.item ?: it.track)?.toTrack() }

    /** The rootlist's playlists, folders flattened, each once, in rootlist order. */
    private suspend fun playlistSummaries(): List<SpPlaylistSummary> {
        val url = "$SPCLIENT/playlist/v2/user".toHttpUrl().newBuilder()
            .addPathSegment(userId())
            .addPathSegment("rootlist")
            .addQueryParameter("decorate", "revision,length,attributes,timestamp,owner")
            .build().toString()
        val root = get(url, SpRootlistResponse.serializer(), spclient = true)
        val out = LinkedHashMap<String, SpPlaylistSummary>()
        fun walk(contents: SpRootlistContents?) {
            for (item in contents?.items.orEmpty()) {
                if (item == null) continue
                val uri = item.uri.orEmpty()
                if (uri.startsWith(PLAYLIST_URI)) {
                    val id = uri.removePrefix(PLAYLIST_URI)
                    val attributes = item.attributes
                    // The picture is either an address or a Spotify image id.
                    val picture = attributes?.picture?.takeIf { it.isNotBlank() }
                        ?.let { if (it.startsWith("http")) it else "$IMAGES/$it" }
                    out.putIfAbsent(id, SpPlaylistSummary(
                        id = id,
                        name = attributes?.name,
                        images = attributes?.images?.takeIf { it.isNotEmpty() } ?: picture?.let { listOf(SpImage(it)) },
                        trackCount = attributes?.length ?: 0,
                    ))
                }
                walk(item.contents)
            }
        }
        walk(root.contents)
        return out.values.toList()
    }

    /** The account's Spotify user id, saved at sign-in or read from the profile now. */
    private suspend fun userId(): String {
        prefs.getString(KEY_USER_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val id = profile().id?.takeIf { it.isNotBlank() }
            ?: throw ImportException("Couldn't read your Spotify account")
        prefs.edit().putString(KEY_USER_ID, id).apply()
        return id
    }

    /** The signed-in profile (id and display name). */
    private suspend fun profile(): SpUserProfile = get("$API/me", SpUserProfile.serializer())

    /** Reads every page of a paged list, [limit] items at a time, up to [MAX_ITEMS] items. */
    private suspend fun <T> pages(limit: Int, page: suspend (offset: Int) -> SpPaging<T>): List<T> {
        val out = mutableListOf<T>()
        var offset = 0
        while (offset < MAX_ITEMS) {
            val current = page(offset)
            out += current.items.filterNotNull()
            if (current.next == null || current.items.isEmpty()) break
            offset += limit
        }
        return out
    }

    /** A playable track, or null for local files, episodes and entries without id or title. */
    private fun SpTrack.toTrack(fallbackAlbum: SpAlbum? = null): Track? {
        val spotifyId = id?.takeIf { it.isNotBlank() } ?: return null
        if (isLocal || (type != null && type != "track") || name.isBlank()) return null
        val album = album ?: fallbackAlbum
        return Track(
            id = Track.SPOTIFY_PREFIX + spotifyId,
            title = name,
            artist = artists.map { it.name }.filter { it.isNotBlank() }.joinToString(", "),
            album = album?.name,
            durationMs = durationMs,
            artworkUrl = album?.images?.firstOrNull()?.url,
        )
    }

    /**
     * An authenticated GET decoded with [serializer]. Uses the session's token, or an anonymous
     * one when not signed in and [anonymousOk]; [spclient] adds the saved client token. A 401
     * fetches a new token and tries once more.
     */
    private suspend fun <T> get(
        url: String,
        serializer: KSerializer<T>,
        anonymousOk: Boolean = false,
        spclient: Boolean = false,
    ): T {
        var attempt = 0
        while (true) {
            val request = Request.Builder().url(url)
                .header("Authorization", "Bearer ${accessToken(anonymousOk)}")
                .header("Accept", "application/json")
                .header("User-Agent", USER_AGENT)
                .apply {
                    if (spclient) prefs.getString(KEY_CLIENT_TOKEN, null)?.takeIf { it.isNotBlank() }
                        ?.let { header("client-token", it) }
                }
                .build()
            try {
                return json.decodeFromString(serializer, send(request))
            } catch (e: Unauthorized) {
                token = null
                if (++attempt > 1) throw ImportException("Spotify refused the request. Sign in again.")
            }
        }
    }

    /**
     * A valid access token: the cached one while it is fresh, else a new one for the saved
     * cookies (or an anonymous one when not signed in and [anonymousOk]). A refused cookie ends
     * the session and throws.
     */
    private suspend fun accessToken(anonymousOk: Boolean): String {
        val cookies = prefs.getString(KEY_COOKIES, null)?.takeIf { it.contains("sp_dc=") }
        if (cookies == null && !anonymousOk) throw ImportException("Sign in to Spotify first")
        val cached = token
        if (cached != null && tokenCookies == cookies && System.currentTimeMillis() - tokenAt < TOKEN_TTL_MS) {
            return cached
        }
        val answer = fetchToken(cookies)
        val access = answer.accessToken?.takeIf { it.isNotBlank() }
        if (cookies != null && (access == null || answer.isAnonymous == true)) {
            signOut()
            throw ImportException("Your Spotify sign-in expired. Sign in again.")
        }
        val fresh = access ?: throw ImportException("Spotify didn't answer. Try again later.")
        remember(fresh, cookies)
        return fresh
    }

    /** Keeps [access] as the token for [cookies] (null: anonymous). */
    private fun remember(access: String, cookies: String?) {
        token = access; tokenCookies = cookies; tokenAt = System.currentTimeMillis()
    }

    /** Asks the web player for an access token, with [cookies] or anonymously. */
    private suspend fun fetchToken(cookies: String?): SpTokenResponse {
        val request = Request.Builder().url(TOKEN_URL)
            .header("Accept", "application/json")
            .header("User-Agent", USER_AGENT)
            .apply { if (cookies != null) header("Cookie", cookies) }
            .build()
        return json.decodeFromString(SpTokenResponse.serializer(), send(request))
    }

    /**
     * Runs [request] on IO and returns its body. A 429 waits and retries when Spotify asks for a
     * short pause (up to [MAX_RETRIES] times), otherwise it records the limit and throws; while
     * a limit lasts no request is sent. A 401 throws [Unauthorized], other failures IOException.
     */
    private suspend fun send(request: Request): String {
        var retries = 0
        while (true) {
            val left = rateLimitedUntil - System.currentTimeMillis()
            if (left > 0) {
                throw ImportException("Spotify is limiting requests. Try again in ${(left + 59_999) / 60_000} min.")
            }
            val (code, retryAfter, body) = withContext(Dispatchers.IO) {
                http.newCall(request).execute().use { resp ->
                    Triple(resp.code, resp.header("Retry-After"), if (resp.isSuccessful) resp.body.string() else null)
                }
            }
            if (body != null) return body
            if (code == 401) throw Unauthorized()
            if (code != 429) throw IOException("Spotify returned $code")
            val waitSeconds = retryAfter?.trim()?.toLongOrNull()?.coerceAtLeast(1) ?: DEFAULT_RETRY_S
            if (waitSeconds > MAX_WAIT_S || retries >= MAX_RETRIES) {
                rateLimitedUntil = System.currentTimeMillis() + waitSeconds * 1000
                throw ImportException("Spotify is limiting requests. Try again in ${(waitSeconds + 59) / 60} min.")
            }
            retries++
            delay(waitSeconds * 1000)
        }
    }

    /** Spotify answered 401: the access token is no longer valid. */
    private class Unauthorized : IOException("Spotify answered 401")

    companion object {
        private const val TAG = "SpotifyAccount"
        private const val TOKEN_URL = "https://open.spotify.com/get_access_token?reason=transport&productType=web_player"
        private const val API = "https://api.spotify.com/v1"
        private const val SPCLIENT = "https://spclient.wg.spotify.com"
        private const val WEB = "https://open.spotify.com"
        private const val IMAGES = "https://i.scdn.co/image"
        private const val PLAYLIST_URI = "spotify:playlist:"
        private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36"
        private const val SOURCE = "Spotify"
        private const val LIKED_ID = "spotify:liked"
        private const val LIKED_NAME = "Liked Songs"
        private const val KEY_COOKIES = "cookies"
        private const val KEY_CLIENT_TOKEN = "client_token"
        private const val KEY_NAME = "account_name"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_LAST_IMPORT = "last_import"
        /** Web player tokens last an hour; a new one is fetched a little before. */
        private const val TOKEN_TTL_MS = 50 * 60_000L
        private const val DEFAULT_RETRY_S = 5L
        private const val MAX_WAIT_S = 10L
        private const val MAX_RETRIES = 3
        private const val MAX_ITEMS = 10_000
    }
}
