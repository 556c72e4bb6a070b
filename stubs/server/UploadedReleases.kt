// Stand-in server (not the app): new albums released while the stand-in runs, standing in for an
// artist's release landing on YouTube Music. Test-only control on the YouTube Music host:
// POST /standin/releases {"artist": <catalogue artist name>, "title": <album title>, "songs":
// [{"title", "duration"[, "synced" | "plain"]}, …]} releases an album dated the current year into
// the catalogue (album search, browse, next, player and lyrics then find it and its songs);
// DELETE /standin/releases withdraws every album released this way.
package standin

import com.sun.net.httpserver.HttpExchange
import java.time.Year
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class UploadedReleases(private val catalogue: Catalogue) {
    private val json = Json { ignoreUnknownKeys = true }

    /** Answers the control calls (see the top of this file). */
    fun control(exchange: HttpExchange) {
        when (exchange.requestMethod) {
            "DELETE" -> {
                catalogue.withdrawReleases()
                exchange.sendJson(obj("released" to 0))
            }
            "POST" -> {
                val body = exchange.jsonBody()
                val name = (body["artist"] as? JsonPrimitive)?.content
                val title = (body["title"] as? JsonPrimitive)?.content
                val artist = catalogue.artists.firstOrNull { it.name.equals(name, true) }
                val key = "upl${catalogue.releases}${title.hashCode().toUInt()}"
                // Each song gets an 11-character video id made from the album's key and its place.
                val songs = (body["songs"] as? JsonArray).orEmpty().mapIndexedNotNull { i, song ->
                    val entry = JsonObject((song as? JsonObject).orEmpty() + ("id" to JsonPrimitive(SpotifyHost.id("song", "$key:$i").take(11))))
                    runCatching { json.decodeFromJsonElement(SongEntry.serializer(), entry) }.getOrNull()
                }
                if (artist == null || title.isNullOrBlank() || songs.isEmpty()) return exchange.sendText(400, "artist, title and songs are required")
                catalogue.release(AlbumEntry("OLAK5uy_$key", "MPREb_$key", title, Year.now().value, songs), artist)
                exchange.sendJson(obj("released" to catalogue.releases, "browseId" to "MPREb_$key"))
            }
            else -> exchange.sendText(405, "POST or DELETE")
        }
    }
}
