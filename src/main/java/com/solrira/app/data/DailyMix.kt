package com.solrira.app.data

import kotlinx.serialization.Serializable

/**
 * Daily playlist.
 *
 * @property createdAt creation time of the mix.
 * @property version version counter.
 */
@Serializable
data class DailyMix(
    val tracks: List<Track>,
    val createdAt: Long,
    val version: Int = 0,
)
