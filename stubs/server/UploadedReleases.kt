// Stand-in server (not the app): new albums released while the stand-in runs, standing in for an
// artist's release landing on YouTube Music. Test-only control on the YouTube Music host:
// POST /standin/releases {"artist": <catalogue artist name>, "title": <album title>} releases an
// album dated the current year (its album search row then lists it); DELETE /standin/releases
// withdraws every album released this way.
package standin

import com.sun.net.httpserver.HttpExchange
import java.time.Year
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonPrimitive

class UploadedReleases(private val catalogue: Catalogue) {
    private val released = CopyOnWriteArrayList<Pair<AlbumEntry, ArtistEntry>>()

    /** The albums released so far, with their artists. */
    val albums: List<Pair<AlbumEntry, ArtistEntry>> get() = released.toList()

    /** Answers the control calls (see the top of this file). */
    fun control(exchange: HttpExchange) {
        when (exchange.requestMethod) {
            "DELETE" -> {
                released.clear()
                exchange.sendJson(obj("released" to 0))
            }
            "POST" -> {
                val body = exchange.jsonBody()
                val name = (body["artist"] as? JsonPrimitive)?.content
                val title = (body["title"] as? JsonPrimitive)?.content
                val artist = catalogue.artists.firstOrNull { it.name.equals(name, true) }
                if (artist == null || title.isNullOrBlank()) return exchange.sendText(400, "artist and title are required")
                val key = "upl${released.size}${title.hashCode().toUInt()}"
                released += AlbumEntry("OLAK5uy_$key", "MPREb_$key", title, Year.now().value, emptyList()) to artist
                exchange.sendJson(obj("released" to released.size, "browseId" to "MPREb_$key"))
            }
            else -> exchange.sendText(405, "POST or DELETE")
        }
    }
}
