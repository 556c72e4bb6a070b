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
        val songs = async { songsSearch(target) }
        val popular = async { popularSongsSearch(target) }
        val best = async { bestSongsSearch(target) }
        // Results are joined in source order and duplicates are kept. If any search throws, its
        // await rethrows the error, so this branch gets no partial list.
        val flatList = songs.await() + popular.await() + best.await()
        // A track with an empty artist always passes, because any string contains the empty
        // string. The match goes both ways, so an artist "Adele" passes for the target "Adele
        // Live".
        val exact = flatList.filter { it.artist.contains(target, ignoreCase = true) || target.contains(it.artist, ignoreCase = true) }
        // These deferreds have already completed, so awaiting them again returns the stored
        // results without a new request.
        exact.ifEmpty { songs.await() + popular.await() }
    }
    "all" -> {
        // Four concurrent searches merged + the same artist filter; when empty, the second and fourth merged
        val plain = async { plainSongsSearch(target) }
        val all = async { allSongsSearch(target) }
        val albumTracks = async { albumTracksSearch(target) }
        val latest = async { latestSongsSearch(target) }
        val flatList = plain.await() + all.await() + albumTracks.await() + latest.await()
        val exact = flatList.filter { it.artist.contains(target, ignoreCase = true) || target.contains(it.artist, ignoreCase = true) }
        exact.ifEmpty { all.await() + latest.await() }
    }
    "genre_top" -> {
        val topHits = async { topHitsSearch(target) }
        val essential = async { essentialSongsSearch(target) }
        topHits.await() + essential.await()
    }
    "genre_trending" -> {
        val trending = async { trendingSongsSearch(target) }
        val newSongs = async { newSongsSearch(target) }
        trending.await() + newSongs.await()
    }
    "genre_chill" -> {
        val chill = async { chillSongsSearch(target) }
        val relaxingAcoustic = async { relaxingAcousticSearch(target) }
        chill.await() + relaxingAcoustic.await()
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
        val soul = async { soulSearch(target) }
        val romanticSlow = async { romanticSlowSearch(target) }
        val acoustic = async { acousticSongsSearch(target) }
        // Duplicates across the three sources are not removed.
        soul.await() + romanticSlow.await() + acoustic.await()
    }
    else -> YouTube.searchSongs(target)
}
