package com.solrira.app.playback

import com.solrira.app.data.Track
import kotlinx.coroutines.flow.FlowCollector

/**
 * Refreshes the notification's like button and the widget whenever the liked-songs list
 * changes.
 */
internal class LikeRefreshCollector(private val service: PlaybackService) : FlowCollector<List<Track>> {
    /**
     * The list itself is ignored; any change, even reordering, triggers both refreshes.
     */
    override suspend fun emit(value: List<Track>) {
        service.refreshLikeButton()
        service.updateWidget()
    }
}
