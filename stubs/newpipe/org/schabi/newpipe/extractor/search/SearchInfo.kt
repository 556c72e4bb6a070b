// Stand-in for NewPipe Extractor's search (org.schabi.newpipe.extractor.search): SearchInfo and
// the query handler the YouTube service's search factory builds.
package org.schabi.newpipe.extractor.search

import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.services.youtube.InnerTube
import org.schabi.newpipe.extractor.services.youtube.YoutubeService

/** A search for [searchString], narrowed by the first of [contentFilters] (e.g. "music_songs"). */
class SearchQueryHandler(
    val searchString: String,
    val contentFilters: List<String>,
)

/** The first page of a search's results. */
class SearchInfo(val relatedItems: List<InfoItem>) {
    /**
     * getInfo ignores service here, while the library searches through it.
     */
    companion object {
        /** Runs the search [handler] describes on YouTube Music and returns its results. */
        @JvmStatic
        fun getInfo(service: YoutubeService, handler: SearchQueryHandler): SearchInfo =
            SearchInfo(InnerTube.search(handler.searchString, handler.contentFilters.firstOrNull()))
    }
}
