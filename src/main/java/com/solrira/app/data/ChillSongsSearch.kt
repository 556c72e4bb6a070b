package com.solrira.app.data

import kotlinx.coroutines.CoroutineScope

/**
 * Appends "chill songs" to the target; any failure yields an empty list.
 */
suspend fun CoroutineScope.chillSongsSearch(target: String): List<Track> =
    try {
        // For "Adele", the query sent is "Adele chill songs".
        YouTube.searchSongs("$target chill songs")
    } catch (_: Throwable) {
        emptyList()
    }
