/*
 * Loads a playlist's first page, then later pages, and returns the name without an album prefix
 * plus the items converted to tracks.
 */
package com.solrira.app.data

import org.schabi.newpipe.extractor.playlist.PlaylistInfo
import org.schabi.newpipe.extractor.Page

/** Loads a YouTube playlist / album, following further pages until 1000 items are reached. */
suspend fun playlist(url: String): Pair<String, List<Track>> {
    val info = PlaylistInfo.getInfo(YouTube.service, url)
    val items = info.relatedItems.toMutableList()
    var page: Page? = info.nextPage
    // Checked before each fetch, so a whole page can push the total past 1000.
    while (Page.isValid(page) && items.size < 1000) {
        val more = PlaylistInfo.getMoreItems(YouTube.service, url, page)
        items.addAll(more.items)
        page = more.nextPage
    }
    val albumName = info.name.removePrefix("Album – ").removePrefix("Album - ")
    return albumName to items.mapNotNull { with(YouTube) { it.toTrack() } }
}
