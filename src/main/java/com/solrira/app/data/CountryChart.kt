/*
 * Searches YouTube music playlists for a country's top-songs chart and converts the match into
 * songs.
 */
package com.solrira.app.data

import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem
import org.schabi.newpipe.extractor.search.SearchInfo

suspend fun countryChart(countryName: String, limit: Int, wait: Boolean) = run {
    val query = "Top 100 Songs $countryName"
    val handler = YouTube.service.searchQHFactory.fromQuery(query, listOf("music_playlists"), "")
    val info = SearchInfo.getInfo(YouTube.service, handler)
    // Needs uploader "YouTube Charts" and a name equal to the query ignoring case; otherwise
    // returns null.
    info.relatedItems.filterIsInstance<PlaylistInfoItem>()
        .firstOrNull { it.uploaderName == "YouTube Charts" && it.name.equals(query, true) }
        ?.let { YouTube.chartAsSongs(it.url, limit, wait) }
}
