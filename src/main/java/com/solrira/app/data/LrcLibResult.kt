package com.solrira.app.data

import kotlinx.serialization.Serializable

/** One lyrics record of lrclib.net's `api/get` and `api/search` answers. */
@Serializable
data class LrcLibResult(
    val id: Long? = null,
    val trackName: String? = null,
    val artistName: String? = null,
    val albumName: String? = null,
    val duration: Double = 0.0,
    val instrumental: Boolean = false,
    val plainLyrics: String? = null,
    val syncedLyrics: String? = null,
)
