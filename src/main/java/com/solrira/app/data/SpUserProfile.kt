/*
 * Decodes a user profile from JSON; a missing id or display_name becomes null.
 */
package com.solrira.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SpUserProfile(
    val id: String? = null,
    @SerialName("display_name") val displayName: String? = null
)
