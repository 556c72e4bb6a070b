package com.solrira.app.data

import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.search.SearchInfo

/*
 * YouTube Music catalogue client (no account).
 *
 * InnerTube calls: POST https://music.youtube.com/youtubei/v1/<endpoint>?prettyPrint=false, JSON body
 * {"context":{"client":{"clientName":"WEB_REMIX","clientVersion":"1.20260930.01.00","hl":..,"gl":..}}, ..keys below}:
 * - browse {browseId:"VL<playlist id>"} (Charts): every musicResponsiveListItemRenderer:
 *   playlistItemData.videoId; flexColumns[0|1].musicResponsiveListItemFlexColumnRenderer.text.runs[].text
 *   (title | artist); fixedColumns[0].musicResponsiveListItemFixedColumnRenderer.text.runs (duration "3:45");
 *   thumbnail.musicThumbnailRenderer.thumbnail.thumbnails[last].url.
 * - music/get_search_suggestions {input} (suggestionsFor -> parseSuggestions): every
 *   searchSuggestionsSectionRenderer's searchSuggestionRenderer: navigationEndpoint.searchEndpoint.query,
 *   else suggestion.runs[].text; and its musicResponsiveListItemRenderer song rows (row below).
 * - next {videoId, playlistId:"RDAMVM<videoId>", isAudioOnly:true, enablePersistentPlaylistPanel:true,
 *   tunerSettingValue:"AUTOMIX_SETTING_NORMAL"} (watchNext, musicLyrics): the first playlistPanelRenderer's
 *   contents[].playlistPanelVideoRenderer (or .playlistPanelVideoWrapperRenderer.primaryRenderer.
 *   playlistPanelVideoRenderer): videoId, title.runs, shortBylineText.runs (artist), longBylineText.runs
 *   ("Artist • Album • 2019"), lengthText.runs ("3:45"), thumbnail.thumbnails[last].url; and every
 *   tabRenderer.endpoint.browseEndpoint {browseId, browseEndpointContextSupportedConfigs.
 *   browseEndpointContextMusicConfig.pageType}: the lyrics tab has pageType "MUSIC_PAGE_TYPE_TRACK_LYRICS"
 *   (or a browseId starting "MPLYt").
 * - browse {browseId:"MPLYt…"} (musicLyrics): the first musicDescriptionShelfRenderer: description.runs[].text
 *   (the lyrics), footer.runs[].text (source line, e.g. "Source: LyricFind").
 * - search {query:<artist>, params:"EgWKAQIYAWoKEAkQChAFEAMQBA=="} (albums filter; releases): every
 *   musicResponsiveListItemRenderer: flexColumns[0] runs (album title), flexColumns[1] runs joined and split on
 *   " • " ("Album"|"Single"|"EP", artist, year); overlay.musicItemThumbnailOverlayRenderer.content.
 *   musicPlayButtonRenderer.playNavigationEndpoint.watchPlaylistEndpoint.playlistId, else
 *   navigationEndpoint.browseEndpoint.browseId; thumbnail.musicThumbnailRenderer.thumbnail.thumbnails.
 * Song rows (suggestions): playlistItemData.videoId or navigationEndpoint.watchEndpoint.videoId; flexColumns[0]
 * title; flexColumns[1] "Song • Artist • 3:45" (the type label is optional).
 * Searches by category (searchItems) go through the NewPipe layer: SearchInfo with one content filter
 * (music_songs, music_videos, music_albums, music_playlists, music_artists).
 */

/**
 * YouTube Music catalogue: searches by category, curated and real collections, search suggestions,
 * lyrics, the "watch next" radio queue and new releases of artists.
 */
object MusicSearch {

    /** Parser for InnerTube answers. */
    val json = Json { ignoreUnknownKeys = true }

    private const val ORIGIN = "https://music.youtube.com"
    /**
     * Sent as the User-Agent of every InnerTube call.
     */
    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0"

    /** The `params` value that narrows an InnerTube search to albums, singles and EPs. */
    private const val ALBUMS_PARAMS = "EgWKAQIYAWoKEAkQChAFEAMQBA=="

    /** Prefix of a curated collection's url: `curated:<kind>:<target>`. */
    private const val CURATED = "curated:"

    /** Words in a search that ask for playlists or albums rather than single songs. */
    val PLAYLIST_INTENT = Regex(
        """\b(playlists?|mix(es)?|radio|hits|albums?|best\s+of|top\s+\d+|essentials|collection|compilation)\b""",
        RegexOption.IGNORE_CASE,
    )

    /** Genre names that get "Top", "Trending" and "Chill" collections. */
    private val GENRES = listOf(
        "hip hop", "hip-hop", "r&b", "rnb", "lo-fi", "lofi", "k-pop", "kpop", "pop", "rock", "rap", "jazz",
        "blues", "classical", "country", "folk", "funk", "disco", "house", "techno", "edm", "electronic",
        "dance", "indie", "metal", "punk", "reggaeton", "reggae", "latin", "afrobeats", "gospel", "ambient",
        "trap", "drill", "bollywood", "punjabi", "sufi", "ghazal",
    )

    /** Moods served by the romantic/slow collections; "soul" gets its own kind. */
    private val MOOD = Regex("""\b(soul|romantic|love|acoustic|unplugged|slow)\b""", RegexOption.IGNORE_CASE)

    /**
     * Compared after trimming, ignoring case.
     */
    private val OFFICIAL_OWNERS = listOf("YouTube Music", "YouTube Charts")
    private val ROW_TYPES = setOf("Song", "Video", "Album", "Single", "EP", "Artist", "Playlist", "Episode", "Podcast")
    private val RELEASE_KINDS = setOf("Album", "Single", "EP")
    /**
     * Used with matches, so a part must be exactly four digits.
     */
    private val YEAR = Regex("""\d{4}""")
    /**
     * Matches "3:45" and "1:02:03", but not a bare "45".
     */
    private val CLOCK = Regex("""\d{1,2}(:\d{2}){1,2}""")
    /**
     * The size part of a thumbnail url, such as "=w120-h120"; thumbnail replaces it to ask for
     * 544px.
     */
    private val ART_SIZE = Regex("""=w\d+-h\d+""")

    // ---- InnerTube and its JSON -------------------------------------------------------------

    /**
     * POSTs [body] plus the WEB_REMIX client context to the InnerTube [endpoint] of YouTube Music
     * and returns the parsed answer. Runs on the IO dispatcher; a non-2xx answer throws
     * [IOException].
     */
    suspend fun innerTube(endpoint: String, body: JsonObject): JsonElement = withContext(Dispatchers.IO) {
        // The keys of body are added to the object LibraryReader.body builds; that object carries
        // the client context.
        val payload = LibraryReader.body { body.forEach { (key, value) -> put(key, value) } }
        val request = Request.Builder()
            .url("$ORIGIN/youtubei/v1/$endpoint?prettyPrint=false")
            .header("Origin", ORIGIN)
            .header("User-Agent", USER_AGENT)
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // use closes the response even when the status check throws.
        YouTube.http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("YouTube Music returned ${response.code}")
            json.parseToJsonElement(response.body.string())
        }
    }

    /** The value under [key] when [element] is an object, else null. */
    fun obj(element: JsonElement?, key: String): JsonElement? = at(element, key)

    /** The items of [element] when it is an array, else an empty list. */
    fun arr(element: JsonElement?): List<JsonElement> = com.solrira.app.data.arr(element)

    /** The content of [element] when it is a JSON string, else null. */
    fun str(element: JsonElement?): String? = com.solrira.app.data.str(element)

    /** The joined `runs` texts of [element], else its `simpleText`, else the element as a string. */
    fun runsText(element: JsonElement?): String? = com.solrira.app.data.runsText(element)

    /** Every value stored under [key] anywhere inside [element], in document order. */
    fun findAll(element: JsonElement?, key: String): Sequence<JsonElement> = com.solrira.app.data.findAll(element, key)

    // ---- searches by category ----------------------------------------------------------------

    /**
     * The first page of a YouTube Music search for [query] narrowed to the content [filter]
     * (e.g. "music_artists"). Failures propagate.
     */
    suspend fun searchItems(query: String, filter: String): List<InfoItem> = withContext(Dispatchers.IO) {
        // Only the first result page is read.
        val handler = YouTube.service.searchQHFactory.fromQuery(query, listOf(filter), "")
        SearchInfo.getInfo(YouTube.service, handler).relatedItems
    }

    /** Playlists or albums (by [filter]) found for [query]; failures propagate. */
    suspend fun collections(query: String, filter: String): List<PlaylistRef> =
        CollectionSearchLoader(query, filter).load()

    /** Artists found for [query]; failures propagate. */
    suspend fun artists(query: String): List<Artist> = ArtistSearchLoader(query).load()

    /** Albums found for [query]; empty on failure. */
    suspend fun albums(query: String): List<PlaylistRef> = fetchAlbums(query)

    /**
     * False for names that are no artist: blank or letterless names, handles, placeholder names,
     * record labels and channels whose name marks non-music or edit content.
     */
    fun isValidArtistName(name: String): Boolean {
        // Names are trimmed and lowercased before every check.
        val n = name.trim().lowercase()
        // For example, "@someone" and "123" are rejected.
        if (n.isEmpty() || n.none { it.isLetter() } || n.startsWith("@")) return false
        if (n in Track.BANNED_ARTISTS || n in Track.KNOWN_RECORD_LABELS) return false
        if (Track.JUNK_ARTIST_KEYWORDS.any { n.contains(it) }) return false
        return !Track.EDIT_CHANNEL_REGEX.containsMatchIn(n)
    }

    /** A subscriber count as a short label, e.g. 1_250_000 gives "1.3M subscribers". */
    fun audience(count: Long): String {
        val short = when {
            // 1_250_000 gives "1.3M", 12_400 gives "12K" and 999 gives "999". A value of 999_950
            // gives 999.95, which is at least 10 and is cut to "999K".
            count >= 1_000_000_000 -> compact(count / 1_000_000_000.0) + "B"
            count >= 1_000_000 -> compact(count / 1_000_000.0) + "M"
            count >= 1_000 -> compact(count / 1_000.0) + "K"
            else -> count.toString()
        }
        return "$short subscribers"
    }

    /** One decimal below 10 ("1.3"), none from 10 on ("12"); a trailing ".0" is dropped. */
    private fun compact(value: Double): String =
        if (value >= 10) value.toLong().toString()
        else String.format(Locale.US, "%.1f", value).removeSuffix(".0")

    // ---- collections -------------------------------------------------------------------------

    /** True for playlists published by YouTube Music itself or its charts. */
    fun isOfficialPlaylist(ref: PlaylistRef): Boolean {
        // A playlist without an owner is never official.
        val owner = ref.owner?.trim() ?: return false
        return OFFICIAL_OWNERS.any { it.equals(owner, ignoreCase = true) }
    }

    /**
     * Collections made for a search, loaded later by [loadCollection]: for a genre "Top", "Trending"
     * and "Chill"; for a mood (romantic, acoustic, slow, soul) one acoustic or soul collection; for
     * an artist named by the query (among [artists] or the top [songs]' artists) "Best of", "All
     * Songs" and a radio; otherwise one mix seeded by the query's top song.
     */
    fun generateCuratedPlaylists(query: String, songs: List<Track>, artists: List<Artist>): List<PlaylistRef> {
        // Runs of whitespace are collapsed, so "  hip   hop " becomes "hip hop".
        val q = query.trim().replace(Regex("""\s+"""), " ")
        if (q.isEmpty()) return emptyList()
        val lower = q.lowercase(Locale.ROOT)
        val cover = songs.firstNotNullOfOrNull { it.artworkUrl?.takeIf(String::isNotBlank) }

        // The query must be the genre alone or with " music" or " songs" after it. "hip hop music"
        // matches, but "hip hop classics" does not.
        val genre = GENRES.firstOrNull { lower == it || lower == "$it music" || lower == "$it songs" }
        if (genre != null) {
            // Only the first letter of each word is raised: "r&b" becomes "R&b".
            val label = titleCase(genre)
            return listOf(
                curated("Top $label", "genre_top", genre, cover),
                curated("Trending $label", "genre_trending", genre, cover),
                curated("Chill $label", "genre_chill", genre, cover),
            )
        }

        // Listed artists come first, then the first named artist of each of the top 10 songs. "A,
        // B" and "A & B" both give "A".
        val artist = (artists.map { it.name } + songs.take(10).map { it.artist.substringBefore(",").substringBefore("&").trim() })
            .firstOrNull { name ->
                val n = name.lowercase(Locale.ROOT)
                // A name counts when it equals the query, or is 3+ characters and appears in the
                // query, or when a query of 4+ characters starts the name. For example, "adel"
                // picks "Adele".
                isValidArtistName(name) &&
                    (n == lower || (n.length >= 3 && lower.contains(n)) || (lower.length >= 4 && n.startsWith(lower)))
            }
        // Only the first mood word decides the kind.
        val mood = MOOD.find(lower)?.value
        // A mood wins unless the query also names the matched artist: "adele love songs" with
        // artist "Adele" goes to the artist branch.
        if (mood != null && (artist == null || !lower.contains(artist.lowercase(Locale.ROOT)))) {
            // The mood words and "song", "songs" and "music" are stripped from the target:
            // "romantic hindi songs" gives target "hindi" and label "Romantic Hindi Songs".
            val target = q.replace(MOOD, "").replace(Regex("""\b(songs?|music)\b""", RegexOption.IGNORE_CASE), "")
                .trim().replace(Regex("""\s+"""), " ")
            val label = titleCase(q)
            return listOf(
                if (mood.equals("soul", ignoreCase = true)) curated("Soul: $label", "soul", target, cover)
                else curated("Acoustic & Slow: $label", "acoustic", target, cover),
            )
        }
        if (artist != null) {
            // The artist's own image is used when it is among the artists, else the first song
            // cover.
            val image = artists.firstOrNull { it.name == artist }?.imageUrl ?: cover
            return listOf(
                curated("Best of $artist", "best", artist, image),
                curated("$artist: All Songs", "all", artist, image),
                curated("$artist Radio", "radio", artist, image),
            )
        }
        // Without songs, no mix is offered.
        return if (songs.isEmpty()) emptyList() else listOf(curated("${titleCase(q)} Mix", "radio", q, cover))
    }

    /**
     * The url encodes kind and target, for example "curated:best:Adele", and loadCollection reads
     * them back.
     */
    private fun curated(name: String, kind: String, target: String, image: String?) =
        PlaylistRef(name = name, url = "$CURATED$kind:$target", owner = "SolriRa", imageUrl = image, isAlbum = false)

    private fun titleCase(text: String): String =
        text.split(" ").joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.ROOT) } }

    /**
     * The name and tracks of [ref]. A curated collection (from [generateCuratedPlaylists]) runs its
     * searches and keeps the first copy of each song; a real playlist or album is read page by
     * page through [playlist]. Failures propagate.
     */
    suspend fun loadCollection(ref: PlaylistRef): Pair<String, List<Track>> {
        if (ref.url.startsWith(CURATED)) {
            val spec = ref.url.removePrefix(CURATED)
            // The kind is the text before the first colon and the target is everything after, so a
            // target may itself contain colons.
            val tracks = coroutineScope { fetchedTracks(spec.substringBefore(":"), spec.substringAfter(":")) }
            // The curated ref's own name is kept as the title.
            return ref.name to tracks.distinctBy { it.id }
        }
        // Playlist reading blocks, so it runs on IO.
        return withContext(Dispatchers.IO) { playlist(ref.url) }
    }

    // ---- suggestions -------------------------------------------------------------------------

    /**
     * Reads a `music/get_search_suggestions` answer: the suggested queries (without repeats) and
     * the songs it lists, poisoned uploads left out.
     */
    fun parseSuggestions(json: JsonElement, input: String): Suggestions {
        // The query of a suggestion's search endpoint is preferred; otherwise its shown text is
        // used.
        val queries = findAll(json, "searchSuggestionRenderer")
            .mapNotNull { str(at(it, "navigationEndpoint", "searchEndpoint", "query")) ?: runsText(at(it, "suggestion")) }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()
        // Song rows are gathered anywhere in the answer; rowTrack drops the non-song rows.
        val tracks = findAll(json, "musicResponsiveListItemRenderer")
            .mapNotNull { rowTrack(it) }
            .filterNot { YouTube.isPoisonedVideoId(it.id) }
            .distinctBy { it.id }
            .toList()
        return Suggestions(input = input, queries = queries, tracks = tracks)
    }

    /** A song row of a list (null for artist, album or playlist rows). */
    private fun rowTrack(row: JsonElement): Track? {
        // Artist, album and playlist rows carry no video id and are skipped here.
        val id = str(at(row, "playlistItemData", "videoId"))
            ?: str(at(row, "navigationEndpoint", "watchEndpoint", "videoId"))
            ?: return null
        val title = flexText(row, 0)?.takeIf { it.isNotBlank() } ?: return null
        val parts = subtitleParts(row)
        // A leading type label is dropped: "Song • Adele • 4:55" leaves ["Adele", "4:55"].
        val meta = if (parts.firstOrNull()?.let { it in ROW_TYPES } == true) parts.drop(1) else parts
        // A duration counts only when the last part looks like a clock. "3:45" becomes 225_000 ms,
        // and "1:02:03" becomes 3_723_000 ms.
        val duration = meta.lastOrNull()?.takeIf { CLOCK.matches(it) }
        return Track(
            id = id,
            title = YouTube.cleanTitle(title),
            artist = meta.firstOrNull()?.takeIf { !CLOCK.matches(it) } ?: "",
            durationMs = duration?.let(::clock) ?: 0L,
            artworkUrl = thumbnail(at(row, "thumbnail")) ?: "https://i.ytimg.com/vi/$id/hqdefault.jpg",
        )
    }

    // ---- watch next, lyrics ------------------------------------------------------------------

    /**
     * The `next` endpoint for [videoId]: the radio queue YouTube Music plays after it (the seed
     * itself included, poisoned uploads left out, each song once) and the browse id of the song's
     * lyrics tab, null when it has none.
     */
    suspend fun watchNext(videoId: String): Pair<List<Track>, String?> {
        val root = innerTube(
            "next",
            buildJsonObject {
                put("videoId", videoId)
                put("playlistId", "RDAMVM$videoId")
                put("isAudioOnly", true)
                put("enablePersistentPlaylistPanel", true)
                put("tunerSettingValue", "AUTOMIX_SETTING_NORMAL")
            },
        )
        // Only the first queue panel is read.
        val panel = findAll(root, "playlistPanelRenderer").firstOrNull()
        val tracks = arr(at(panel, "contents"))
            .mapNotNull { item ->
                (at(item, "playlistPanelVideoRenderer")
                    ?: at(item, "playlistPanelVideoWrapperRenderer", "primaryRenderer", "playlistPanelVideoRenderer"))
                    ?.let(::panelTrack)
            }
            .filterNot { YouTube.isPoisonedVideoId(it.id) }
            .distinctBy { it.id }
        // A tab counts as lyrics by its page type or by a browse id starting "MPLYt".
        val lyricsId = findAll(root, "tabRenderer").firstNotNullOfOrNull { tab ->
            val browse = at(tab, "endpoint", "browseEndpoint")
            val pageType = str(at(browse, "browseEndpointContextSupportedConfigs", "browseEndpointContextMusicConfig", "pageType"))
            str(at(browse, "browseId"))?.takeIf { pageType == "MUSIC_PAGE_TYPE_TRACK_LYRICS" || it.startsWith("MPLYt") }
        }
        return tracks to lyricsId
    }

    /** One queue entry of the `next` answer as a track. */
    private fun panelTrack(item: JsonElement): Track? {
        val id = str(at(item, "videoId")) ?: str(at(item, "navigationEndpoint", "watchEndpoint", "videoId")) ?: return null
        val title = runsText(at(item, "title"))?.takeIf { it.isNotBlank() } ?: return null
        // "Artist • Album • 2019" for songs; videos show views and likes instead of album and year.
        val byline = runsText(at(item, "longBylineText")).orEmpty().split(" • ").map { it.trim() }
        // An album is set only for exactly three parts ending in a year: "Adele • 25 • 2015" gives
        // "25". A video byline gives null.
        val album = byline.getOrNull(1)?.takeIf { byline.size == 3 && YEAR.matches(byline[2]) }
        return Track(
            id = id,
            title = YouTube.cleanTitle(title),
            artist = runsText(at(item, "shortBylineText"))?.takeIf { it.isNotBlank() } ?: byline.firstOrNull().orEmpty(),
            album = album,
            durationMs = runsText(at(item, "lengthText"))?.let(::clock) ?: 0L,
            artworkUrl = thumbnail(at(item, "thumbnail")) ?: "https://i.ytimg.com/vi/$id/hqdefault.jpg",
        )
    }

    /**
     * YouTube Music's lyrics of [videoId] and their source line (null when the page names none);
     * null when the song has no lyrics.
     */
    suspend fun musicLyrics(videoId: String): Pair<String, String?>? {
        // This takes two calls, `next` then `browse`; null when the song has no lyrics tab.
        val browseId = watchNext(videoId).second ?: return null
        val root = innerTube("browse", buildJsonObject { put("browseId", browseId) })
        // Only the first description shelf is read.
        val shelf = findAll(root, "musicDescriptionShelfRenderer").firstOrNull() ?: return null
        val text = runsText(at(shelf, "description"))?.takeIf { it.isNotBlank() } ?: return null
        return text to runsText(at(shelf, "footer"))?.takeIf { it.isNotBlank() }
    }

    // ---- releases ----------------------------------------------------------------------------

    /**
     * Albums, singles and EPs an album search for [artist] finds, each with its kind and year as
     * the result row shows them (kind blank and year null when the row has none). Failures
     * propagate.
     */
    suspend fun releases(artist: String): List<Release> {
        val root = innerTube(
            "search",
            buildJsonObject {
                put("query", artist)
                put("params", ALBUMS_PARAMS)
            },
        )
        return findAll(root, "musicResponsiveListItemRenderer").mapNotNull(::release).toList()
    }

    /** One album-search row as a release; null without a title or a playlist/browse id. */
    private fun release(row: JsonElement): Release? {
        val name = flexText(row, 0)?.takeIf { it.isNotBlank() } ?: return null
        val parts = subtitleParts(row)
        val playlistId = str(
            at(
                row, "overlay", "musicItemThumbnailOverlayRenderer", "content", "musicPlayButtonRenderer",
                "playNavigationEndpoint", "watchPlaylistEndpoint", "playlistId",
            ),
        )
        val browseId = str(at(row, "navigationEndpoint", "browseEndpoint", "browseId"))
        // The playlist id wins over the browse id; a row with neither is no release.
        val url = playlistId?.let { "$ORIGIN/playlist?list=$it" } ?: browseId?.let { "$ORIGIN/browse/$it" } ?: return null
        // The owner is every part that is neither a kind nor a year: "Album • Adele • 2015" gives
        // "Adele".
        val owner = parts.filter { it !in RELEASE_KINDS && !YEAR.matches(it) }.joinToString(" • ").ifBlank { null }
        return Release(
            ref = PlaylistRef(name = name, url = url, owner = owner, imageUrl = thumbnail(at(row, "thumbnail")), isAlbum = true),
            kind = parts.firstOrNull { it in RELEASE_KINDS } ?: "",
            year = parts.lastOrNull { YEAR.matches(it) }?.toInt(),
        )
    }

    /** Releases of [artists] from [sinceYear] on, each once, newest first (see [fetchNewReleases]). */
    suspend fun newReleases(artists: List<String>, sinceYear: Int): List<Release> = fetchNewReleases(artists, sinceYear)

    // ---- row helpers -------------------------------------------------------------------------

    /** The text of a list row's flex column [index]. */
    private fun flexText(row: JsonElement, index: Int): String? =
        runsText(at(arr(at(row, "flexColumns")).getOrNull(index), "musicResponsiveListItemFlexColumnRenderer", "text"))

    /** The second flex column split on " • " into its non-empty parts. */
    private fun subtitleParts(row: JsonElement): List<String> =
        flexText(row, 1).orEmpty().split(" • ").map { it.trim() }.filter { it.isNotEmpty() }

    /** The last (largest) thumbnail url under [element], asked for at 544px. */
    private fun thumbnail(element: JsonElement?): String? =
        str(at(arr(findAll(element, "thumbnails").firstOrNull()).lastOrNull(), "url"))?.replace(ART_SIZE, "=w544-h544")

    /** A colon-separated length such as "3:45" or "1:02:03", in milliseconds. */
    private fun clock(text: String): Long =
        text.split(":").mapNotNull { it.trim().toLongOrNull() }.fold(0L) { total, part -> total * 60 + part } * 1000
}
