package com.solrira.app.data

import kotlinx.serialization.Serializable

/** A titled, generated mix (Daily Mix N, Discover Weekly) with its tracks and cover. */
@Serializable
data class NamedMix(
    val id: String,
    val title: String,
    val subtitle: String,
    val tracks: List<Track>,
    val artworkUrl: String? = null,
)
