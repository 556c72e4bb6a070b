/*
 * Fetches the artist's releases and keeps those whose owner contains the artist name (ignoring
 * case) and whose year is sinceYear or later; a failed fetch yields an empty list.
 */
package com.solrira.app.data

suspend fun recentReleasesByArtist(artist: String, sinceYear: Int): List<Release> = runCatching { MusicSearch.releases(artist) }
    .getOrDefault(emptyList())
    .filter { release ->
        val owner = release.ref.owner
        owner?.contains(artist, ignoreCase = true) == true &&
            (release.year ?: 0) >= sinceYear
    }
