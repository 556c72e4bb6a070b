/*
 * Serializable holder of one image URL; url has no default, so it is required when decoding.
 */
package com.solrira.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SpImage(val url: String)
