package com.solrira.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** New releases across [artists], deduplicated by URL, newest first. */
suspend fun fetchNewReleases(artists: List<String>, sinceYear: Int): List<Release> = coroutineScope {
    // All artist fetches run concurrently; one failure cancels the rest and propagates, since no
    // per-artist error handling exists here.
    artists.map { artist -> async { recentReleasesByArtist(artist, sinceYear) } }
        .flatMap { it.await() }
        .distinctBy { it.ref.url }
        .sortedByDescending { it.year }
}
