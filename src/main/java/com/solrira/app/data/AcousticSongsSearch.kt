package com.solrira.app.data

import kotlinx.coroutines.CoroutineScope

/**
 * Appends "acoustic songs" to the target; any failure yields an empty list.
 */
suspend fun CoroutineScope.acousticSongsSearch(target: String): List<Track> =
    try {
        // For "Adele", the query sent is "Adele acoustic songs".
        YouTube.searchSongs("$target acoustic songs")
    } catch (_: Throwable) {
        emptyList()
    }
