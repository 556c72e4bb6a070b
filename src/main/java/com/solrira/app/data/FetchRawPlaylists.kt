package com.solrira.app.data

// Unfiltered playlist search results; empty on failure
suspend fun fetchRawPlaylists(query: String): List<PlaylistRef> {
    // Unlike fetchPlaylists, no official filter or curated merge is applied.
    return runCatching { MusicSearch.collections(query, "music_playlists") }.getOrDefault(emptyList())
}
