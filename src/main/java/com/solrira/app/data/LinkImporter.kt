package com.solrira.app.data

import com.solrira.app.SolriRaApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Turns a pasted or shared playlist / album link into a [SavedPlaylist]: YouTube Music and
 * YouTube `list=` links load through [YouTube.playlist], Spotify playlist and album links through
 * [SolriRaApp.spotify]. Spotify's short share links are expanded first.
 */
class LinkImporter(private val http: OkHttpClient) {

    /**
     * Loads the collection [link] points at. Throws [ImportException] for a link that is no
     * playlist or album, or one without songs.
     */
    suspend fun import(link: String): SavedPlaylist {
        // Expanded before matching, so a short link that redirects to a Spotify address imports as
        // Spotify.
        val text = expand(link.trim())
        // Spotify is checked first, so a Spotify link never reaches the list= rule.
        SPOTIFY.find(text)?.let { match ->
            val (kind, id) = match.destructured
            return if (kind == "album") SolriRaApp.spotify.importAlbum(id) else SolriRaApp.spotify.importPlaylist(id)
        }
        val listId = LIST.find(text)?.groupValues?.get(1)
            ?: throw ImportException("Paste a playlist or album link from YouTube Music or Spotify")
        // Rebuilt as a YouTube Music address whatever the pasted host, so the same list always
        // gets the same url and id.
        val url = "https://music.youtube.com/playlist?list=$listId"
        val (name, tracks) = YouTube.playlist(url)
        if (tracks.isEmpty()) throw ImportException("That playlist is empty or private")
        return SavedPlaylist(
            id = "ytm:$listId",
            name = name.ifBlank { "YouTube Music playlist" },
            source = "YouTube Music",
            url = url,
            imageUrl = tracks.first().artworkUrl,
            tracks = tracks,
        )
    }

    /** Follows the redirects of a Spotify short link to its full address; other links stay as they are. */
    private suspend fun expand(link: String): String {
        if (!SHORT.containsMatchIn(link)) return link
        // The call blocks, so it runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            runCatching {
                // This is the address of the last request after redirects. Any failure keeps the
                // link as given.
                http.newCall(Request.Builder().url(link).build()).execute().use { it.request.url.toString() }
            }.getOrDefault(link)
        }
    }

    companion object {
        /** open.spotify.com/(intl-xx/)playlist|album/<id> or spotify:playlist|album:<id>. */
        private val SPOTIFY = Regex("""(?:open\.spotify\.com/(?:intl-[A-Za-z-]+/)?|spotify:)(playlist|album)[/:]([A-Za-z0-9]+)""")
        private val LIST = Regex("""[?&]list=([A-Za-z0-9_-]+)""")
        /**
         * Anchored at the start, so only links that begin with these hosts are expanded.
         */
        private val SHORT = Regex("""^https?://(spotify\.link|spotify\.app\.link)/""")
    }
}
