package com.solrira.app.data

import kotlinx.serialization.Serializable

/** Summary of a playlist */
@Serializable
data class SpPlaylistSummary(
    val id: String,
    val name: String? = null,

    val images: List<SpImage>? = null,
    val trackCount: Int = 0
)
