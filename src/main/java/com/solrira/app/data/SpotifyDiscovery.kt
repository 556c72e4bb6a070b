package com.solrira.app.data

/**
 * What a scan of the signed-in Spotify library found, before any track is fetched: how many
 * liked songs there are and which playlists the library lists (folders flattened).
 */
data class SpotifyDiscovery(
    val likedCount: Int,
    val playlists: List<SpPlaylistSummary>,
) {
    /** True when the library has at least one liked song. */
    val hasLikedSongs: Boolean get() = likedCount > 0
}
