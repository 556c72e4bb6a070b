package com.solrira.app.data

/**
 * A playlist of the signed-in YouTube Music library, as the library browse feeds list it:
 * its `VL…` browse id, name and cover.
 */
data class LibraryPlaylist(
    val browseId: String,
    val name: String,
    val imageUrl: String?,
) {
    /** The playlist id without the browse id's `VL` prefix. */
    val playlistId: String get() = browseId.removePrefix("VL")

    /** The playlist's YouTube Music address. */
    val url: String get() = "https://music.youtube.com/playlist?list=$playlistId"
}
