package com.solrira.app.playback

import androidx.media3.common.C

/** Starts playback for a voice query, or for the default items when the query is blank. */
internal suspend fun PlaybackService.startPlaybackForQuery(query: String?) {
    // A blank or null query falls back to default items instead of searching for nothing.
    val items = if (query.isNullOrBlank()) defaultVoiceItems() else voiceSearch(query)
    // Empty results leave the current queue and playback untouched.
    if (items.isNotEmpty()) {
        // Starts at the first item, and C.TIME_UNSET means its default position.
        player.setMediaItems(items, 0, C.TIME_UNSET)
        player.prepare()
        player.play()
    }
}
