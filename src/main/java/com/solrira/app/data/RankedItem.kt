package com.solrira.app.data

/** Generic ranked entry — track, album, artist or playlist. */
data class RankedItem(
    val name: String,
    val detail: String,     // e.g. artist, album, or "N tracks"
    val minutes: Long,
    val plays: Int,
    val artworkUrl: String?
)
