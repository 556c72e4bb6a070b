package com.solrira.app.playback

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.offline.Download
import com.solrira.app.SolriRaApp
import com.solrira.app.data.Track
import java.util.concurrent.ConcurrentHashMap

/**
 * Logical browse tree for media controllers:
 *
 *   root
 *   ├── Your Mix          (mix)      → current mix tracks
 *   ├── Liked songs       (liked)    → liked tracks
 *   ├── Playlists         (playlists)
 *   │   └── <name>        (playlist:<id>) → tracks
 *   ├── Downloads         (downloads) → offline tracks
 *   └── Recently played   (recent)   → history tracks
 *
 * Playables carry "item|<list>|<index>" ids. [expand] turns such an id into the whole
 * list plus the chosen index. The mix folder shows the artwork of its first track,
 * playlist folders show the playlist's image.
 */
object LibraryTree {
    const val ROOT = "root"
    private const val MIX = "mix"
    private const val LIKED = "liked"
    private const val PLAYLISTS = "playlists"
    private const val PLAYLIST_PREFIX = "playlist:"
    private const val DOWNLOADS = "downloads"
    private const val RECENT = "recent"
    private const val SEARCH_PREFIX = "search:"
    private const val ITEM_PREFIX = "item|"

    /** Latest search results, keyed by query, so "play from search" can expand them. */
    private val searchResults = ConcurrentHashMap<String, List<Track>>()

    fun root(): MediaItem = folder(ROOT, "SolriRa", MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)

    /**
     * Any id other than root or playlists is treated as a track list. Unknown ids, including
     * playable item ids, return null.
     */
    fun children(parentId: String): List<MediaItem>? = when (parentId) {
        ROOT -> listOf(
            folder(MIX, "Your Mix", MediaMetadata.MEDIA_TYPE_PLAYLIST, SolriRaApp.mix.current?.tracks?.firstOrNull()?.artworkUrl),
            folder(LIKED, "Liked songs", MediaMetadata.MEDIA_TYPE_PLAYLIST),
            folder(PLAYLISTS, "Playlists", MediaMetadata.MEDIA_TYPE_FOLDER_PLAYLISTS),
            folder(DOWNLOADS, "Downloads", MediaMetadata.MEDIA_TYPE_PLAYLIST),
            folder(RECENT, "Recently played", MediaMetadata.MEDIA_TYPE_PLAYLIST),
        )
        // Each playlist folder id is the prefix plus the playlist id, which tracks() strips again
        // to find it.
        PLAYLISTS -> SolriRaApp.playlists.playlists.value.map {
            folder(PLAYLIST_PREFIX + it.id, it.name, MediaMetadata.MEDIA_TYPE_PLAYLIST, it.imageUrl)
        }
        else -> tracks(parentId)?.mapIndexed { i, t -> playable(parentId, i, t) }
    }

    fun item(mediaId: String): MediaItem? {
        if (mediaId == ROOT) return root()
        if (mediaId.startsWith(ITEM_PREFIX)) {
            val (listId, idx) = parseItem(mediaId) ?: return null
            // An index past the end of the current list gives null rather than a clamped item,
            // unlike expand.
            return tracks(listId)?.getOrNull(idx)?.let { playable(listId, idx, it) }
        }
        // Folder ids are resolved by rebuilding the root and playlist listings, so a deleted
        // playlist's folder id resolves to null.
        return children(ROOT)?.firstOrNull { it.mediaId == mediaId }
            ?: children(PLAYLISTS)?.firstOrNull { it.mediaId == mediaId }
    }

    /** The playable track list behind an item id plus the starting index; null = unknown id. */
    fun expand(mediaId: String): Pair<List<Track>, Int>? {
        val (listId, idx) = parseItem(mediaId) ?: return null
        val list = tracks(listId) ?: return null
        // An out-of-range index is clamped to the list (index 9 in a 5-track list becomes 4). An
        // empty list still yields index 0, even though there is no element there.
        return list to idx.coerceIn(0, (list.size - 1).coerceAtLeast(0))
    }

    /** Remember a query's results so a play-from-search can expand the whole list. */
    fun storeSearch(query: String, results: List<Track>) { searchResults[query] = results }

    fun searchItems(query: String): List<MediaItem> {
        // An unknown query gives an empty list, not null.
        val results = searchResults[query].orEmpty()
        return results.mapIndexed { i, t -> playable(SEARCH_PREFIX + query, i, t) }
    }

    private fun tracks(listId: String): List<Track>? = when {
        listId == MIX -> SolriRaApp.mix.current?.tracks.orEmpty()
        listId == LIKED -> SolriRaApp.liked.liked.value
        // Only the first 50 history entries are offered.
        listId == RECENT -> SolriRaApp.history.history.value.take(50).map { it.track }
        // Only completed downloads are listed, most recently started first. Downloads whose
        // request data does not decode to a Track are dropped.
        listId == DOWNLOADS -> DownloadTracker.downloads.value.values
            .filter { it.state == Download.STATE_COMPLETED }
            .sortedByDescending { it.startTimeMs }
            .mapNotNull { Track.fromBytes(it.request.data) }
        listId.startsWith(PLAYLIST_PREFIX) -> SolriRaApp.playlists.playlists.value
            .firstOrNull { it.id == listId.removePrefix(PLAYLIST_PREFIX) }?.tracks
        // A search list resolves only while its query's results are still stored. Otherwise the id
        // is unknown and callers get null.
        listId.startsWith(SEARCH_PREFIX) -> searchResults[listId.removePrefix(SEARCH_PREFIX)]
        else -> null
    }

    private fun parseItem(mediaId: String): Pair<String, Int>? {
        if (!mediaId.startsWith(ITEM_PREFIX)) return null
        val body = mediaId.removePrefix(ITEM_PREFIX)
        // Splitting at the last "|" keeps list ids that contain "|" intact, such as search
        // queries. For example, "item|search:a|b|3" gives list "search:a|b" and index 3.
        val listId = body.substringBeforeLast("|")
        val idx = body.substringAfterLast("|").toIntOrNull() ?: return null
        return listId to idx
    }

    private fun folder(id: String, title: String, type: Int, artworkUrl: String? = null) =
        MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(type)
                    .setArtworkUri(artworkUrl?.let { Uri.parse(it) })
                    .build()
            )
            .build()

    /**
     * The media id encodes the list and position, so the same track in two lists, or twice in one,
     * gets distinct ids that expand can resolve.
     */
    private fun playable(listId: String, index: Int, track: Track) = track.toMediaItem().let { item ->
        item.buildUpon()
            .setMediaId(ITEM_PREFIX + listId + "|" + index)
            .setMediaMetadata(item.mediaMetadata.buildUpon().setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC).build())
            .build()
    }
}
