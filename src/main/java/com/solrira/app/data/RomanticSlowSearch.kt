package com.solrira.app.data

import kotlinx.coroutines.CoroutineScope

/**
 * Appends a fixed suffix to the target; any failure yields an empty list.
 */
suspend fun CoroutineScope.romanticSlowSearch(target: String): List<Track> =
    try {
        YouTube.searchSongs("$target romantic slow")
    } catch (_: Throwable) {
        emptyList()
    }
