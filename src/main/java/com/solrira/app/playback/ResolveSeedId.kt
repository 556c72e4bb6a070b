package com.solrira.app.playback

import androidx.media3.common.MediaMetadata
import com.solrira.app.data.YouTube

/** Resolve a YouTube videoId for radio seeding; an "sp:" prefix is stripped from the id. */
internal suspend fun resolveSeedId(currentId: String, meta: MediaMetadata): String {
    // Only a leading "sp:" is removed; an id without it passes through unchanged.
    val raw = currentId.removePrefix("sp:")
    val title = meta.title?.toString().orEmpty()
    val artist = meta.artist?.toString().orEmpty()
    // A missing duration is passed as 0 instead of null; missing title or artist become empty
    // strings.
    val dur = meta.durationMs ?: 0L
    return YouTube.matchTrack(raw, title, artist, dur).id
}
