/*
 * Finds an artist's albums by searching their name and keeping collections whose owner mentions
 * it; any failure gives an empty list.
 */
package com.solrira.app.data

internal class ArtistAlbumsLoader(
    private val artist: Artist,
) {
    suspend fun load(): List<PlaylistRef> =
        runCatching { MusicSearch.collections(artist.name, "music_albums") }
            .getOrDefault(emptyList())
            .filter { it.owner?.contains(artist.name, ignoreCase = true) == true }
}
