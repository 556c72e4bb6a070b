package com.solrira.app.data

import kotlinx.serialization.Serializable

/** The sync backend's answer to `api/music-auth`: the account's library, merged on the server. */
@Serializable
data class SyncLibraryResponse(val library: SyncLibrary? = null)

/** Liked songs and saved playlists as the sync backend keeps them. */
@Serializable
data class SyncLibrary(
    val liked: List<Track> = emptyList(),
    val playlists: List<SavedPlaylist> = emptyList(),
)
