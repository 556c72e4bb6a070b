package com.solrira.app.data

import android.content.SharedPreferences
import com.solrira.app.SolriRaApp
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The songs of a region's chart playlist, each resolved to a playable song
 * where a search finds one.
 *
 * The playlist's rows are read through InnerTube. When that fails or yields
 * nothing, the given fallback tracks are used instead.
 */
object Charts {

    private var store: SharedPreferences? = null

    /**
     * Until this is called, nothing is read or saved. Every row then counts as unresolved and is
     * searched on every call.
     */
    fun init(prefs: SharedPreferences) { store = prefs }

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The id must follow a ? or &, so "list=" appearing inside another parameter's value is not
     * picked up.
     */
    private val PLAYLIST_ID = Regex("""[?&]list=([A-Za-z0-9_-]+)""")

    suspend fun songs(url: String, fallback: List<Track>,
                      limit: Int = 100, wait: Boolean = true): List<Track> {
        // Any failure while reading the playlist falls back, and so does an empty result or a URL
        // with no list id.
        val videos = runCatching { entries(url) }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: fallback
        // Two rows can resolve to the same song, so duplicates are dropped after the upgrade.
        // Because of this the result can be shorter than limit.
        return upgrade(videos.take(limit), wait = wait).distinctBy { it.id }
    }

    /**
     * Resolve playlist rows to playable songs. With [wait], every lookup
     * finishes before returning. Without it, saved answers are used at once
     * and the tracks never looked up are searched in the background; each
     * finished search is saved for next time.
     */
    private suspend fun upgrade(videos: List<Track>, wait: Boolean): List<Track> =
        if (wait) coroutineScope {
            // At most six lookups run at the same time.
            val permits = Semaphore(6)
            videos.map { video ->
                async {
                    permits.withPermit { songFor(video) }
                }
            }.awaitAll()
        } else {
            // Any saved value counts as resolved, even an empty one, so a title whose search found
            // nothing is not searched again.
            val unresolved = videos.filter { store?.contains(it.id) != true }
            if (unresolved.isNotEmpty()) {
                // This runs on the application scope, so it outlives the caller. The results only
                // show on a later call, once they have been saved.
                SolriRaApp.appScope.launch(Dispatchers.IO) {
                    upgrade(unresolved, wait = true)
                }
            }
            videos.map { remembered(it) ?: it }
        }

    /** A search's saved answer for [video]; [video] itself when an earlier
     *  search found nothing, null when it was never looked up. */
    private fun remembered(video: Track): Track? {
        val saved = store?.getString(video.id, null) ?: return null
        // An empty string is a recorded miss. A value that fails to decode also falls back to the
        // row itself rather than to null, so the row is not searched again.
        if (saved.isEmpty()) return video
        return runCatching { json.decodeFromString(Track.serializer(), saved) }.getOrNull() ?: video
    }

    /** The rows of the chart playlist named in [url]. Empty when the URL
     *  carries no playlist id. */
    private suspend fun entries(url: String): List<Track> {
        val listId = PLAYLIST_ID.find(url)
            ?.groupValues?.get(1) ?: return emptyList()
        val result = MusicSearch.innerTube(
            "browse",
            buildJsonObject { put("browseId", "VL$listId") },
        )
        return MusicSearch.findAll(result, "musicResponsiveListItemRenderer")
            .mapNotNull { item ->
                val videoId = MusicSearch.str(
                    MusicSearch.obj(MusicSearch.obj(item, "playlistItemData"), "videoId"),
                ) ?: return@mapNotNull null
                val columns = MusicSearch.arr(MusicSearch.obj(item, "flexColumns")).map {
                    MusicSearch.runsText(
                        MusicSearch.obj(MusicSearch.obj(it, "musicResponsiveListItemFlexColumnRenderer"), "text"),
                    )
                }
                val duration = MusicSearch.runsText(
                    MusicSearch.obj(
                        MusicSearch.obj(
                            MusicSearch.arr(MusicSearch.obj(item, "fixedColumns")).firstOrNull(),
                            "musicResponsiveListItemFixedColumnRenderer",
                        ),
                        "text",
                    ),
                )
                // Thumbnail URLs carry the row's own small size; ask for a
                // 544px square instead.
                val cover = MusicSearch.str(
                    MusicSearch.obj(
                        MusicSearch.arr(
                            MusicSearch.obj(
                                MusicSearch.obj(
                                    MusicSearch.obj(
                                        MusicSearch.obj(item, "thumbnail"),
                                        "musicThumbnailRenderer",
                                    ),
                                    "thumbnail",
                                ),
                                "thumbnails",
                            ),
                        ).lastOrNull(),
                        "url",
                    ),
                )?.replace(Regex("""=w\d+-h\d+"""), "=w544-h544")
                    ?: MusicSearch.str(
                        MusicSearch.obj(
                            MusicSearch.arr(
                                MusicSearch.obj(MusicSearch.obj(item, "thumbnail"), "thumbnails"),
                            ).lastOrNull(),
                            "url",
                        ),
                    )?.replace(Regex("""=w\d+-h\d+"""), "=w544-h544")
                    // Rows without a cover fall back to the video's own thumbnail.
                    ?: "https://i.ytimg.com/vi/$videoId/hq720.jpg"
                Track(
                    id = videoId,
                    title = YouTube.cleanTitle(columns.getOrNull(0) ?: ""),
                    artist = columns.getOrNull(1) ?: "",
                    artworkUrl = cover,
                    durationMs = duration?.let(Charts::clock) ?: 0L,
                )
            }
            .filter { it.title.isNotBlank() }
            .toList()
    }

    /**
     * The song matching [video], or [video] itself.
     *
     * Searches by title and artist first, then by title alone.
     */
    private suspend fun songFor(video: Track): Track {
        // A recorded answer AND a recorded failure both stand.
        remembered(video)?.let { return it }
        // A failed search is not saved, so it is tried again on the next call. A search that
        // returns no match is saved as an empty string.
        val found = withContext(Dispatchers.IO) { runCatching {
            YouTube.searchSongsBlocking("${video.title} ${video.artist}").match(video)
                ?: YouTube.searchSongsBlocking(video.title).match(video)
        } }
        if (found.isSuccess)
            store?.edit()?.putString(
                video.id,
                found.getOrNull()?.let { json.encodeToString(Track.serializer(), it) } ?: "",
            )?.apply()
        return found.getOrNull() ?: video
    }

    private fun List<Track>.match(video: Track): Track? {
        val wanted = normalize(video.title)
        // A title made only of punctuation normalizes to empty. Without this check it would match
        // every result that starts with the empty string.
        if (wanted.isEmpty()) return null
        // Only the top five results are checked, so a match ranked lower is ignored.
        return take(5).firstOrNull {
            val got = normalize(it.title)
            // Equal titles match, and so does one title starting with the
            // other once the result's title has at least four characters.
            (got == wanted || (got.length >= 4 && (got.startsWith(wanted) || wanted.startsWith(got)))) &&
                // Lengths more than 75 seconds apart mean a different version,
                // such as a remix or a slowed edit.
                (video.durationMs <= 0 || it.durationMs <= 0 ||
                    abs(video.durationMs - it.durationMs) <= 75_000)
        }
    }

    /**
     * The title lowercased, cut at the first " - ", " (" or " [", and reduced
     * to its letters and digits.
     */
    private fun normalize(title: String): String =
        title.lowercase().substringBefore(" - ").substringBefore(" (").substringBefore(" [")
            .filter(Char::isLetterOrDigit)

    /**
     * A colon-separated length such as "3:45" or "1:02:03", in milliseconds.
     */
    private fun clock(text: String): Long =
        text.split(":").mapNotNull { it.trim().toLongOrNull() }
            .fold(0L) { total, part -> total * 60 + part } * 1000
}
