package com.solrira.app.data

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Appends a fixed suffix to the target; any failure yields an empty list, while cancellation
 * still ends the caller.
 */
suspend fun CoroutineScope.trendingSongsSearch(target: String): List<Track> =
    try {
        YouTube.searchSongs("$target trending now")
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        emptyList()
    }
