package com.solrira.app.data

import kotlinx.serialization.Serializable

/** Rootlist 属性的数据容器 */
@Serializable
internal data class SpRootlistAttributes(
    val name: String? = null,
    val images: List<SpImage>? = null,
    val picture: String? = null,
    val length: Int? = null
)
