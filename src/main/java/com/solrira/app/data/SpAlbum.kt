/*
 * Serializable album with an optional name and image list, both defaulting to null.
 */
package com.solrira.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SpAlbum(
    val name: String? = null,
    val images: List<SpImage>? = null,
)
