package com.solrira.app.data

import kotlinx.coroutines.CoroutineScope

/**
 * Appends "top hits" to the target; any failure yields an empty list.
 */
suspend fun CoroutineScope.topHitsSearch(target: String): List<Track> =
    try {
        YouTube.searchSongs("$target top hits")
    } catch (_: Throwable) {
        emptyList()
    }
