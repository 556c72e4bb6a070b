// Stand-in for NewPipe Extractor's playlists (org.schabi.newpipe.extractor.playlist):
// PlaylistInfo (first page + further pages) and PlaylistInfoItem.
package org.schabi.newpipe.extractor.playlist

import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.InfoItemsPage
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.services.youtube.InnerTube
import org.schabi.newpipe.extractor.services.youtube.YoutubeService
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/** A playlist, album or mix found by a search. */
class PlaylistInfoItem(
    url: String,
    name: String,
    thumbnails: List<Image>,
    val uploaderName: String?,
) : InfoItem(url, name, thumbnails)

/** A playlist's name, its first page of entries and where the next page is. */
class PlaylistInfo(val name: String, val relatedItems: List<StreamInfoItem>, val nextPage: Page?) {
    /**
     * getMoreItems ignores service and url, while the library pages through the extractor for url.
     */
    companion object {
        /** Loads the playlist of [url] (`...?list=ID`; `RD...` ids are radio mixes). */
        @JvmStatic
        fun getInfo(service: YoutubeService, url: String): PlaylistInfo = InnerTube.playlist(url)

        /** Loads the page [page] of the playlist of [url]. */
        @JvmStatic
        fun getMoreItems(service: YoutubeService, url: String, page: Page?): InfoItemsPage<StreamInfoItem> =
            InnerTube.playlistPage(page ?: throw IllegalArgumentException("no page"))
    }
}
