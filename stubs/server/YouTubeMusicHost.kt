// Stand-in server (not the app): stands in for YouTube / YouTube Music's InnerTube API
// (POST /youtubei/v1/{search, browse, next, player, music/get_search_suggestions} on
// music.youtube.com).
// Every answer is computed from the request and the catalogue, in the renderer shapes YouTube
// Music's web client receives.
package standin

import com.sun.net.httpserver.HttpExchange
import java.util.Base64
import kotlin.math.abs
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class YouTubeMusicHost(private val catalogue: Catalogue) : StandInHost {
    override val hosts = setOf("music.youtube.com")
    private val library = YouTubeMusicLibrary(catalogue)
    private val uploads = UploadedReleases(catalogue)

    /** Answers the InnerTube endpoints; an unknown endpoint or id gets InnerTube's 400 error. */
    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path == "/standin/releases") return uploads.control(exchange)
        val body = exchange.jsonBody()
        if (library.handle(exchange, path.removePrefix("/youtubei/v1/"), body)) return
        val answer = if (exchange.requestMethod != "POST") null else when (path.removePrefix("/youtubei/v1/")) {
            "search" -> search(text(body["query"]).orEmpty(), filter(text(body["params"])))
            "music/get_search_suggestions" -> suggestions(text(body["input"]).orEmpty())
            "browse" -> browse(body, exchange.query())
            "player" -> player(text(body["videoId"]), text((body["context"] as? JsonObject)?.let { (it["client"] as? JsonObject)?.get("clientName") }) ?: "WEB_REMIX")
            "next" -> next(text(body["videoId"]), text(body["playlistId"]))
            else -> null
        }
        exchange.sendJson(
            answer ?: obj("error" to obj("code" to 400, "message" to "Request contains an invalid argument.", "status" to "INVALID_ARGUMENT")),
            if (answer == null) 400 else 200,
        )
    }

    // ---- endpoints -----------------------------------------------------------------------------

    /**
     * Search: the catalogue rows matching [query] in shelves (songs, videos, albums, artists,
     * playlists); with a [filter] (1..5, from the request's params) only that shelf, else 3 rows of each.
     */
    private fun search(query: String, filter: Int?): JsonObject {
        val typed = filter == null
        val shelves = listOf(
            "Songs" to Catalogue.match(query, catalogue.songs.filterNot { it.isVideo }) { it.words }.map { songRow(it, typed) },
            "Videos" to Catalogue.match(query, catalogue.songs.filter { it.isVideo }) { it.words }.map { songRow(it, typed) },
            "Albums" to Catalogue.match(query, catalogue.albums) { (album, artist) -> "${album.title} ${artist.name} ${artist.genre} ${album.year}" }
                .map { (album, artist) -> albumRow(album, artist) },
            "Artists" to Catalogue.match(query, catalogue.artists) { "${it.name} ${it.genre}" }.map(::artistRow),
            "Playlists" to Catalogue.match(query, catalogue.playlists) { "${it.title} ${it.owner}" }.map { playlistRow(it, typed) },
        ).filterIndexed { index, _ -> filter == null || filter == index + 1 }
            .map { (title, rows) -> title to rows.take(if (typed) 3 else 20) }
            .filter { it.second.isNotEmpty() }
        val sections = shelves.map { (title, rows) -> obj("musicShelfRenderer" to obj("title" to runs(run(title)), "contents" to rows)) }
            .ifEmpty { listOf(obj("itemSectionRenderer" to obj("contents" to listOf(obj("messageRenderer" to obj("text" to runs(run("No results found")))))))) }
        return obj("contents" to obj("tabbedSearchResultsRenderer" to obj("tabs" to listOf(obj("tabRenderer" to obj(
            "title" to "YT Music",
            "selected" to true,
            "content" to obj("sectionListRenderer" to obj("contents" to sections)),
        ))))))
    }

    /**
     * Suggestions: up to 7 names starting with [input] (typed part bold) or with a word starting
     * with it, then a few matching artists and songs.
     */
    private fun suggestions(input: String): JsonObject {
        val typed = input.trim().lowercase()
        if (typed.isEmpty()) return obj("contents" to emptyList<Any>())
        val names = (catalogue.artists.map { it.name } + catalogue.songs.filterNot { it.isVideo }.flatMap { listOf(it.title, "${it.title} ${it.artist.name}") } +
            catalogue.albums.map { it.first.title }).map { it.lowercase() }.distinct()
        val texts = names.filter { it.startsWith(typed) || it.contains(" $typed") }.sortedBy { !it.startsWith(typed) }.take(7).map { text ->
            val parts = if (text.startsWith(typed)) listOf(run(typed, bold = true), run(text.drop(typed.length))) else listOf(run(text))
            obj("searchSuggestionRenderer" to obj(
                "suggestion" to obj("runs" to parts.filter { (it["text"] as JsonPrimitive).content.isNotEmpty() }),
                "navigationEndpoint" to obj("searchEndpoint" to obj("query" to text)),
            ))
        }
        val items = Catalogue.match(input, catalogue.artists, all = true) { it.name }.take(1).map(::artistRow) +
            Catalogue.match(input, catalogue.songs.filterNot { it.isVideo }, all = true) { "${it.title} ${it.artist.name}" }.take(2).map { songRow(it, true) }
        return obj("contents" to listOf(texts, items).filter { it.isNotEmpty() }
            .map { obj("searchSuggestionsSectionRenderer" to obj("contents" to it)) })
    }

    /** Browse: `VL<id>` playlist or album, `MPREb_...` album, `MPLYt_<videoId>` lyrics, or a continuation token. */
    private fun browse(body: JsonObject, query: Map<String, String>): JsonObject? {
        (text(body["continuation"]) ?: query["ctoken"] ?: query["continuation"])?.let { return continuation(it) }
        val id = text(body["browseId"]) ?: return null
        return when {
            id.startsWith("VL") -> catalogue.playlist(id.drop(2))?.let(::playlistPage) ?: catalogue.album(id.drop(2))?.let(::albumPage)
            id.startsWith("MPREb_") -> catalogue.album(id)?.let(::albumPage)
            id.startsWith("MPLYt_") -> lyricsPage(id.removePrefix("MPLYt_"))
            else -> null
        }
    }

    /** Player: the video's details and one progressive audio format on the stand-in's stream host, issued to [client]. */
    private fun player(videoId: String?, client: String): JsonObject {
        val song = videoId?.let(catalogue::song)
            ?: return obj("playabilityStatus" to obj("status" to "ERROR", "reason" to "Video unavailable"))
        val expire = System.currentTimeMillis() / 1000 + EXPIRES_IN
        // Only one WAV format is offered, and it always has the audio host's fixed length
        // (approxDurationMs) whatever lengthSeconds says. YouTube's player answers list several
        // formats, each matching the video's own length.
        val url = "https://${MediaHost.AUDIO}/videoplayback?expire=$expire&id=${song.id}&source=youtube&mime=audio%2Fwav&c=$client"
        return obj(
            "playabilityStatus" to obj("status" to "OK", "playableInEmbed" to true),
            "streamingData" to obj(
                "expiresInSeconds" to "$EXPIRES_IN",
                "adaptiveFormats" to listOf(obj(
                    "url" to url,
                    "mimeType" to "audio/wav; codecs=\"1\"",
                    "bitrate" to MediaHost.SAMPLE_RATE * 16,
                    "averageBitrate" to MediaHost.SAMPLE_RATE * 16,
                    "contentLength" to "${MediaHost.WAV_BYTES}",
                    "approxDurationMs" to "${MediaHost.SECONDS * 1000}",
                    "audioQuality" to "AUDIO_QUALITY_LOW",
                    "audioSampleRate" to "${MediaHost.SAMPLE_RATE}",
                    "audioChannels" to 1,
                )),
            ),
            "videoDetails" to obj(
                "videoId" to song.id,
                "title" to song.title,
                "lengthSeconds" to "${song.entry.duration}",
                "channelId" to song.artist.id,
                "author" to if (song.isVideo) song.artist.name else "${song.artist.name} - Topic",
                "thumbnail" to thumbnails(song, big = true),
                "isLiveContent" to false,
                "musicVideoType" to videoType(song),
            ),
        )
    }

    /**
     * Next: the queue for [videoId] — the catalogue playlist or album [playlistId] names, else a
     * radio mix (`RDAMVM<videoId>`): the song, its artist's other songs, songs of its genre, then
     * the rest in catalogue order.
     */
    private fun next(videoId: String?, playlistId: String?): JsonObject? {
        val seed = videoId?.let(catalogue::song)
        val listed = playlistId?.let { id ->
            catalogue.playlist(id)?.let { it.title to catalogue.songsOf(it) }
                ?: catalogue.album(id)?.let { (album, _) -> album.title to catalogue.songsOf(album) }
        }
        val (title, queue) = listed ?: seed?.let { song ->
            val others = catalogue.songs.filter { !it.isVideo && it.id != song.id }
            val (same, rest) = others.partition { it.artist == song.artist }
            val (genre, other) = rest.partition { it.artist.genre == song.artist.genre }
            "Mix – ${song.title}" to (listOf(song) + same + genre + other).take(20)
        } ?: return null
        val listId = playlistId ?: "RDAMVM$videoId"
        val rows = queue.mapIndexed { index, song ->
            obj("playlistPanelVideoRenderer" to obj(
                "title" to runs(run(song.title)),
                "longBylineText" to runs(*byline(song).toTypedArray()),
                "shortBylineText" to runs(run(song.artist.name)),
                "thumbnail" to thumbnails(song),
                "lengthText" to runs(run(clock(song.entry.duration))),
                "selected" to (song.id == videoId),
                "videoId" to song.id,
                "navigationEndpoint" to watch(song, listId, index),
            ))
        }
        val tabs = listOf(obj("tabRenderer" to obj("title" to "Up next", "content" to obj("musicQueueRenderer" to obj(
            "content" to obj("playlistPanelRenderer" to obj("title" to title, "playlistId" to listId, "contents" to rows, "isInfinite" to (listed == null))),
        ))))) + listOfNotNull(seed?.let {
            obj("tabRenderer" to obj("title" to "Lyrics", "endpoint" to browseEndpoint("MPLYt_${it.id}", "MUSIC_PAGE_TYPE_TRACK_LYRICS")))
        })
        return obj("contents" to obj("singleColumnMusicWatchNextResultsRenderer" to obj("tabbedRenderer" to obj(
            "watchNextTabbedResultsRenderer" to obj("tabs" to tabs),
        ))))
    }

    // ---- browse pages --------------------------------------------------------------------------

    /** A playlist's page: header, then the first [PAGE] rows and a continuation when there are more. */
    private fun playlistPage(playlist: PlaylistEntry): JsonObject {
        val songs = catalogue.songsOf(playlist)
        val header = obj(
            "title" to runs(run(playlist.title)),
            "subtitle" to runs(run("Playlist")),
            "straplineTextOne" to runs(run(playlist.owner)),
            "secondSubtitle" to runs(run("${songs.size} songs")),
            "thumbnail" to obj("musicThumbnailRenderer" to obj("thumbnail" to art("sa_${playlist.id}", listOf(226, 544)))),
        )
        return browsePage(header, "musicPlaylistShelfRenderer", obj("playlistId" to playlist.id, "contents" to trackRows(playlist.id, 0)))
    }

    /** An album's page: header (title, year, artist) and its songs. */
    private fun albumPage(entry: Pair<AlbumEntry, ArtistEntry>): JsonObject {
        val (album, artist) = entry
        val header = obj(
            "title" to runs(run(album.title)),
            "subtitle" to runs(run("Album"), SEPARATOR, run("${album.year}")),
            "straplineTextOne" to runs(run(artist.name, browseEndpoint(artist.id, ARTIST))),
            "secondSubtitle" to runs(run("${album.songs.size} songs")),
            "thumbnail" to obj("musicThumbnailRenderer" to obj("thumbnail" to art("sa_${album.browseId}", listOf(226, 544)))),
        )
        return browsePage(header, "musicShelfRenderer", obj("contents" to catalogue.songsOf(album).mapIndexed { i, song -> trackRow(song, album.id, i) }))
    }

    /** The browse page frame: the header in the first tab, the shelf in the secondary contents. */
    private fun browsePage(header: JsonObject, shelfKey: String, shelf: JsonObject) = obj("contents" to obj("twoColumnBrowseResultsRenderer" to obj(
        "tabs" to listOf(obj("tabRenderer" to obj("content" to obj("sectionListRenderer" to obj(
            "contents" to listOf(obj("musicResponsiveHeaderRenderer" to header)),
        ))))),
        "secondaryContents" to obj("sectionListRenderer" to obj("contents" to listOf(obj(shelfKey to shelf)))),
    )))

    /** The rows of playlist [listId] from [offset] on: [PAGE] rows, then a continuation item when more follow. */
    private fun trackRows(listId: String, offset: Int): List<JsonObject> {
        val songs = catalogue.playlist(listId)?.let(catalogue::songsOf).orEmpty()
        val rows = songs.drop(offset).take(PAGE).mapIndexed { i, song -> trackRow(song, listId, offset + i) }
        if (offset + PAGE >= songs.size) return rows
        val token = Base64.getUrlEncoder().encodeToString("$listId:${offset + PAGE}".toByteArray())
        return rows + obj("continuationItemRenderer" to obj(
            "trigger" to "CONTINUATION_TRIGGER_ON_ITEM_SHOWN",
            "continuationEndpoint" to obj("continuationCommand" to obj("token" to token, "request" to "CONTINUATION_REQUEST_TYPE_BROWSE")),
        ))
    }

    /** A continuation [token]'s rows, as items appended to the playlist shelf. */
    private fun continuation(token: String): JsonObject? {
        val (listId, offset) = runCatching { Base64.getUrlDecoder().decode(token).decodeToString().split(':') }.getOrNull()
            ?.takeIf { it.size == 2 } ?: return null
        catalogue.playlist(listId) ?: return null
        return obj("onResponseReceivedActions" to listOf(obj("appendContinuationItemsAction" to obj(
            "continuationItems" to trackRows(listId, offset.toIntOrNull() ?: return null),
        ))))
    }

    /** A song's lyrics page: the plain lyrics YouTube Music holds in a description shelf, or a "not available" message. */
    private fun lyricsPage(videoId: String): JsonObject {
        val lyrics = catalogue.song(videoId)?.takeIf { "youtube" in it.entry.lyricsOn }?.plainLyrics
            ?: return obj("contents" to obj("messageRenderer" to obj("text" to runs(run("Lyrics not available")))))
        return obj("contents" to obj("sectionListRenderer" to obj("contents" to listOf(obj("musicDescriptionShelfRenderer" to obj(
            "description" to runs(run(lyrics)),
            "footer" to runs(run("Source: stand-in catalogue")),
        ))))))
    }

    // ---- rows ----------------------------------------------------------------------------------

    /** A search row for a song or video: title, then "[Song • ]artist • album-or-views • m:ss". */
    private fun songRow(song: Song, typed: Boolean): JsonObject {
        val details = listOfNotNull(
            if (typed) run(if (song.isVideo) "Video" else "Song") else null,
            if (typed) SEPARATOR else null,
            run(song.artist.name, browseEndpoint(song.artist.id, ARTIST)), SEPARATOR,
            song.album?.let { run(it.title, browseEndpoint(it.browseId, ALBUM)) } ?: run(views(song)), SEPARATOR,
            run(clock(song.entry.duration)),
        )
        return listItem(
            "thumbnail" to obj("musicThumbnailRenderer" to obj("thumbnail" to thumbnails(song))),
            "overlay" to playOverlay(watch(song, null, null)),
            "flexColumns" to listOf(column(runs(run(song.title, watch(song, null, null)))), column(runs(*details.toTypedArray()))),
            "playlistItemData" to obj("videoId" to song.id),
        )
    }

    /** A playlist or album row: title, artist, album columns and the length in a fixed column. */
    private fun trackRow(song: Song, listId: String, index: Int) = listItem(
        "thumbnail" to obj("musicThumbnailRenderer" to obj("thumbnail" to thumbnails(song))),
        "overlay" to playOverlay(watch(song, listId, index)),
        "flexColumns" to listOf(
            column(runs(run(song.title, watch(song, listId, index)))),
            column(runs(run(song.artist.name, browseEndpoint(song.artist.id, ARTIST)))),
            column(song.album?.let { runs(run(it.title, browseEndpoint(it.browseId, ALBUM))) } ?: obj()),
        ),
        "fixedColumns" to listOf(obj("musicResponsiveListItemFixedColumnRenderer" to obj("text" to runs(run(clock(song.entry.duration)))))),
        "playlistItemData" to obj("videoId" to song.id, "playlistSetVideoId" to "$listId.$index"),
    )

    /** An album search row: title, "Album • artist • year", opening the album page. */
    private fun albumRow(album: AlbumEntry, artist: ArtistEntry) = listItem(
        "thumbnail" to obj("musicThumbnailRenderer" to obj("thumbnail" to art("sa_${album.browseId}", listOf(60, 120)))),
        "overlay" to playOverlay(obj("watchPlaylistEndpoint" to obj("playlistId" to album.id))),
        "flexColumns" to listOf(
            column(runs(run(album.title))),
            column(runs(run("Album"), SEPARATOR, run(artist.name, browseEndpoint(artist.id, ARTIST)), SEPARATOR, run("${album.year}"))),
        ),
        "navigationEndpoint" to browseEndpoint(album.browseId, ALBUM),
    )

    /** An artist search row: name, "Artist • N subscribers", opening the artist's channel. */
    private fun artistRow(artist: ArtistEntry) = listItem(
        "thumbnail" to obj("musicThumbnailRenderer" to obj("thumbnail" to art("sa_${artist.id}", listOf(60, 120)))),
        "flexColumns" to listOf(column(runs(run(artist.name))), column(runs(run("Artist"), SEPARATOR, run(subscribers(artist.subscribers))))),
        "navigationEndpoint" to browseEndpoint(artist.id, ARTIST),
    )

    /** A playlist search row: title, "[Playlist • ]owner • N songs", opening `VL<id>`. */
    private fun playlistRow(playlist: PlaylistEntry, typed: Boolean) = listItem(
        "thumbnail" to obj("musicThumbnailRenderer" to obj("thumbnail" to art("sa_${playlist.id}", listOf(60, 120)))),
        "overlay" to playOverlay(obj("watchPlaylistEndpoint" to obj("playlistId" to playlist.id))),
        "flexColumns" to listOf(
            column(runs(run(playlist.title))),
            column(runs(*listOfNotNull(
                if (typed) run("Playlist") else null, if (typed) SEPARATOR else null,
                run(playlist.owner), SEPARATOR, run("${playlist.songs.size} songs"),
            ).toTypedArray())),
        ),
        "navigationEndpoint" to browseEndpoint("VL${playlist.id}", "MUSIC_PAGE_TYPE_PLAYLIST"),
    )

    // ---- pieces --------------------------------------------------------------------------------

    /** A `musicResponsiveListItemRenderer` of [fields]. */
    private fun listItem(vararg fields: Pair<String, Any?>) = obj("musicResponsiveListItemRenderer" to obj(*fields))

    /** A flex column holding [text]. */
    private fun column(text: JsonObject) = obj("musicResponsiveListItemFlexColumnRenderer" to obj("text" to text))

    /** The thumbnail's play button, opening [endpoint]. */
    private fun playOverlay(endpoint: JsonObject) = obj("musicItemThumbnailOverlayRenderer" to obj(
        "content" to obj("musicPlayButtonRenderer" to obj("playNavigationEndpoint" to endpoint)),
    ))

    /** One text run, optionally linked to [endpoint] or bold. */
    private fun run(text: String, endpoint: JsonObject? = null, bold: Boolean = false) =
        obj("text" to text, "navigationEndpoint" to endpoint, "bold" to bold.takeIf { it })

    /** A text made of [runs]. */
    private fun runs(vararg runs: JsonObject) = obj("runs" to runs.toList())

    /** A browse link to [id] of the page type [pageType]. */
    private fun browseEndpoint(id: String, pageType: String) = obj("browseEndpoint" to obj(
        "browseId" to id,
        "browseEndpointContextSupportedConfigs" to obj("browseEndpointContextMusicConfig" to obj("pageType" to pageType)),
    ))

    /** A watch link to [song], inside [playlistId] at [index] when given. */
    private fun watch(song: Song, playlistId: String?, index: Int?) = obj("watchEndpoint" to obj(
        "videoId" to song.id,
        "playlistId" to playlistId,
        "index" to index,
        "watchEndpointMusicSupportedConfigs" to obj("watchEndpointMusicConfig" to obj("musicVideoType" to videoType(song))),
    ))

    /** Square art on the image host: `<key>=w<size>-h<size>-l90-rj` for each of [sizes]. */
    private fun art(key: String, sizes: List<Int>) = obj("thumbnails" to sizes.map {
        obj("url" to "https://${MediaHost.ART}/$key=w$it-h$it-l90-rj", "width" to it, "height" to it)
    })

    /** A song's album art, or a video's frames on i.ytimg.com (the sizes the image host draws). */
    private fun thumbnails(song: Song, big: Boolean = false) = song.album?.let { art("sa_${it.browseId}", if (big) listOf(226, 544) else listOf(60, 120)) }
        ?: obj("thumbnails" to listOf(
            obj("url" to "https://${MediaHost.IMAGES}/vi/${song.id}/hqdefault.jpg", "width" to 160, "height" to 120),
            obj("url" to "https://${MediaHost.IMAGES}/vi/${song.id}/hq720.jpg", "width" to 320, "height" to 180),
        ))

    /** A queue entry's byline: artist • album • year for a song, artist • views for a music video. */
    private fun byline(song: Song) = listOf(run(song.artist.name, browseEndpoint(song.artist.id, ARTIST)), SEPARATOR) +
        (song.album?.let { listOf(run(it.title, browseEndpoint(it.browseId, ALBUM)), SEPARATOR, run("${it.year}")) } ?: listOf(run(views(song))))

    /** `MUSIC_VIDEO_TYPE_ATV` for a song (audio track), `MUSIC_VIDEO_TYPE_OMV` for a music video. */
    private fun videoType(song: Song) = if (song.isVideo) "MUSIC_VIDEO_TYPE_OMV" else "MUSIC_VIDEO_TYPE_ATV"

    /** [seconds] as m:ss. */
    private fun clock(seconds: Int) = "%d:%02d".format(seconds / 60, seconds % 60)

    /** A view count for a video, fixed by its id. */
    private fun views(song: Song) = "%.1fM views".format((abs(song.id.hashCode()) % 90 + 10) / 10.0)

    /** [count] as YouTube writes it, e.g. "1.84M subscribers". */
    private fun subscribers(count: Long) = when {
        count >= 1_000_000 -> "%.2fM subscribers".format(count / 1e6)
        count >= 1_000 -> "%.0fK subscribers".format(count / 1e3)
        else -> "$count subscribers"
    }

    /** The result type the search `params` ask for (protobuf field 2 > 17 > 1..5), null for all types. */
    private fun filter(params: String?): Int? = runCatching {
        val bytes = Base64.getDecoder().decode(params!!.replace("%3D", "=").replace('-', '+').replace('_', '/'))
        (bytes[5].toInt() shr 3).takeIf { bytes[0] == 0x12.toByte() && bytes[2] == 0x8A.toByte() && it in 1..5 }
    }.getOrNull()

    /** [element]'s string, null when it is not a JSON string. */
    private fun text(element: JsonElement?): String? = (element as? JsonPrimitive)?.takeIf { it.isString }?.content

    companion object {
        private const val PAGE = 25
        private const val EXPIRES_IN = 21540
        private const val ARTIST = "MUSIC_PAGE_TYPE_ARTIST"
        private const val ALBUM = "MUSIC_PAGE_TYPE_ALBUM"
        private val SEPARATOR = obj("text" to " • ")
    }
}
