package com.solrira.app.playback

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.serialization.json.Json

/** The sound settings, saved in shared preferences. The equaliser, bass boost and leveller
 *  settings can be kept separately for each output device when [perDevice] is on. */
object AudioSettings {
    const val CUSTOM_PRESET = -1

    private val json = Json { ignoreUnknownKeys = true }
    lateinit var prefs: SharedPreferences
        private set

    fun init(context: Context) {
        prefs = context.getSharedPreferences("audio", Context.MODE_PRIVATE)
    }

    // --- per-device ---

    /** When true the sound settings belong to each device instead of one global set. */
    var perDevice: Boolean
        get() = prefs.getBoolean("per_device", false)
        set(value) = prefs.edit { putBoolean("per_device", value) }

    /** The device whose settings are read and written in per-device mode. */
    var deviceKey: String
        get() = prefs.getString("device_key", "speaker") ?: "speaker"
        /**
         * The setter is internal, so the output device is set from inside the module rather than
         * by the UI.
         */
        internal set(value) = prefs.edit { putString("device_key", value) }

    var deviceLabel: String
        get() = prefs.getString("device_label", "Phone speaker") ?: "Phone speaker"
        internal set(value) = prefs.edit { putString("device_label", value) }

    /** A setting's stored name, qualified by the device key when per-device mode is on. */
    private fun perDeviceKey(name: String): String =
        if (perDevice) "${deviceKey}:$name" else name

    // --- cut & crossfade ---

    /** Cross-fade length in seconds, 0 to 12. */
    var fadeSeconds: Int
        get() = prefs.getInt("fade_seconds", 0)
        set(value) = prefs.edit { putInt("fade_seconds", value.coerceIn(0, 12)) }

    /** Whether the cross-fade overlaps the two tracks. */
    var overlap: Boolean
        get() = prefs.getBoolean("fade_overlap", true)
        set(value) = prefs.edit { putBoolean("fade_overlap", value) }

    // --- equaliser ---

    var equalizerEnabled: Boolean
        get() = prefs.getBoolean(perDeviceKey("eq_enabled"), false)
        set(value) = prefs.edit { putBoolean(perDeviceKey("eq_enabled"), value) }

    /** The chosen device preset index, or [CUSTOM_PRESET] for the manual band levels. */
    var preset: Int
        get() = prefs.getInt(perDeviceKey("eq_preset"), 0)
        set(value) = prefs.edit { putInt(perDeviceKey("eq_preset"), value) }

    /** Manual band levels in millibels, one per device band (empty = untouched). */
    var bandLevels: List<Int>
        get() = prefs.getString(perDeviceKey("eq_bands"), null)?.split(",")?.mapNotNull { it.toIntOrNull() }
            ?: emptyList()
        set(value) = prefs.edit { putString(perDeviceKey("eq_bands"), value.joinToString(",")) }

    // --- sound effects ---

    /** 0–1000: bass boost strength (0 = off). */
    var bassBoost: Int
        get() = prefs.getInt(perDeviceKey("bass_boost"), 0)
        set(value) = prefs.edit { putInt(perDeviceKey("bass_boost"), value.coerceIn(0, 1000)) }

    /** Whether the loudness leveller is on. */
    var normalizeVolume: Boolean
        get() = prefs.getBoolean(perDeviceKey("normalize"), false)
        set(value) = prefs.edit { putBoolean(perDeviceKey("normalize"), value) }

    // --- playback ---

    var speed: Float
        get() = prefs.getFloat("speed", 1f)
        set(value) = prefs.edit { putFloat("speed", value.coerceIn(0.5f, 2f)) }

    /**
     * Pitch is clamped to the same 0.5–2 range as speed, but the two are stored independently.
     */
    var pitch: Float
        get() = prefs.getFloat("pitch", 1f)
        set(value) = prefs.edit { putFloat("pitch", value.coerceIn(0.5f, 2f)) }

    /** Software playback volume, 0–1. */
    var volume: Float
        get() = prefs.getFloat("playback_volume", 1f)
        set(value) = prefs.edit { putFloat("playback_volume", value.coerceIn(0f, 1f)) }

    /** The device equaliser's shape, or null if none was recorded or it can't be read. */
    var equalizerInfo: EqualizerInfo?
        get() = prefs.getString("eq_info", null)
            ?.runCatching { json.decodeFromString(EqualizerInfo.serializer(), this) }
            ?.getOrNull()
        /**
         * This is a global key, not per-device, because it describes the hardware equaliser.
         * Assigning null removes the entry.
         */
        internal set(value) = prefs.edit {
            putString(
                "eq_info",
                value?.let { json.encodeToString(EqualizerInfo.serializer(), it) },
            )
        }
}
