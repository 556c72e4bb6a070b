package com.solrira.app.playback

import android.content.Context
import android.net.ConnectivityManager
import com.solrira.app.Settings
import java.util.concurrent.ConcurrentHashMap

/**
 * Decides how heavy a stream is, per song, on the click. A song is keyed in the cache
 * under the weight it will actually play at.
 *
 * A song that is already downloaded always plays at full quality.
 */
object StreamQuality {

    private var connectivity: ConnectivityManager? = null

    /** The weight each song will play at, decided once on the click. */
    private val chosen = ConcurrentHashMap<String, Level>()

    fun init(context: Context) {
        connectivity = context.getSystemService(ConnectivityManager::class.java)
    }

    val isMetered: Boolean
        get() = runCatching { connectivity?.isActiveNetworkMetered }.getOrNull() ?: false

    private fun current(): Level = if (isMetered) Settings.mobileQuality else Settings.wifiQuality

    /** How throttled a stream is; maxKbps is the bitrate ceiling passed on to the audio source. */
    enum class Level(val label: String, val detail: String, val maxKbps: Int) {
        /**
         * Int.MAX_VALUE means no ceiling.
         */
        Best("Best", "about 1.2 MB a minute", Int.MAX_VALUE),
        Balanced("Balanced", "about 0.5 MB a minute", 100),
        Saver("Data saver", "about 0.4 MB a minute", 60),
    }

    /** Call on the click. Once a song is chosen it keeps its weight until released. */
    fun forPlayback(mediaId: String): Level = chosen.getOrPut(mediaId) {
        // A song already downloaded when first chosen is pinned to Best, even on a metered
        // network.
        if (DownloadTracker.downloads.value.containsKey(mediaId)) Level.Best else current()
    }

    /** Forgets the weight chosen for a song. */
    fun release(mediaId: String) {
        // Removing a song that has no choice does nothing. The next forPlayback call decides again
        // from the current network.
        chosen.remove(mediaId)
    }

    /**
     * The cache key a song streams and files under. "Best" keeps the bare id; every other
     * weight appends "@" and its kbps ceiling, so different weights never share an entry.
     */
    fun cacheKey(mediaId: String): String = when (val level = forPlayback(mediaId)) {
        Level.Best -> mediaId
        else -> "$mediaId@${level.maxKbps}"
    }
}
