package com.solrira.app.playback

import androidx.media3.common.C
import androidx.media3.session.MediaSession

/** Resume playback with the default voice items, starting at the first one. */
internal suspend fun resumePlayback(service: PlaybackService): MediaSession.MediaItemsWithStartPosition {
    val items = service.defaultVoiceItems()
    // An empty default list throws rather than returning an empty item list; startIndex 0 with
    // C.TIME_UNSET starts the first item at its default position.
    if (items.isEmpty()) throw UnsupportedOperationException("Nothing to resume")
    return MediaSession.MediaItemsWithStartPosition(
        items, 0, C.TIME_UNSET
    )
}
