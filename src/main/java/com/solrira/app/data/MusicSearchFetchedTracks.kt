package com.solrira.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * For [MusicSearch]'s loadCollection: picks by kind the searches to run concurrently, and merges their results.
 */
internal suspend fun CoroutineScope.fetchedTracks(kind: String, target: String): List<Track> = when (kind) {
    "best" -> {
        // Three concurrent searches merged, keeping only results whose artist and target contain
        // each other; when that filter leaves nothing, the first two searches merged are used
        val d1 = async { songsSearch(target) }
        val d2 = async { popularSongsSearch(target) }
        val d3 = async { bestSongsSearch(target) }
        // Results are joined in source order and duplicates are kept. If any search throws, its
        // await rethrows the error, so this branch gets no partial list.
        val flatList = d1.await() + d2.await() + d3.await()
        // A track with an empty artist always passes, because any string contains the empty
        // string. The match goes both ways, so an artist "Adele" passes for the target "Adele
        // Live".
        val exact = flatList.filter { it.artist.contains(target, ignoreCase = true) || target.contains(it.artist, ignoreCase = true) }
        // These deferreds have already completed, so awaiting them again returns the stored
        // results without a new request.
        exact.ifEmpty { d1.await() + d2.await() }
    }
    "all" -> {
        // Four concurrent searches merged + the same artist filter; when empty, the second and fourth merged
        val d1 = async { plainSongsSearch(target) }
        val d2 = async { allSongsSearch(target) }
        val d3 = async { albumTracksSearch(target) }
        val d4 = async { latestSongsSearch(target) }
        val flatList = d1.await() + d2.await() + d3.await() + d4.await()
        val exact = flatList.filter { it.artist.contains(target, ignoreCase = true) || target.contains(it.artist, ignoreCase = true) }
        exact.ifEmpty { d2.await() + d4.await() }
    }
    "genre_top" -> {
        val d1 = async { topHitsSearch(target) }
        val d2 = async { essentialSongsSearch(target) }
        d1.await() + d2.await()
    }
    "genre_trending" -> {
        val d1 = async { trendingSongsSearch(target) }
        val d2 = async { newSongsSearch(target) }
        d1.await() + d2.await()
    }
    "genre_chill" -> {
        val d1 = async { chillSongsSearch(target) }
        val d2 = async { relaxingAcousticSearch(target) }
        d1.await() + d2.await()
    }
    "radio" -> {
        // The radio of the first song found as seed, then the keyword search results; a failed step counts as an empty list
        val seed = runCatching { YouTube.searchSongs(target).firstOrNull() }.getOrNull()
        val seedRadio = if (seed != null) runCatching { YouTube.radio(seed.id) }.getOrElse { emptyList() } else emptyList()
        // This is a second searchSongs request for the same target, separate from the seed lookup.
        val webResults = runCatching { YouTube.searchSongs(target) }.getOrElse { emptyList() }
        // Seed radio first, search results after
        seedRadio + webResults
    }
    "acoustic", "soul" -> {
        // Three concurrent searches merged
        val d1 = async { soulSearch(target) }
        val d2 = async { romanticSlowSearch(target) }
        val d3 = async { acousticSongsSearch(target) }
        // Duplicates across the three sources are not removed.
        d1.await() + d2.await() + d3.await()
    }
    else -> YouTube.searchSongs(target)
}
