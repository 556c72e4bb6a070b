/*
 * Searches songs for the target followed by " album tracks"; any thrown failure yields an empty
 * list.
 */
package com.solrira.app.data

suspend fun albumTracksSearch(target: String): List<Track> = runCatching { YouTube.searchSongs("$target album tracks") }.getOrDefault(emptyList())
