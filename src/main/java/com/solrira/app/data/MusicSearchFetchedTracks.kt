package com.solrira.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * 供 [MusicSearch] 的 loadCollection 使用：按 kind 选择要并发发起的搜索，并合并各路结果。
 */
internal suspend fun CoroutineScope.fetchedTracks(kind: String, target: String): List<Track> = when (kind) {
    "best" -> {
        // 三路并发合并后只保留 artist 与 target 互相包含的结果；
        // 过滤后为空时退回前两路的合并结果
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
        // 四路并发合并 + 同样的 artist 过滤；为空时退回第二、四路的合并结果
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
        // 以搜索到的第一首歌为种子取电台列表，再补上关键词搜索结果；任一步失败都按空列表处理
        val seed = runCatching { YouTube.searchSongs(target).firstOrNull() }.getOrNull()
        val seedRadio = if (seed != null) runCatching { YouTube.radio(seed.id) }.getOrElse { emptyList() } else emptyList()
        // This is a second searchSongs request for the same target, separate from the seed lookup.
        val webResults = runCatching { YouTube.searchSongs(target) }.getOrElse { emptyList() }
        // 种子电台在前，搜索结果在后
        seedRadio + webResults
    }
    "acoustic", "soul" -> {
        // 三路并发合并
        val d1 = async { soulSearch(target) }
        val d2 = async { romanticSlowSearch(target) }
        val d3 = async { acousticSongsSearch(target) }
        // Duplicates across the three sources are not removed.
        d1.await() + d2.await() + d3.await()
    }
    else -> YouTube.searchSongs(target)
}
