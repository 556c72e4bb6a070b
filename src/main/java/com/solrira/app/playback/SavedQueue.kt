/*
 * Serializable snapshot of a play queue: its tracks, the current index and the position in
 * milliseconds.
 */
package com.solrira.app.playback

import com.solrira.app.data.Track
import kotlinx.serialization.Serializable

@Serializable
data class SavedQueue(val tracks: List<Track>, val index: Int, val positionMs: Long)
