package com.solrira.app.data

import kotlinx.coroutines.CoroutineScope

/**
 * Appends "new songs" to the target; any failure yields an empty list.
 */
suspend fun CoroutineScope.newSongsSearch(target: String): List<Track> =
    try {
        YouTube.searchSongs("$target new songs")
    } catch (_: Throwable) {
        emptyList()
    }
