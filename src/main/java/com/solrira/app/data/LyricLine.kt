package com.solrira.app.data

import kotlinx.serialization.Serializable

/** Une ligne synchronisée : timestamp (ms) + texte. */
@Serializable
data class LyricLine(
    val timeMs: Long,
    val text: String,
)
