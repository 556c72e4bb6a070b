/*
 * Serializable wrapper holding one optional contents object, which decodes to null when absent.
 */
package com.solrira.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class SpRootlistResponse(
    val contents: SpRootlistContents? = null,
)
