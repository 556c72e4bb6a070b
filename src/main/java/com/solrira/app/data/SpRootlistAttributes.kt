package com.solrira.app.data

import kotlinx.serialization.Serializable

/** Data holder for a rootlist entry's attributes */
@Serializable
internal data class SpRootlistAttributes(
    val name: String? = null,
    val images: List<SpImage>? = null,
    val picture: String? = null,
    val length: Int? = null
)
