/*
 * Builds an artist page by running the song and album loaders concurrently in one coroutine scope,
 * then awaiting both results.
 */
package com.solrira.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal class ArtistPageLoader(
    private val artist: Artist,
) {
    suspend fun load(): ArtistPage = coroutineScope {
        val songs = async { ArtistSongsLoader(artist).load() }
        val albums = async { ArtistAlbumsLoader(artist).load() }
        ArtistPage(
            artist = artist,
            topSongs = songs.await(),
            albums = albums.await(),
        )
    }
}
