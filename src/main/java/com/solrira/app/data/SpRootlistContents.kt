/*
 * Serializable list of rootlist entries; missing items decode as empty, and entries may be null.
 */
package com.solrira.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class SpRootlistContents(
    val items: List<SpRootlistItem?> = emptyList(),
)
