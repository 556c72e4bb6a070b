/*
 * Serializable, module-internal record pairing a string key with a NamedMix list.
 */
package com.solrira.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class CachedMixes(val key: String, val mixes: List<NamedMix>)
