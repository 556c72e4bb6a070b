package com.solrira.app.data

import kotlinx.serialization.Serializable

/**
 * One song in the listen history: when it was last played and how often. [seed] marks a record
 * added by an import rather than by a real play, so it never counts as listening.
 */
@Serializable
data class PlayRecord(
    val track: Track,
    val lastPlayedAt: Long,
    val plays: Int = 1,
    val seed: Boolean = false,
)
