/*
 * Serializable entry carrying two optional SpTrack fields, item and track, each null by default.
 */
package com.solrira.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class SpPlaylistItem(
    val item: SpTrack? = null,
    val track: SpTrack? = null
)
