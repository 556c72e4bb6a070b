// Stand-in for NewPipe Extractor's YouTube service (org.schabi.newpipe.extractor.services.youtube):
// YoutubeService with its search and stream link factories, and the YoutubeParsingHelper members
// the app calls (which client a stream URL was issued for, and that client's user agent).
package org.schabi.newpipe.extractor.services.youtube

import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.search.SearchQueryHandler

/** The YouTube service: builds search queries and reads video ids out of links. */
class YoutubeService internal constructor() {
    val searchQHFactory = YoutubeSearchQueryHandlerFactory()
    val streamLHFactory = YoutubeStreamLinkHandlerFactory()
}

/** Builds search handlers. */
class YoutubeSearchQueryHandlerFactory internal constructor() {
    /** A search for [query] narrowed by [contentFilters] ("music_songs", "music_videos", ...; empty for all); no sort order is kept. */
    fun fromQuery(query: String, contentFilters: List<String>, sortFilter: String): SearchQueryHandler =
        SearchQueryHandler(query, contentFilters)
}

/** Reads video ids out of links. */
class YoutubeStreamLinkHandlerFactory internal constructor() {
    /**
     * Only watch (v=), youtu.be, shorts and embed links give an id here. NewPipe's factory also
     * reads other forms, such as /live/ links.
     */
    private val videoId = Regex("""(?:[?&]v=|youtu\.be/|/shorts/|/embed/)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])""")

    /** The 11-character video id in [url] (watch, youtu.be, shorts or embed link); throws when there is none. */
    fun getId(url: String): String =
        videoId.find(url)?.groupValues?.get(1) ?: throw ExtractionException("No video id in $url")
}

/** Which client a stream URL belongs to, and the user agent that client sends. */
object YoutubeParsingHelper {
    internal const val ANDROID_MUSIC_VERSION = "7.27.52"

    /** True for a stream URL issued to an Android client (`c=ANDROID...`). */
    @JvmStatic
    fun isAndroidStreamingUrl(url: String): Boolean = url.contains("c=ANDROID")

    /** True for a stream URL issued to the iOS client (`c=IOS`). */
    @JvmStatic
    fun isIosStreamingUrl(url: String): Boolean = url.contains("c=IOS")

    /** True for a stream URL issued to the visionOS client (`c=VISIONOS`). */
    @JvmStatic
    fun isVisionOsStreamingUrl(url: String): Boolean = url.contains("c=VISIONOS")

    /** The Android music client's user agent, naming the locale of [localization] (default en_US). */
    @JvmStatic
    fun getAndroidUserAgent(localization: Localization?): String =
        "com.google.android.apps.youtube.music/$ANDROID_MUSIC_VERSION (Linux; U; Android 14; ${locale(localization)}) gzip"

    /** The iOS client's user agent, naming the locale of [localization] (default en_US). */
    @JvmStatic
    fun getIosUserAgent(localization: Localization?): String =
        "com.google.ios.youtube/19.45.4 (iPhone16,2; U; CPU iOS 18_1_0 like Mac OS X; ${locale(localization)})"

    /** The visionOS client's user agent (a desktop Safari one). */
    @JvmStatic
    fun getVisionOsUserAgent(localization: Localization?): String =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/18.0 Safari/605.1.15"

    /** The locale a user agent names: language_COUNTRY of [localization], en_US without one. */
    private fun locale(localization: Localization?): String =
        localization?.let { "${it.languageCode}_${it.countryCode ?: "US"}" } ?: "en_US"
}
