/*
 * Builds the playlist results by merging playlists generated from top song search hits with
 * official playlist search results; each failed search counts as an empty list.
 */
package com.solrira.app.data

suspend fun fetchPlaylists(query: String): List<PlaylistRef> {
    // SECTION 1 — Official
    val direct = runCatching { MusicSearch.collections(query, "music_playlists") }.getOrDefault(emptyList())
    val official = direct.filter { MusicSearch.isOfficialPlaylist(it) }

    // SECTION 2 — Curated from top song results
    val topTracks = runCatching { YouTube.searchSongs(query) }.getOrDefault(emptyList())
    val curated = MusicSearch.generateCuratedPlaylists(query, topTracks, emptyList())

    // Curated entries come first, so when names match (ignoring case and outer spaces) the curated
    // playlist is kept and the official one dropped.
    return (curated + official).distinctBy { it.name.lowercase().trim() }
}
