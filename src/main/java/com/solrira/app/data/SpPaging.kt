/*
 * Generic serializable page of nullable items; every field has a default, so absent keys decode.
 */
package com.solrira.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class SpPaging<T>(
    val items: List<T?> = emptyList(),
    val next: String? = null,
    val total: Int? = null
)
