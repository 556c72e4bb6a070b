package com.solrira.app.data

import kotlinx.serialization.Serializable

/** 播放列表摘要 */
@Serializable
data class SpPlaylistSummary(
    val id: String,
    val name: String? = null,

    val images: List<SpImage>? = null,
    val trackCount: Int = 0
)
