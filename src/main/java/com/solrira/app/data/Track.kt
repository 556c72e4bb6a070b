package com.solrira.app.data

import androidx.media3.common.MediaItem

/**
 * Points the item at a solrira:// uri carrying its id, title, artist and
 * duration, and keys the cache by the media id.
 */
fun MediaItem.withPlaybackUri(): MediaItem {
    val videoId = mediaId
    // Ids prefixed "sp:" get their own authority (with the prefix removed);
    // everything else goes under "yt".
    val streamUri = if (videoId.startsWith("sp:")) {
        android.net.Uri.Builder()
            .scheme("solrira").authority("sp")
            .appendPath(videoId.removePrefix("sp:"))
            .appendQueryParameter("title", mediaMetadata.title?.toString().orEmpty())
            .appendQueryParameter("artist", mediaMetadata.artist?.toString().orEmpty())
            .appendQueryParameter("duration", (mediaMetadata.durationMs ?: 0L).toString())
            .build()
    } else {
        // A missing title or artist becomes an empty parameter, and an unknown duration becomes
        // "0".
        android.net.Uri.Builder()
            .scheme("solrira").authority("yt")
            .appendPath(videoId)
            .appendQueryParameter("title", mediaMetadata.title?.toString().orEmpty())
            .appendQueryParameter("artist", mediaMetadata.artist?.toString().orEmpty())
            .appendQueryParameter("duration", (mediaMetadata.durationMs ?: 0L).toString())
            .build()
    }
    // The cache key is the full media id, prefix included, so both authorities share one key space
    // without collisions.
    return buildUpon()
        .setUri(streamUri)
        .setCustomCacheKey(videoId)
        .build()
}

fun MediaItem.toTrack(): Track = Track(
    id = mediaId,
    title = mediaMetadata.title?.toString().orEmpty(),
    artist = mediaMetadata.artist?.toString().orEmpty(),
    album = mediaMetadata.albumTitle?.toString(),
    durationMs = mediaMetadata.durationMs ?: 0L,
    artworkUri = mediaMetadata.artworkUri?.toString(),
)

/**
 * For example 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05"; partial seconds are
 * dropped.
 */
fun formatDuration(ms: Long): String {
    if (ms < 0) return "--:--"
    val totalSeconds = ms / 1000
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
