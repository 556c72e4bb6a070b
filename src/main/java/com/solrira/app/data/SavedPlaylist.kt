package com.solrira.app.data

import kotlinx.serialization.Serializable

/**
 * A playlist persisted on-device. `MINE` and `SHARED` playlists are editable;
 * other kinds of playlists ([source] != these constants) are not.
 */
@Serializable
data class SavedPlaylist(
    val id: String,
    val name: String,
    val source: String,
    val url: String,
    val imageUrl: String?,
    val tracks: List<Track>,
    val addedAt: Long = System.currentTimeMillis(),
) {
    /** Whether this is the user's own playlist. */
    val isMine: Boolean get() = source == MINE
    val isShared: Boolean get() = source == SHARED

    val isEditable: Boolean get() = isMine || isShared

    companion object {
        /**
         * These text values are stored in each serialized playlist's source, so changing one makes
         * previously saved playlists stop matching and become non-editable.
         */
        const val MINE = "Your playlist"
        const val SHARED = "Shared playlist"
    }
}
