/*
 * Runs the song search, and any failure turns into an empty list.
 */
package com.solrira.app.data

suspend fun searchSongsOrEmpty(query: String): List<Track> =
    runCatching { YouTube.searchSongs(query) }.getOrElse { emptyList() }
