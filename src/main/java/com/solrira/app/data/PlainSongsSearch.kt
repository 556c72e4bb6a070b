/*
 * Searches songs with the target text unchanged; any thrown failure yields an empty list.
 */
package com.solrira.app.data

suspend fun plainSongsSearch(target: String): List<Track> = runCatching { YouTube.searchSongs(target) }.getOrDefault(emptyList())
