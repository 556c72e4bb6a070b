package com.solrira.app.data

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Reads the signed-in YouTube Music library's playlists and the tracks of a
 * playlist via the `browse` endpoint.
 */
class LibraryReader(
    private val post: suspend (endpoint: String, body: JsonObject, query: String) -> JsonElement,
) {
    /**
     * The user's library playlists, best-effort across a few library browse
     * feeds. Ids are returned as `VL…` browse ids; see [browseId] for which
     * entries are skipped.
     */
    suspend fun libraryPlaylists(): List<LibraryPlaylist> {
        // Keyed by playlist id and filled with putIfAbsent, so a playlist seen in several feeds
        // keeps the title and art from the first one, in first-seen order.
        val out = LinkedHashMap<String, LibraryPlaylist>()
        // Library feeds, tried in order; a feed that fails is skipped.
        for (browseId in listOf("FEmusic_liked_playlists", "FEmusic_library_playlists", "FEmusic_library_landing")) {
            // A failure anywhere in a feed, including on a later page, drops the rest of that
            // feed. Entries already collected from it are kept.
            runCatching {
                val root = browse(body { put("browseId", browseId) })
                forEachPage(root) { page ->
                    // Grid tiles…
                    for (tile in findAll(page, "musicTwoRowItemRenderer")) {
                        val browse = str(at(tile, "navigationEndpoint", "browseEndpoint", "browseId"))
                            ?: findAll(tile, "browseId").firstOrNull()?.let { str(it) }
                        val title = runsText(at(tile, "title")) ?: findAll(tile, "title").firstOrNull()?.let { runsText(it) }
                        if (title == null) continue
                        // Entries without a title are skipped before the id is checked, and so are
                        // entries without any browse id.
                        val id = browseId(browse ?: continue) ?: continue
                        val art = thumbnail(at(tile, "thumbnailRenderer")) ?: thumbnail(at(tile, "thumbnail"))
                        out.putIfAbsent(id, LibraryPlaylist(id, title, art))
                    }
                    // …and list rows.
                    for (row in findAll(page, "musicResponsiveListItemRenderer")) {
                        val browse = str(at(row, "navigationEndpoint", "browseEndpoint", "browseId"))
                            ?: findAll(row, "browseId").firstOrNull()?.let { str(it) }
                        val title = runsText(arr(at(row, "flexColumns")).firstOrNull()
                            ?.let { at(it, "musicResponsiveListItemFlexColumnRenderer", "text") })
                            ?: runsText(at(row, "title"))
                        if (title == null) continue
                        val id = browseId(browse ?: continue) ?: continue
                        val art = thumbnail(at(row, "thumbnail")) ?: thumbnail(at(row, "thumbnailRenderer"))
                        out.putIfAbsent(id, LibraryPlaylist(id, title, art))
                    }
                }
            }
        }
        return out.values.toList()
    }

    /** Page a playlist's tracks. Accepts a raw `VL…` id, a bare `PL…`/`RD…`/`OL…`, or `LM`. */
    suspend fun playlistTracks(rawBrowseId: String): List<Track> {
        val browseId = when {
            rawBrowseId.startsWith("VL") -> rawBrowseId
            // Bare `PL`, `RD` and `OL` ids get the `VL` prefix the browse endpoint expects. Any
            // other prefix is passed through unchanged.
            rawBrowseId.startsWith("PL") || rawBrowseId.startsWith("RD") || rawBrowseId.startsWith("OL") -> "VL$rawBrowseId"
            rawBrowseId == "LM" -> "VLLM"
            else -> rawBrowseId
        }
        val seen = LinkedHashMap<String, Track>()
        val root = browse(body { put("browseId", browseId) })
        // The first playlist shelf is preferred, then any music shelf. Failing both, the whole
        // response is scanned, so rows from unrelated sections may be picked up.
        val shelf = findAll(root, "musicPlaylistShelfRenderer").firstOrNull()
            ?: findAll(root, "musicShelfRenderer").firstOrNull()
            ?: root
        forEachPage(shelf) { page ->
            for (row in findAll(page, "musicResponsiveListItemRenderer")) {
                // A video listed more than once keeps only its first row.
                parseTrack(row)?.let { seen.putIfAbsent(it.id, it) }
            }
        }
        return seen.values.toList()
    }

    private suspend fun browse(clientBody: JsonObject, extraQuery: String = ""): JsonElement =
        post("browse", clientBody, extraQuery)

    /**
     * Hands every page to [handle], following continuation tokens to fetch the
     * next one. Capped so a malformed token chain can't loop forever.
     */
    private suspend fun forEachPage(first: JsonElement, handle: (JsonElement) -> Unit) {
        var node: JsonElement? = first
        var pages = 0
        // The loop stops after MAX_PAGES pages even if a token is still present, so a long feed
        // can come back cut short with no error.
        while (node != null && pages < MAX_PAGES) {
            handle(node)
            pages++
            when (val next = continuationOf(node)) {
                null -> return
                is Continuation.Command -> {
                    // A short pause before each follow-up request keeps paging from sending
                    // requests back to back.
                    delay(200)
                    node = browse(body { put("continuation", next.token) })
                }
                is Continuation.Legacy -> {
                    delay(200)
                    // The token goes in the query string twice, under both `ctoken` and
                    // `continuation`, and the body carries only the client context.
                    node = browse(body { }, "&ctoken=${next.token}&continuation=${next.token}&type=next")
                }
            }
        }
    }

    private fun continuationOf(node: JsonElement): Continuation? {
        // The command form is checked first, so when a page holds both kinds of token, the legacy
        // one is ignored.
        findAll(node, "continuationCommand").firstNotNullOfOrNull { str(at(it, "token")) }
            ?.let { return Continuation.Command(it) }
        findAll(node, "nextContinuationData").firstNotNullOfOrNull { str(at(it, "continuation")) }
            ?.let { return Continuation.Legacy(it) }
        return null
    }

    private sealed interface Continuation {
        data class Command(val token: String) : Continuation
        data class Legacy(val token: String) : Continuation
    }

    /**
     * The `VL…` playlist id for a tile's browse id. Channel (`UC…`) and feed
     * (`FE…`) ids, as well as the liked-music id, yield null so the entry is skipped.
     */
    private fun browseId(raw: String): String? {
        val id = when {
            raw.startsWith("VL") -> raw
            raw.startsWith("UC") || raw.startsWith("FE") -> null
            else -> "VL$raw"
        }
        // Only the liked-music id `VLLM` is dropped; a playlist whose own id ends in `LM` stays.
        return id?.takeIf { it != "VLLM" }
    }

    private fun parseTrack(item: JsonElement): Track? {
        val id = str(at(item, "playlistItemData", "videoId"))
            ?: str(at(item, "navigationEndpoint", "watchEndpoint", "videoId"))
            ?: str(at(item, "overlay", "musicItemThumbnailOverlayRenderer", "content", "musicPlayButtonRenderer", "playNavigationEndpoint", "watchEndpoint", "videoId"))
            ?: findAll(item, "videoId").firstOrNull()?.let { str(it) }
            ?: return null
        // Flex columns hold title, artist and album; the duration sits in a
        // separate fixed column.
        val cols = arr(at(item, "flexColumns")).map { c ->
            runsText(at(c, "musicResponsiveListItemFlexColumnRenderer", "text")) ?: ""
        }
        val durText = arr(at(item, "fixedColumns")).firstOrNull()
            ?.let { at(it, "musicResponsiveListItemFixedColumnRenderer", "text") }
            ?.let { runsText(it) ?: str(at(it, "simpleText")) }
            ?: findAll(item, "duration").firstOrNull()?.let { runsText(it) }
        // A blank flex column falls back to the row's `title` or `subtitle` text. Album has no
        // fallback and is null when blank.
        val title = cols.getOrNull(0).orEmpty().ifBlank { runsText(at(item, "title")).orEmpty() }
        val artist = cols.getOrNull(1).orEmpty().ifBlank { runsText(at(item, "subtitle")).orEmpty() }
        val album = cols.getOrNull(2)?.takeIf { it.isNotBlank() }
        return Track(
            id = id,
            title = title,
            artist = artist,
            album = album,
            durationMs = durText?.let { parseDuration(it) } ?: 0L,
            artworkUrl = thumbnail(at(item, "thumbnail")) ?: "https://i.ytimg.com/vi/$id/hqdefault.jpg",
        )
    }

    // ---- shared helpers -----------------------------------------------------

    private fun thumbnail(element: JsonElement?): String? =
        str(arr(findAll(element, "thumbnails").firstOrNull()).lastOrNull()?.let { at(it, "url") })
            ?.replace(Regex("=w\\d+-h\\d+"), "=w544-h544")

    private fun parseDuration(text: String): Long {
        val parts = text.split(":").mapNotNull { it.trim().toLongOrNull() }
        // Left-fold minutes/hours → seconds, then to millis.
        val seconds = parts.fold(0L) { acc, p -> acc * 60 + p }
        return seconds * 1000
    }

    companion object {
        fun body(extra: JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject {
            putJsonObject("context") {
                putJsonObject("client") {
                    put("clientName", "WEB_REMIX")
                    put("clientVersion", "1.20260930.01.00")
                    // An empty locale language or country falls back to "en" or "US", so the
                    // client context never sends blank values.
                    put("hl", YouTube.locale.language.ifBlank { "en" })
                    put("gl", YouTube.locale.country.ifBlank { "US" })
                }
            }
            extra()
        }

        private const val MAX_PAGES = 200
    }
}
