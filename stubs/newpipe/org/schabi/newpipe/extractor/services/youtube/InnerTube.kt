// Stand-in for the YouTube extractors inside NewPipe Extractor: the InnerTube calls behind
// SearchInfo, PlaylistInfo and StreamInfo. Each call POSTs a JSON body to
// https://music.youtube.com/youtubei/v1/{search,browse,next,player} through the Downloader given to
// NewPipe.init and reads the renderers of the JSON answer.
package org.schabi.newpipe.extractor.services.youtube

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.InfoItemsPage
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.channel.ChannelInfoItem
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.playlist.PlaylistInfo
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.AudioTrackType
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType

internal object InnerTube {
    private const val API = "https://music.youtube.com/youtubei/v1/"
    private const val WATCH = "https://www.youtube.com/watch?v="
    private const val WEB_REMIX_VERSION = "1.20260930.01.00"
    private const val WEB_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0"
    private val json = Json { ignoreUnknownKeys = true }
    private val LIST_ID = Regex("""[?&]list=([A-Za-z0-9_-]+)""")
    private val CLOCK = Regex("""^\d+(:\d{1,2})+$""")
    private val SUBSCRIBERS = Regex("""([\d.,]+)\s*([KMB]?)\s+subscribers""", RegexOption.IGNORE_CASE)
    private val TYPE_WORDS = setOf("Song", "Video", "Album", "Single", "EP", "Playlist", "Artist", "Episode")

    /** Search `params` of YouTube Music's result filters (protobuf: field 2 > 17 > 1..5). */
    private val FILTER_PARAMS = mapOf(
        "music_songs" to "EgWKAQIIAWoMEA4QChADEAQQCRAF",
        "music_videos" to "EgWKAQIQAWoMEA4QChADEAQQCRAF",
        "music_albums" to "EgWKAQIYAWoMEA4QChADEAQQCRAF",
        "music_artists" to "EgWKAQIgAWoMEA4QChADEAQQCRAF",
        "music_playlists" to "EgWKAQIoAWoMEA4QChADEAQQCRAF",
    )

    /** Searches YouTube Music for [query], narrowed by [filter]; every row of every result shelf becomes an item. */
    fun search(query: String, filter: String?): List<InfoItem> {
        val root = post("search", webRemix {
            put("query", query)
            filter?.let { FILTER_PARAMS[it] }?.let { put("params", it) }
        })
        return findAll(root, "musicResponsiveListItemRenderer").mapNotNull(::item).toList()
    }

    /** The playlist of [url]: browse `VL<id>` for a playlist or album, `next` for an `RD...` radio mix. */
    fun playlist(url: String): PlaylistInfo {
        val listId = LIST_ID.find(url)?.groupValues?.get(1) ?: throw ExtractionException("No playlist id in $url")
        if (listId.startsWith("RD")) {
            val (title, items) = watchNext(listId.takeLast(11), listId)
            // A mix ends after its first queue here, while the library's mix playlists can page
            // further.
            return PlaylistInfo(title, items, null)
        }
        val root = post("browse", webRemix { put("browseId", "VL$listId") })
        val name = findAll(root, "musicResponsiveHeaderRenderer").plus(findAll(root, "musicDetailHeaderRenderer"))
            .firstNotNullOfOrNull { runsText(at(it, "title")) } ?: throw ExtractionException("No playlist $listId")
        val shelf = findAll(root, "musicPlaylistShelfRenderer").firstOrNull()
            ?: findAll(root, "musicShelfRenderer").firstOrNull() ?: root
        return PlaylistInfo(name, streams(shelf), nextPage(shelf))
    }

    /** The continuation [page] of a playlist: browse with its token, read the appended rows and the next token. */
    fun playlistPage(page: Page): InfoItemsPage<StreamInfoItem> {
        val root = post("browse", webRemix { put("continuation", page.id.orEmpty()) })
        return InfoItemsPage(streams(root), nextPage(root))
    }

    /** A video's details and audio streams from `player` (Android music client). */
    fun stream(videoId: String): StreamInfo {
        val root = post("player", client("ANDROID_MUSIC", YoutubeParsingHelper.ANDROID_MUSIC_VERSION, {
            put("androidSdkVersion", 34)
        }) {
            put("videoId", videoId)
            put("contentCheckOk", true)
            put("racyCheckOk", true)
        }, YoutubeParsingHelper.getAndroidUserAgent(NewPipe.preferredLocalization))
        val status = str(at(root, "playabilityStatus", "status"))
        if (status != "OK") {
            throw ExtractionException(str(at(root, "playabilityStatus", "reason")) ?: "Video $videoId is not playable ($status)")
        }
        val details = at(root, "videoDetails")
        val audio = arr(at(root, "streamingData", "adaptiveFormats"))
            .filter { str(at(it, "mimeType")).orEmpty().startsWith("audio/") }
            .map { format ->
                val url = str(at(format, "url"))
                val bitrate = (str(at(format, "averageBitrate")) ?: str(at(format, "bitrate")))?.toIntOrNull()
                val track = str(at(format, "audioTrack", "displayName")).orEmpty().lowercase()
                AudioStream(
                    content = url.orEmpty(),
                    isUrl = url != null,
                    deliveryMethod = DeliveryMethod.PROGRESSIVE_HTTP,
                    format = MediaFormat.ofMimeType(str(at(format, "mimeType")).orEmpty()),
                    averageBitrate = bitrate?.div(1000) ?: -1,
                    audioTrackType = AudioTrackType.entries.firstOrNull { track.contains(it.name.lowercase()) },
                )
            }
        return StreamInfo(
            name = str(at(details, "title")).orEmpty(),
            uploaderName = str(at(details, "author")).orEmpty(),
            duration = str(at(details, "lengthSeconds"))?.toLongOrNull() ?: -1,
            thumbnails = images(at(details, "thumbnail", "thumbnails")),
            audioStreams = audio,
        )
    }

    /** The queue `next` answers for [videoId] in [playlistId]: the panel's title and its videos. */
    private fun watchNext(videoId: String, playlistId: String): Pair<String, List<StreamInfoItem>> {
        val root = post("next", webRemix {
            put("videoId", videoId)
            put("playlistId", playlistId)
        })
        val panel = findAll(root, "playlistPanelRenderer").firstOrNull() ?: throw ExtractionException("No queue for $videoId")
        val items = findAll(panel, "playlistPanelVideoRenderer").mapNotNull { video ->
            val id = str(at(video, "videoId")) ?: return@mapNotNull null
            StreamInfoItem(
                url = WATCH + id,
                name = runsText(at(video, "title")).orEmpty(),
                thumbnails = images(at(video, "thumbnail", "thumbnails")),
                uploaderName = groups(arr(at(video, "longBylineText", "runs"))).firstOrNull(),
                duration = runsText(at(video, "lengthText"))?.let(::seconds) ?: -1,
                streamType = streamType(video),
            )
        }.toList()
        return (str(at(panel, "title")) ?: playlistId) to items
    }

    /** A result row as a stream (it has a video id), a channel (browse id `UC...`) or a playlist/album. */
    private fun item(row: JsonElement): InfoItem? {
        val columns = arr(at(row, "flexColumns")).map { at(it, "musicResponsiveListItemFlexColumnRenderer", "text") }
        val name = runsText(columns.getOrNull(0)) ?: return null
        val details = groups(arr(at(columns.getOrNull(1), "runs")))
        val thumbnails = images(at(row, "thumbnail", "musicThumbnailRenderer", "thumbnail", "thumbnails"))
        val videoId = str(at(row, "playlistItemData", "videoId"))
            ?: findAll(columns.getOrNull(0), "watchEndpoint").firstNotNullOfOrNull { str(at(it, "videoId")) }
        if (videoId != null) {
            val clock = runsText(at(arr(at(row, "fixedColumns")).firstOrNull(), "musicResponsiveListItemFixedColumnRenderer", "text"))
                ?: details.lastOrNull { CLOCK.matches(it) }
            val uploader = details.firstOrNull().takeUnless { it == null || CLOCK.matches(it) }
            return StreamInfoItem(WATCH + videoId, name, thumbnails, uploader, clock?.let(::seconds) ?: -1, streamType(row))
        }
        val browseId = str(at(row, "navigationEndpoint", "browseEndpoint", "browseId")) ?: return null
        if (browseId.startsWith("UC")) {
            val subscribers = details.firstNotNullOfOrNull { SUBSCRIBERS.find(it) }?.let { match ->
                val scale = when (match.groupValues[2].uppercase()) { "K" -> 1e3; "M" -> 1e6; "B" -> 1e9; else -> 1.0 }
                (match.groupValues[1].replace(",", "").toDouble() * scale).toLong()
            } ?: -1
            return ChannelInfoItem("https://music.youtube.com/channel/$browseId", name, thumbnails, subscribers)
        }
        val listId = findAll(row, "watchPlaylistEndpoint").firstNotNullOfOrNull { str(at(it, "playlistId")) }
            ?: browseId.removePrefix("VL")
        return PlaylistInfoItem("https://music.youtube.com/playlist?list=$listId", name, thumbnails, details.firstOrNull())
    }

    /** The song rows under [node] as stream items. */
    private fun streams(node: JsonElement): List<StreamInfoItem> =
        findAll(node, "musicResponsiveListItemRenderer").mapNotNull { item(it) as? StreamInfoItem }.toList()

    /** The page after [node]: its continuation command token (or legacy continuation), null when it has none. */
    private fun nextPage(node: JsonElement): Page? =
        (findAll(node, "continuationCommand").firstNotNullOfOrNull { str(at(it, "token")) }
            ?: findAll(node, "nextContinuationData").firstNotNullOfOrNull { str(at(it, "continuation")) })
            ?.let { Page(API + "browse", it) }

    /** Songs are `MUSIC_VIDEO_TYPE_ATV` audio; rows with a live badge are live; the rest are videos. */
    private fun streamType(node: JsonElement): StreamType = when {
        findAll(node, "liveBadgeRenderer").any() -> StreamType.LIVE_STREAM
        findAll(node, "musicVideoType").any { str(it) == "MUSIC_VIDEO_TYPE_ATV" } -> StreamType.AUDIO_STREAM
        else -> StreamType.VIDEO_STREAM
    }

    /** A subtitle's runs joined and split at " • ", a leading type word ("Song", "Album", ...) left out. */
    private fun groups(runs: List<JsonElement>): List<String> {
        val parts = runs.joinToString("") { str(at(it, "text")).orEmpty() }.split(" • ").map { it.trim() }.filter { it.isNotEmpty() }
        return if (parts.size > 1 && parts.first() in TYPE_WORDS) parts.drop(1) else parts
    }

    /** "3:45" or "1:02:03" in seconds. */
    private fun seconds(clock: String): Long =
        clock.split(":").mapNotNull { it.trim().toLongOrNull() }.fold(0L) { total, part -> total * 60 + part }

    /** The `{url, height}` thumbnails of [node]. */
    private fun images(node: JsonElement?): List<Image> = arr(node).mapNotNull { thumb ->
        str(at(thumb, "url"))?.let { Image(it, str(at(thumb, "height"))?.toIntOrNull() ?: 0) }
    }

    /** A WEB_REMIX (YouTube Music web) request body with [extra] keys. */
    private fun webRemix(extra: JsonObjectBuilder.() -> Unit): JsonObject = client("WEB_REMIX", WEB_REMIX_VERSION, {}, extra)

    /** An InnerTube body: `context.client` (name, version, hl, gl, [clientExtra]) and [extra] keys. */
    private fun client(
        name: String,
        version: String,
        clientExtra: JsonObjectBuilder.() -> Unit,
        extra: JsonObjectBuilder.() -> Unit,
    ): JsonObject = buildJsonObject {
        putJsonObject("context") {
            putJsonObject("client") {
                put("clientName", name)
                put("clientVersion", version)
                put("hl", NewPipe.preferredLocalization.languageCode)
                put("gl", NewPipe.preferredContentCountry.countryCode)
                clientExtra()
            }
        }
        extra()
    }

    /** POSTs [body] to the InnerTube [endpoint] through NewPipe's downloader and parses the JSON answer. */
    private fun post(endpoint: String, body: JsonObject, userAgent: String = WEB_USER_AGENT): JsonElement {
        val request = Request(
            "POST",
            "$API$endpoint?prettyPrint=false",
            mapOf(
                "Content-Type" to listOf("application/json"),
                "Origin" to listOf("https://music.youtube.com"),
                "User-Agent" to listOf(userAgent),
            ),
            body.toString().toByteArray(),
        )
        val response = runCatching { NewPipe.downloader.execute(request) }
            .getOrElse { throw ExtractionException("InnerTube $endpoint request failed", it) }
        if (response.responseCode() !in 200..299) {
            throw ExtractionException("InnerTube $endpoint answered HTTP ${response.responseCode()}")
        }
        return runCatching { json.parseToJsonElement(response.responseBody()) }
            .getOrElse { throw ExtractionException("InnerTube $endpoint answer is not JSON", it) }
    }

    /** The value at the path [keys] of objects under [node], null when a step is missing. */
    private fun at(node: JsonElement?, vararg keys: String): JsonElement? =
        keys.fold(node) { current, key -> (current as? JsonObject)?.get(key) }

    /** [node] as an array's elements, empty when it is not an array. */
    private fun arr(node: JsonElement?): List<JsonElement> = node as? JsonArray ?: emptyList()

    /** [node] as a primitive's text (numbers too), null otherwise. */
    private fun str(node: JsonElement?): String? = (node as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

    /** The texts of [node]'s `runs` joined, or its `simpleText`; null when empty. */
    private fun runsText(node: JsonElement?): String? =
        (arr(at(node, "runs")).joinToString("") { str(at(it, "text")).orEmpty() }.ifEmpty { null } ?: str(at(node, "simpleText")))

    /** Every value stored under [key] anywhere below [node], depth first. */
    private fun findAll(node: JsonElement?, key: String): Sequence<JsonElement> = sequence {
        when (node) {
            is JsonObject -> for ((k, v) in node) {
                if (k == key) yield(v)
                yieldAll(findAll(v, key))
            }
            is JsonArray -> for (v in node) yieldAll(findAll(v, key))
            else -> {}
        }
    }
}
