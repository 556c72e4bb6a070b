package com.solrira.app.data

import kotlinx.serialization.Serializable

/** One synced line: timestamp (ms) + text. */
@Serializable
data class LyricLine(
    val timeMs: Long,
    val text: String,
)
