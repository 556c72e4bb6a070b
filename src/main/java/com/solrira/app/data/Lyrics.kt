package com.solrira.app.data

import kotlinx.serialization.Serializable

/**
 * Lyrics of a song. Either an array of synced lines, or
 * plain text (no timestamps).
 *
 * Optional source, null by default.
 */
@Serializable
data class Lyrics(
    val lines: List<LyricLine>,
    val plain: String?,
    val source: String? = null,
) {
    /**
     * An empty lines list means unsynced, even when plain text is present.
     */
    val isSynced: Boolean get() = lines.isNotEmpty()
}
