/*
 * Attaches an equaliser, a bass boost and, from API 28, a dynamics-processing leveller to one
 * audio session, and drives them from AudioSettings. Each unit is built at priority 0 and is null
 * if its constructor throws, so a missing effect never stops the others. Construction records the
 * equaliser's layout into AudioSettings.equalizerInfo and then calls apply(). apply() can be
 * called again to pick up changed settings, and release() frees each unit that exists.
 */
package com.solrira.app.playback

import android.media.audiofx.BassBoost
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.Equalizer
import android.os.Build
import androidx.annotation.RequiresApi

/** Applies the saved sound settings to the system audio-effects units for one audio session. */
class AudioEffects(sessionId: Int) {
    private val equalizer: Equalizer? = runCatching { Equalizer(0, sessionId) }.getOrNull()
    private val bass: BassBoost? = runCatching { BassBoost(0, sessionId) }.getOrNull()
    private val dynamics: DynamicsProcessing? =
        if (Build.VERSION.SDK_INT >= 28) runCatching { createLeveller(sessionId) }.getOrNull() else null

    /**
     * getCenterFreq returns milliHertz, so a centre of 60000 is stored as 60 Hz; the info is
     * written before apply() runs.
     */
    init {
        // Record the device equaliser's band centres, level range and presets.
        equalizer?.let { eq ->
            AudioSettings.equalizerInfo = EqualizerInfo(
                bandFrequenciesHz = (0 until eq.numberOfBands.toInt()).map { eq.getCenterFreq(it.toShort()) / 1000 },
                minLevel = eq.bandLevelRange[0].toInt(),
                maxLevel = eq.bandLevelRange[1].toInt(),
                presets = (0 until eq.numberOfPresets).map { eq.getPresetName(it.toShort()) },
            )
        }
        apply()
    }

    /** Re-reads the settings and applies them; errors from the effect units are ignored. */
    fun apply() {
        equalizer?.runCatching {
            enabled = AudioSettings.equalizerEnabled
            if (enabled) {
                val preset = AudioSettings.preset
                // A preset index outside this device's range, such as CUSTOM_PRESET (-1), or 7 on
                // a device with 5 presets, falls through to the manual band levels.
                if (preset in 0 until numberOfPresets) {
                    usePreset(preset.toShort())
                } else {
                    // Stored levels beyond the device's band count are skipped, and an empty list
                    // leaves every band as it was.
                    AudioSettings.bandLevels.forEachIndexed { band, levelMb ->
                        if (band < numberOfBands) setBandLevel(band.toShort(), levelMb.toShort())
                    }
                }
            }
        }
        bass?.runCatching {
            val strength = AudioSettings.bassBoost
            // When strength is unsupported, the unit is still enabled but its strength is left
            // unchanged.
            enabled = strength > 0
            if (strength > 0 && strengthSupported) setStrength(strength.toShort())
        }
        if (Build.VERSION.SDK_INT >= 28) {
            dynamics?.runCatching { enabled = AudioSettings.normalizeVolume }
        }
    }

    fun release() {
        equalizer?.release()
        bass?.release()
        if (Build.VERSION.SDK_INT >= 28) dynamics?.release()
    }

    /** A per-channel leveller: one compressor band plus a limiter on each of the two channels. */
    @RequiresApi(28)
    private fun createLeveller(sessionId: Int): DynamicsProcessing {
        val channelCount = 2
        // The arguments in order are: the variant, two channels, no pre-EQ, a one-band multiband
        // compressor, no post-EQ, and the limiter in use.
        val config = DynamicsProcessing.Config.Builder(
            DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
            channelCount, false, 0, true, 1, false, 0, true,
        ).build()
        val processing = DynamicsProcessing(0, sessionId, config)
        for (channel in 0 until channelCount) {
            val band = processing.getMbcBandByChannelIndex(channel, 0)
            band.threshold = -26f
            band.ratio = 3f
            band.attackTime = 15f
            band.releaseTime = 250f
            band.kneeWidth = 6f
            band.postGain = 6f
            // The edited band is handed back through this set call, as the limiter is below.
            processing.setMbcBandByChannelIndex(channel, 0, band)

            val limiter = processing.getLimiterByChannelIndex(channel)
            limiter.isEnabled = true
            limiter.threshold = -1f
            limiter.ratio = 10f
            limiter.attackTime = 1f
            limiter.releaseTime = 60f
            processing.setLimiterByChannelIndex(channel, limiter)
        }
        processing.enabled = AudioSettings.normalizeVolume
        return processing
    }
}
