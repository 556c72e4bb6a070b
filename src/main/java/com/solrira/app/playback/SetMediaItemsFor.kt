package com.solrira.app.playback

import androidx.media3.common.C
import androidx.media3.session.MediaSession

/**
 * "Play [genre]", "Shuffle", "Play [artist]": Media3 passes the resolved query. Resolve to real
 * tracks and start playback at index 0. Falls back to the default voice items.
 */
internal suspend fun setMediaItemsFor(
    query: String?,
    service: PlaybackService,
): MediaSession.MediaItemsWithStartPosition {
    // A non-blank query with no search hits falls back to the default items; the list may still be
    // empty, yet index 0 is returned unchanged.
    val items = when {
        query.isNullOrBlank() -> service.defaultVoiceItems()
        else -> service.voiceSearch(query).ifEmpty { service.defaultVoiceItems() }
    }
    return MediaSession.MediaItemsWithStartPosition(
        items, 0, C.TIME_UNSET
    )
}
