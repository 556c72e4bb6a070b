package com.solrira.app.data

/** Content for the Albums tab; empty on failure. */
suspend fun fetchAlbums(query: String): List<PlaylistRef> =
    runCatching { MusicSearch.collections(query, "music_albums") }.getOrDefault(emptyList())
