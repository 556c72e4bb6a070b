package com.solrira.app.data

import kotlinx.serialization.Serializable

/**
 * Full backup snapshot.
 */
@Serializable
data class CloudBackup(
    val savedAt: Long,
    val liked: List<Track> = emptyList(),
    val playlists: List<SavedPlaylist> = emptyList(),
    val history: List<PlayRecord> = emptyList(),
    val mix: DailyMix? = null,
    val spotifyMatches: Map<String, String> = emptyMap(),
    val autoplay: Boolean = true,
    val offlineBackup: Boolean = false,
    val offlineBackupSize: Int = 500,
    val offlineBackupWifiOnly: Boolean = true,
    val taste: Taste? = null,
)
