/*
 * Serializable equalizer description: band frequencies in hertz, level bounds and preset names.
 */
package com.solrira.app.playback

import kotlinx.serialization.Serializable

@Serializable
data class EqualizerInfo(
    val bandFrequenciesHz: List<Int>,
    val minLevel: Int,
    val maxLevel: Int,
    val presets: List<String>,
)
