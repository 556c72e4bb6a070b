/*
 * Runs a music search under the given filter and maps up to twelve playlist results to
 * PlaylistRef.
 */
package com.solrira.app.data

import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem

internal class CollectionSearchLoader(
    private val query: String,
    private val filter: String,
) {
    /**
     * Non-playlist results are dropped before take(12), and isAlbum is true only when the filter
     * is exactly "music_albums".
     */
    suspend fun load(): List<PlaylistRef> =
        MusicSearch.searchItems(query, filter)
            .filterIsInstance<PlaylistInfoItem>()
            .take(12)
            .map { item ->
                PlaylistRef(
                    name = item.name,
                    url = item.url,
                    owner = item.uploaderName,
                    imageUrl = YouTube.artwork(item.thumbnails),
                    isAlbum = filter == "music_albums",
                )
            }
}
