package com.solrira.app.data

/**
 * Grouped search results: songs, artists, playlists and albums.
 * [PlaylistRef] serves both playlists and albums.
 */
data class SearchResults(
    val songs: List<Track>,
    val artists: List<Artist>,
    val playlists: List<PlaylistRef>,
    val albums: List<PlaylistRef>,
    /** Whether playlist/album results are wanted for this search. */
    val wantsPlaylists: Boolean,
)
