package com.solrira.app

import android.content.SharedPreferences
import com.solrira.app.playback.StreamQuality

object Settings {
    /**
     * Must be assigned before any property here is read or written, or access throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var prefs: SharedPreferences

    // show lyrics on the lock screen
    var lockScreenLyrics: Boolean
        get() = prefs.getBoolean("lock_screen_lyrics", true)
        set(v) = prefs.edit().putBoolean("lock_screen_lyrics", v).apply()

    // automatically start playback on connect (off by default)
    var autoPlayOnConnect: Boolean
        get() = prefs.getBoolean("auto_play_on_connect", false)
        set(v) = prefs.edit().putBoolean("auto_play_on_connect", v).apply()

    // Smart Shuffle
    var smartShuffle: Boolean
        get() = prefs.getBoolean("smart_shuffle", false)
        set(v) = prefs.edit().putBoolean("smart_shuffle", v).apply()

    /**
     * Key embeds the media id, giving one entry per item; an id with no stored entry yields 0,
     * meaning no shift.
     */
    fun lyricsOffset(mediaId: String): Long = prefs.getLong("lyrics_offset_$mediaId", 0L)
    /**
     * Writes with apply(), so the value is visible to later reads at once but persisted to disk
     * asynchronously.
     */
    fun setLyricsOffset(mediaId: String, offsetMs: Long) =
        prefs.edit().putLong("lyrics_offset_$mediaId", offsetMs).apply()

    /**
     * Defaults to false, so a fresh install or cleared preferences reads as not onboarded.
     */
    var onboarded: Boolean
        get() = prefs.getBoolean("onboarded", false)
        set(v) = prefs.edit().putBoolean("onboarded", v).apply()

    // whether the one-time install permission prompt has been shown
    var installPermissionPrompted: Boolean
        get() = prefs.getBoolean("install_permission_prompted", false)
        set(v) = prefs.edit().putBoolean("install_permission_prompted", v).apply()

    /**
     * Defaults to true, unlike autoPlayOnConnect, which defaults to false.
     */
    var autoplay: Boolean
        get() = prefs.getBoolean("autoplay", true)
        set(v) = prefs.edit().putBoolean("autoplay", v).apply()

    // playback quality, stored per network kind; unknown or missing values fall back to Best
    var wifiQuality: StreamQuality.Level
        get() = level(prefs.getString("quality_wifi", null))
        set(value) = prefs.edit().putString("quality_wifi", value.name).apply()

    /**
     * Stored independently of wifiQuality under its own key, so changing one never affects the
     * other.
     */
    var mobileQuality: StreamQuality.Level
        get() = level(prefs.getString("quality_mobile", null))
        set(value) = prefs.edit().putString("quality_mobile", value.name).apply()

    /**
     * Matches by exact enum name, so a renamed or removed Level makes stored values read back as
     * Best rather than throw; null (never set) also gives Best.
     */
    private fun level(name: String?): StreamQuality.Level =
        StreamQuality.Level.entries.firstOrNull { it.name == name } ?: StreamQuality.Level.Best

    // play only downloaded songs
    var downloadsOnly: Boolean
        get() = prefs.getBoolean("downloads_only", false)
        set(v) = prefs.edit().putBoolean("downloads_only", v).apply()

    // playback visualizer
    var visualizer: Boolean
        get() = prefs.getBoolean("visualizer", true)
        set(v) = prefs.edit().putBoolean("visualizer", v).apply()

    // notifications for new releases
    var releaseAlerts: Boolean
        get() = prefs.getBoolean("release_alerts", false)
        set(v) = prefs.edit().putBoolean("release_alerts", v).apply()

    // car mode (on by default)
    var autoCarMode: Boolean
        get() = prefs.getBoolean("auto_car_mode", true)
        set(v) = prefs.edit().putBoolean("auto_car_mode", v).apply()

    // show download progress notification
    var showDownloadNotification: Boolean
        get() = prefs.getBoolean("show_download_notification", false)
        set(v) = prefs.edit().putBoolean("show_download_notification", v).apply()
}
