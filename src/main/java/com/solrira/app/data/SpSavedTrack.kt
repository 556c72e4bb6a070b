/*
 * Serializable wrapper around one optional track, left null when the input omits it.
 */
package com.solrira.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SpSavedTrack(
    val track: SpTrack? = null,
)
