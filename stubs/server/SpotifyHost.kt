// Stand-in server (not the app): stands in for Spotify's web player token (open.spotify.com
// /get_access_token: a user token for a known, unexpired sp_dc cookie, else an anonymous one, each
// refused with 401 after the expiry time its answer states), the
// Web API (api.spotify.com /v1/me, /v1/me/tracks, /v1/playlists/<id>[/items], /v1/albums/<id>
// [/tracks], paged by limit/offset) and the library's rootlist (spclient.wg.spotify.com
// /playlist/v2/user/<id>/rootlist, folders nested). Songs and albums are the catalogue's, under
// Spotify-style ids derived from the catalogue ids; the accounts come from accounts.json.
package standin

import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject

class SpotifyHost(private val catalogue: Catalogue) : StandInHost {
    override val hosts = setOf(WEB, API, SPCLIENT)

    /** Issued access tokens: the account id they act for ("" for an anonymous token) and when they expire (epoch ms). */
    private val tokens = ConcurrentHashMap<String, Pair<String, Long>>()

    private val songs = catalogue.songs.filterNot { it.isVideo }.associateBy { id("track", it.id) }
    private val albums = catalogue.albums.associateBy { id("album", it.first.browseId) }

    /** Routes by host: the token, the Web API (401 without a valid token) or the rootlist. */
    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.host == WEB) {
            if (path != "/get_access_token") return exchange.sendText(404, "not found")
            val cookie = Regex("""(?:^|;\s*)sp_dc=([^;]+)""").find(exchange.requestHeaders.getFirst("Cookie").orEmpty())?.groupValues?.get(1)
            val account = standInAccounts.spotify.firstOrNull { it.spDc == cookie && !it.expired }
            val token = "BQ" + UUID.randomUUID().toString().replace("-", "")
            val expires = System.currentTimeMillis() + 3_600_000
            tokens[token] = account?.id.orEmpty() to expires
            return exchange.sendJson(obj(
                "clientId" to id("client", "web-player"), "accessToken" to token,
                "accessTokenExpirationTimestampMs" to expires, "isAnonymous" to (account == null),
            ))
        }
        val holder = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(tokens::get)
            ?.takeIf { it.second > System.currentTimeMillis() }?.first
            ?: return exchange.sendJson(error(401, "Invalid access token"), 401)
        val user = standInAccounts.spotify.firstOrNull { it.id == holder }
        val query = exchange.query()
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val parts = path.trim('/').split('/')
        val answer: JsonObject? = when {
            exchange.host == SPCLIENT -> {
                if (parts.size != 5 || parts[0] != "playlist" || parts[4] != "rootlist") null
                else if (user == null || user.id != parts[3]) return exchange.sendJson(error(403, "Forbidden"), 403)
                else rootlist(user)
            }
            parts.getOrNull(1) == "me" && user == null -> return exchange.sendJson(error(401, "This request requires user authentication."), 401)
            path == "/v1/me" -> obj("id" to user!!.id, "display_name" to user.name, "type" to "user", "uri" to "spotify:user:${user.id}")
            // Every liked track gets the same fixed added_at here, whereas the Spotify Web API
            // reports when each track was saved.
            path == "/v1/me/tracks" -> page(user!!.liked.mapNotNull { songs[id("track", it)] }.map { obj("added_at" to "2026-01-01T00:00:00Z", "track" to track(it)) }, offset, limit, exchange)
            parts.size in 3..4 && parts[1] == "playlists" -> user.visiblePlaylist(parts[2])?.let { playlist ->
                if (parts.size == 3) playlistObject(playlist)
                else if (parts[3] == "items") page(playlist.songs.map { obj("added_at" to "2026-01-01T00:00:00Z", "item" to entry(it)) }, offset, limit, exchange)
                else null
            }
            parts.size in 3..4 && parts[1] == "albums" -> albums[parts[2]]?.let { (album, by) ->
                val albumId = parts[2]
                if (parts.size == 3) obj("id" to albumId, "name" to album.title, "album_type" to "album", "release_date" to "${album.year}",
                    "artists" to listOf(artist(by)), "images" to images(albumId), "total_tracks" to album.songs.size)
                else if (parts[3] == "tracks") page(catalogue.songsOf(album).map { track(it, withAlbum = false) }, offset, limit, exchange)
                else null
            }
            else -> null
        }
        exchange.sendJson(answer ?: error(404, "Resource not found"), if (answer == null) 404 else 200)
    }

    /** The playlist [id] as this token may see it: a public one, or any of the token's own account. */
    private fun SpotifyAccount?.visiblePlaylist(id: String): SpotifyPlaylist? =
        standInAccounts.spotify.flatMap { owner -> owner.playlists.filter { it.public || owner.id == this?.id } }.firstOrNull { it.id == id }

    /** The rootlist: the account's playlists in order, each run of one folder nested in that folder. */
    private fun rootlist(user: SpotifyAccount): JsonObject {
        val items = mutableListOf<JsonObject>()
        var i = 0
        while (i < user.playlists.size) {
            val folder = user.playlists[i].folder
            val run = user.playlists.drop(i).takeWhile { folder != null && it.folder == folder }.ifEmpty { listOf(user.playlists[i]) }
            val rows = run.map { obj("uri" to "spotify:playlist:${it.id}", "attributes" to obj(
                "name" to it.name, "picture" to cover(it.id), "length" to it.songs.size, "timestamp" to "1767225600000",
            )) }
            items += if (folder == null) rows else listOf(obj(
                "uri" to "spotify:start-group:${id("folder", folder)}:${folder.replace(" ", "+")}", "type" to "folder",
                "attributes" to obj("name" to folder), "contents" to obj("items" to rows),
            ))
            i += run.size
        }
        return obj("revision" to "AAAAAQ", "length" to user.playlists.size, "contents" to obj("items" to items))
    }

    /** /v1/playlists/<id>: id, name, owner, cover. */
    private fun playlistObject(playlist: SpotifyPlaylist): JsonObject {
        val owner = standInAccounts.spotify.first { playlist in it.playlists }
        return obj(
            "id" to playlist.id, "name" to playlist.name, "public" to playlist.public, "type" to "playlist",
            "owner" to obj("id" to owner.id, "display_name" to owner.name),
            "images" to listOf(obj("url" to "https://${MediaHost.SPOTIFY_IMAGES}/image/${cover(playlist.id)}", "width" to 640, "height" to 640)),
            "tracks" to obj("total" to playlist.songs.size),
        )
    }

    /** A playlist entry: a catalogue song, or a local file / podcast episode for `local:` / `episode:`. */
    private fun entry(song: String): JsonObject? = when {
        song.startsWith("local:") -> obj("id" to null, "name" to song.removePrefix("local:"), "type" to "track", "is_local" to true,
            "duration_ms" to 0, "artists" to listOf(obj("name" to "")), "album" to obj("name" to "", "images" to emptyList<Any>()))
        // Episodes all get a fixed duration of 1,800,000 ms (30 minutes) here, whereas Spotify
        // gives each episode its own length.
        song.startsWith("episode:") -> obj("id" to id("episode", song), "name" to song.removePrefix("episode:"), "type" to "episode",
            "is_local" to false, "duration_ms" to 1_800_000)
        else -> songs[id("track", song)]?.let { track(it) }
    }

    /** A Web API track of catalogue [song], with its album unless [withAlbum] is false. */
    private fun track(song: Song, withAlbum: Boolean = true): JsonObject {
        val albumId = id("album", song.album!!.browseId)
        return obj(
            "id" to id("track", song.id), "name" to song.title, "type" to "track", "is_local" to false,
            "duration_ms" to song.entry.duration * 1000, "uri" to "spotify:track:${id("track", song.id)}",
            "artists" to listOf(artist(song.artist)),
            "album" to if (withAlbum) obj("id" to albumId, "name" to song.album.title, "images" to images(albumId)) else null,
        )
    }

    private fun artist(artist: ArtistEntry) = obj("id" to id("artist", artist.id), "name" to artist.name, "type" to "artist")

    private fun images(albumId: String) = listOf(640, 300, 64).map { size ->
        obj("url" to "https://${MediaHost.SPOTIFY_IMAGES}/image/ab67616d0000b273${albumId.take(16)}", "width" to size, "height" to size)
    }

    /** A playlist's cover image id. */
    private fun cover(playlistId: String) = "ab67706c0000da84${id("cover", playlistId).take(16)}"

    /** One page of [items] from [offset], [limit] long, with the next page's address while more follow. */
    private fun page(items: List<JsonObject?>, offset: Int, limit: Int, exchange: HttpExchange): JsonObject {
        val base = "https://${exchange.host}${exchange.requestURI.path}"
        val more = offset + limit < items.size
        return obj(
            "href" to "$base?offset=$offset&limit=$limit", "items" to items.drop(offset).take(limit), "limit" to limit,
            "next" to if (more) "$base?offset=${offset + limit}&limit=$limit" else null, "offset" to offset, "total" to items.size,
        )
    }

    private fun error(status: Int, message: String) = obj("error" to obj("status" to status, "message" to message))

    companion object {
        private const val WEB = "open.spotify.com"
        private const val API = "api.spotify.com"
        private const val SPCLIENT = "spclient.wg.spotify.com"

        /** A 22-character Spotify-style id for the catalogue's [key] of [kind] (hex of its SHA-1). */
        fun id(kind: String, key: String): String =
            MessageDigest.getInstance("SHA-1").digest("$kind:$key".toByteArray()).joinToString("") { "%02x".format(it) }.take(22)
    }
}
