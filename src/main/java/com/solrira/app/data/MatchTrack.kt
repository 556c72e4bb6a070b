package com.solrira.app.data

/** Finds the YouTube match for a Spotify track, keeping the given title, artist and a positive duration. */
suspend fun matchTrack(spotifyId: String, title: String, artist: String, durationMs: Long): Track {
    val t = YouTube.searchMatch(spotifyId, title, artist, durationMs)
    // A zero or negative durationMs falls back to the matched track's own duration.
    return t.copy(
        title = title,
        artist = artist,
        durationMs = if (durationMs > 0) durationMs else t.durationMs,
    )
}
