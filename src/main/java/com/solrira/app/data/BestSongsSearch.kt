package com.solrira.app.data

import kotlinx.coroutines.CoroutineScope

/**
 * Appends "best songs" to the target; any failure yields an empty list.
 */
suspend fun CoroutineScope.bestSongsSearch(target: String): List<Track> =
    try {
        // For "Adele", the query sent is "Adele best songs".
        YouTube.searchSongs("$target best songs")
    } catch (_: Throwable) {
        emptyList()
    }
