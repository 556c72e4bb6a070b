package com.solrira.app.data

import kotlinx.serialization.Serializable

/**
 * What the listener doesn't want to hear: songs and (main) artists hidden by hand, and how often
 * each song was skipped. A song skipped [TasteStore.SKIPS_TO_HIDE] times is treated as hidden.
 */
@Serializable
data class Taste(
    val hiddenSongs: List<Track> = emptyList(),
    val hiddenArtists: List<String> = emptyList(),
    val skips: Map<String, Int> = emptyMap(),
) {
    /** Ids of the songs skipped often enough to be kept out of recommendations. */
    val skippedIds: Set<String>
        get() = skips.filterValues { it >= TasteStore.SKIPS_TO_HIDE }.keys

    /** True when the main artist of [artist] (see [TasteStore.mainArtist]) is hidden, ignoring case. */
    fun isHiddenArtist(artist: String): Boolean {
        val main = TasteStore.mainArtist(artist)
        return main.isNotBlank() && hiddenArtists.any { it.equals(main, ignoreCase = true) }
    }

    /** True unless [track] is hidden, by a hidden artist, or skipped too often. */
    fun allows(track: Track): Boolean =
        hiddenSongs.none { it.id == track.id } && !isHiddenArtist(track.artist) && track.id !in skippedIds

    /** The [tracks] this taste [allows], in their order. */
    fun filter(tracks: List<Track>): List<Track> = tracks.filter(::allows)
}
