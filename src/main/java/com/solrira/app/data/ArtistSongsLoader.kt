/*
 * Searches songs by artist name and keeps tracks whose artist contains it case-insensitively;
 * failures yield none.
 */
package com.solrira.app.data

internal class ArtistSongsLoader(
    private val artist: Artist,
) {
    suspend fun load(): List<Track> =
        runCatching { YouTube.searchSongs(artist.name) }
            .getOrDefault(emptyList())
            .filter { it.artist.contains(artist.name, ignoreCase = true) }
}
