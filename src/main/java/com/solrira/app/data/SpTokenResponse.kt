/*
 * Serializable holder for an optional access token and anonymity flag, each defaulting to null.
 */
package com.solrira.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SpTokenResponse(
    val accessToken: String? = null,
    val isAnonymous: Boolean? = null,
)
