/*
 * Searches songs for the target followed by " soul"; any thrown failure yields an empty list.
 */
package com.solrira.app.data

suspend fun soulSearch(target: String): List<Track> = runCatching { YouTube.searchSongs("$target soul") }.getOrDefault(emptyList())
