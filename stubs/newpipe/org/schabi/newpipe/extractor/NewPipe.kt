// Stand-in for NewPipe Extractor's core package (org.schabi.newpipe.extractor): the small
// replacement built from the app's call sites. NewPipe.init, ServiceList, Image, InfoItem, Page,
// InfoItemsPage and MediaFormat, with only the members the app uses.
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.services.youtube.YoutubeService

/** Holds the downloader and the language/country every request is made with. */
object NewPipe {
    lateinit var downloader: Downloader
        private set
    var preferredLocalization: Localization = Localization("en", "US")
        private set
    var preferredContentCountry: ContentCountry = ContentCountry("US")
        private set

    /** Sets the [downloader] every later request goes through, and the language and country sent with it. */
    @JvmStatic
    fun init(downloader: Downloader, localization: Localization, contentCountry: ContentCountry) {
        this.downloader = downloader
        preferredLocalization = localization
        preferredContentCountry = contentCountry
    }
}

/** The services the extractor knows; here only YouTube. */
object ServiceList {
    @JvmField
    val YouTube = YoutubeService()
}

/** A picture at [url] that is [height] pixels high. */
class Image(val url: String, val height: Int)

/** One entry of a list answer: a stream, a playlist or a channel. */
abstract class InfoItem(val url: String, val name: String, val thumbnails: List<Image>)

/** Where the next page of a list is fetched: the endpoint [url] and the continuation token [id]. */
class Page(val url: String, val id: String? = null) {
    /**
     * isValid needs both url and id here, while the library's check accepts either one.
     */
    companion object {
        /** True when [page] names a next page to fetch. */
        @JvmStatic
        fun isValid(page: Page?): Boolean = page != null && page.url.isNotEmpty() && !page.id.isNullOrEmpty()
    }
}

/** One page of [items] and the page after it, null on the last page. */
class InfoItemsPage<T : InfoItem>(val items: List<T>, val nextPage: Page?)

/** Container formats of streams. */
enum class MediaFormat {
    M4A,
    WEBMA_OPUS;

    companion object {
        /** The format of a `mimeType` such as `audio/mp4; codecs="mp4a.40.2"`, null when unknown. */
        internal fun ofMimeType(mimeType: String): MediaFormat? = when (mimeType.substringBefore(';').trim()) {
            "audio/mp4" -> M4A
            "audio/webm" -> WEBMA_OPUS
            else -> null
        }
    }
}
