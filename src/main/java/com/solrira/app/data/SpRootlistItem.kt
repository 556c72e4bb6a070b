/*
 * Serializable rootlist entry with all fields optional; contents nests further entries, forming a
 * tree.
 */
package com.solrira.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class SpRootlistItem(
    val type: String? = null,
    val uri: String? = null,
    val attributes: SpRootlistAttributes? = null,
    val contents: SpRootlistContents? = null,
)
