/*
 * Lazily creates and keeps one database provider, one download cache and one DownloadManager for
 * the whole process. The DownloadManager writes fetched media into the download cache, and
 * playback data sources read from that same cache. When data isn't cached, playback falls back to
 * an OkHttp source whose requests first pass through StreamResolver. The accessors are
 * synchronized, so concurrent callers share a single instance of each object. The provider and
 * cache are built by whichever accessor needs them first.
 */
package com.solrira.app.playback

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.offline.DownloadManager
import com.solrira.app.SolriRaApp
import java.io.File
import java.util.concurrent.Executors

/** Single [SimpleCache]-based offline store + the cached-download [DownloadManager]. */
object MediaStorage {

    /** LRU-capped cache for streamed media. */
    private const val STREAM_CACHE_BYTES = 512L shl 20
    private var streamCache: SimpleCache? = null

    @Synchronized
    private fun streamCache(context: Context): SimpleCache {
        if (streamCache == null) {
            streamCache = SimpleCache(
                File(context.cacheDir, "stream-cache"),
                LeastRecentlyUsedCacheEvictor(STREAM_CACHE_BYTES),
                databaseProvider(context),
            )
        }
        return streamCache!!
    }

    /** Bytes held by the stream cache; streaming doesn't fill one, so this is always 0. */
    fun streamCacheBytes(context: Context): Long = 0L

    /** Wipe the stream cache directory. */
    fun clearStreamCache(context: Context) {
        // runCatching swallows any exception, and the Boolean from deleteRecursively, which is
        // false on a partial delete, is ignored too.
        runCatching {
            File(context.cacheDir, "stream-cache").deleteRecursively()
        }
    }

    /**
     * Shared by every SimpleCache and the DownloadManager, so cache metadata and the download
     * index live in one database.
     */
    private var databaseProvider: StandaloneDatabaseProvider? = null

    private var cache: SimpleCache? = null

    private var downloadManager: DownloadManager? = null

    @Synchronized
    private fun databaseProvider(context: Context): StandaloneDatabaseProvider {
        // applicationContext keeps this process-wide singleton from holding on to an Activity or
        // Service.
        if (databaseProvider == null) databaseProvider = StandaloneDatabaseProvider(context.applicationContext)
        return databaseProvider!!
    }

    @Synchronized
    private fun cache(context: Context): SimpleCache {
        if (cache == null) {
            // getExternalFilesDir returns null when external storage is unavailable, so files then
            // go under internal filesDir.
            val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "downloads")
            // NoOpCacheEvictor never drops data on its own, so downloads stay until removed. The
            // null check keeps a second SimpleCache from opening the same directory.
            cache = SimpleCache(dir, NoOpCacheEvictor(), databaseProvider(context))
            // Drop this resource's cached data; failures are ignored.
            runCatching { cache!!.removeResource("jWlBU7AijDE") }
        }
        return cache!!
    }

    /**
     * forDownload is handed to StreamResolver, which resolves each request before OkHttp opens it.
     */
    private fun networkFactory(forDownload: Boolean): DataSource.Factory =
        ResolvingDataSource.Factory(
            OkHttpDataSource.Factory(SolriRaApp.http),
            StreamResolver(forDownload),
        )

    /** Playback reads from the download cache and otherwise goes to the network. */
    fun playbackDataSourceFactory(context: Context): DataSource.Factory {
        // Deletes the stream-cache directory every time a playback factory is built.
        clearStreamCache(context)
        // With no write sink, network bytes fetched during playback are not stored. Only data the
        // DownloadManager wrote is served from the cache.
        return CacheDataSource.Factory()
            .setCache(cache(context))
            .setCacheWriteDataSinkFactory(null)  // read the *downloaded* cache (offline files), never write
            .setUpstreamDataSourceFactory(networkFactory(forDownload = false))
    }

    @Synchronized
    fun downloadManager(context: Context): DownloadManager {
        if (downloadManager == null) {
            // The download pool has 3 threads, matching maxParallelDownloads. DownloadTracker is
            // attached once, when the manager is created.
            downloadManager = DownloadManager(
                context.applicationContext,
                databaseProvider(context),
                cache(context),
                networkFactory(forDownload = true),
                Executors.newFixedThreadPool(3),
            ).apply { maxParallelDownloads = 3; DownloadTracker.attach(this) }
        }
        return downloadManager!!
    }
}
