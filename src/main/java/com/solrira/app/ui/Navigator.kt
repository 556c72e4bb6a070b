package com.solrira.app.ui

import com.solrira.app.data.PlaylistRef
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * App-wide navigation requests that any screen (or the activity) can raise and the root UI
 * consumes: a page to open, a launcher shortcut to run, and whether the car cockpit is open.
 */
object Navigator {
    /** A page to open in the Search tab's stack. */
    sealed interface Request {
        /** The artist page for [name]. */
        data class Artist(val name: String) : Request

        /** The playlist (or album) page for [ref]. */
        data class Playlist(val ref: PlaylistRef) : Request

        /** The first album found for [name] by [artist]. */
        data class Album(val name: String, val artist: String) : Request
    }

    /** The page waiting to be opened; the root UI clears it once handled. */
    val pending = MutableStateFlow<Request?>(null)

    /** A launcher shortcut id ("search", "shuffle", "resume") waiting to run. */
    val shortcut = MutableStateFlow<String?>(null)

    /** True while the full-screen car cockpit is shown. */
    val carMode = MutableStateFlow(false)

    /** Asks the root UI to open the artist page for [name]. */
    fun openArtist(name: String) {
        pending.value = Request.Artist(name)
    }

    /** Asks the root UI to open the album [name] by [artist]. */
    fun openAlbum(name: String, artist: String) {
        pending.value = Request.Album(name, artist)
    }
}
