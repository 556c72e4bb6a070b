// Stand-in server (not the app): stands in for lrclib.net's lyrics API, answering from the
// catalogue's lyrics. GET /api/get?track_name&artist_name[&duration] gives one record or 404;
// GET /api/search?q= or ?track_name[&artist_name] gives an array of records.
package standin

import com.sun.net.httpserver.HttpExchange
import kotlin.math.abs

class LrcLibHost(private val catalogue: Catalogue) : StandInHost {
    override val hosts = setOf("lrclib.net")

    /** Songs lrclib knows: those with lyrics it holds, and the instrumental (ambient) ones. */
    private val known get() = catalogue.songs.filter { !it.isVideo && (it.plainLyrics != null && "lrclib" in it.entry.lyricsOn || it.instrumental) }

    private val Song.instrumental get() = artist.genre == "ambient"

    /** Routes /api/get and /api/search; anything else is 404. */
    override fun handle(exchange: HttpExchange) {
        val query = exchange.query()
        when (exchange.requestURI.path) {
            "/api/get" -> {
                val track = query["track_name"]
                val artist = query["artist_name"]
                if (track == null || artist == null) return exchange.sendText(400, "track_name and artist_name are required")
                val duration = query["duration"]?.toDoubleOrNull()
                val song = known.firstOrNull {
                    it.title.equals(track.trim(), true) && it.artist.name.equals(artist.trim(), true) &&
                        (duration == null || abs(it.entry.duration - duration) <= 2)
                }
                if (song == null) {
                    exchange.sendJson(obj("code" to 404, "name" to "TrackNotFound", "message" to "Failed to find specified track"), 404)
                } else {
                    exchange.sendJson(record(song))
                }
            }
            "/api/search" -> {
                val q = query["q"]
                val found = if (q != null) {
                    Catalogue.match(q, known, all = true) { it.words }
                } else {
                    Catalogue.match(query["track_name"].orEmpty(), known, all = true) { it.title }
                        .filter { song -> query["artist_name"]?.let { Catalogue.match(it, listOf(song), all = true) { s -> s.artist.name }.isNotEmpty() } ?: true }
                }
                exchange.sendJson(json(found.map(::record)))
            }
            else -> exchange.sendText(404, "not found")
        }
    }

    /** The lrclib record of [song]: ids, names, duration in seconds, and its plain and synced lyrics (null when missing). */
    private fun record(song: Song) = json(mapOf(
        "id" to 1000 + catalogue.songs.indexOf(song),
        "name" to song.title,
        "trackName" to song.title,
        "artistName" to song.artist.name,
        "albumName" to song.album?.title,
        "duration" to song.entry.duration.toDouble(),
        "instrumental" to song.instrumental,
        "plainLyrics" to song.plainLyrics,
        "syncedLyrics" to song.entry.synced,
    ))
}
