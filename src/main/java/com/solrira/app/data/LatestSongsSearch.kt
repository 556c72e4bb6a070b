/*
 * Searches songs for "latest <target> songs"; any thrown failure yields an empty list.
 */
package com.solrira.app.data

suspend fun latestSongsSearch(target: String): List<Track> = runCatching { YouTube.searchSongs("latest $target songs") }.getOrDefault(emptyList())
