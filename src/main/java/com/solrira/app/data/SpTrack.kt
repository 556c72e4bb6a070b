package com.solrira.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ---- Spotify Web API (minimal) ----
// All fields are optional and have defaults.
@Serializable
data class SpTrack(
    val id: String? = null,
    val name: String = "",
    val artists: List<SpArtist> = emptyList(),
    val album: SpAlbum? = null,
    @SerialName("duration_ms") val durationMs: Long = 0L,
    val type: String? = null,
    @SerialName("is_local") val isLocal: Boolean = false
)
