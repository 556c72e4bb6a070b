package com.solrira.app.data

/** Content for the Artists tab; empty on failure. */
suspend fun fetchArtists(query: String): List<Artist> =
    runCatching { MusicSearch.artists(query) }.getOrDefault(emptyList())
