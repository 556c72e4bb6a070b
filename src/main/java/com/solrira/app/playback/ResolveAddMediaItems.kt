package com.solrira.app.playback

import androidx.media3.common.MediaItem

/** Resolve a query to a single item to add, falling back to the default voice items. */
internal suspend fun resolveAddMediaItems(query: String?, service: PlaybackService): List<MediaItem> {
    // A null or blank query skips the search; the result holds at most one item and is empty when
    // there are no default items.
    if (query.isNullOrBlank()) return service.defaultVoiceItems().take(1)
    val res = service.voiceSearch(query)
    return if (res.isNotEmpty()) res.take(1) else service.defaultVoiceItems().take(1)
}
