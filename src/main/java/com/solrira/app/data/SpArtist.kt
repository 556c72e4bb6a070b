/*
 * Serializable artist record whose only field, name, defaults to empty.
 */
package com.solrira.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SpArtist(val name: String = "")
