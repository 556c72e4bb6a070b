/*
 * Turns an artist search into at most six Artist entries built from channel results.
 */
package com.solrira.app.data

import org.schabi.newpipe.extractor.channel.ChannelInfoItem

internal class ArtistSearchLoader(
    private val query: String,
) {
    /**
     * The name check runs before take(6), so rejected names use up no slots; a subscriber count of
     * zero or less leaves the subtitle null.
     */
    suspend fun load(): List<Artist> =
        MusicSearch.searchItems(query, "music_artists")
            .filterIsInstance<ChannelInfoItem>()
            .filter { MusicSearch.isValidArtistName(it.name) }
            .take(6)
            .map { item ->
                Artist(
                    name = item.name,
                    imageUrl = YouTube.artwork(item.thumbnails),
                    subtitle = item.subscriberCount.takeIf { it > 0 }?.let(MusicSearch::audience),
                )
            }
}
