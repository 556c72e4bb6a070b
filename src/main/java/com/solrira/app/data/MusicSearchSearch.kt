/*
 * Starts the songs, artists, albums and raw playlist lookups concurrently in the caller's scope,
 * waits for all of them, and then builds a playlist list with no repeated names.
 */
package com.solrira.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Runs the four searches in parallel, then merges curated and official playlists without duplicate names. */
internal suspend fun CoroutineScope.searchAll(query: String): SearchResults {
    // If the song search fails, this step returns an empty list.
    val songs = async { searchSongsOrEmpty(query) }
    val artists = async { fetchArtists(query) }
    val albums = async { fetchAlbums(query) }
    val raw = async { fetchRawPlaylists(query) }

    val songsResult = songs.await()
    val artistsResult = artists.await()
    val albumsResult = albums.await()
    val official = raw.await().filter(MusicSearch::isOfficialPlaylist)
    val curated = MusicSearch.generateCuratedPlaylists(query, songsResult, artistsResult)
    val seen = HashSet<String>()
    // The name key is lowercased and trimmed, so "Chill Mix " and "chill mix" collide. Curated
    // playlists come first, so on a clash the curated one is kept.
    val playlists = (curated + official).filter { seen.add(it.name.lowercase().trim()) }

    return SearchResults(
        songs = songsResult,
        artists = artistsResult,
        playlists = playlists,
        albums = albumsResult,
        wantsPlaylists = MusicSearch.PLAYLIST_INTENT.containsMatchIn(query),
    )
}
