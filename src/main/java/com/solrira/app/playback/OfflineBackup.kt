package com.solrira.app.playback

import android.content.Context
import android.content.SharedPreferences
import androidx.media3.exoplayer.offline.Download
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.solrira.app.SolriRaApp
import com.solrira.app.data.RECOMMENDATIONS_VERSION
import com.solrira.app.data.Recommender
import com.solrira.app.data.Track
import com.solrira.app.data.YouTube
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * "Save recommendations for offline".
 *
 * When enabled, this keeps a set of tracks on the device: the user's library
 * (liked tracks and saved playlists), topped up to [size] with favourites,
 * the mix, Made For You, a seed-similar blend, and the regional and global
 * charts.
 *
 * Smart cleanup: tracks you've skipped (and not liked) are left out of the
 * library part of the set. Tracks this module downloads itself are tracked
 * separately ([autoIds]), so they can later be swept out by [sync] if they
 * drop out of the set, without ever touching the user's own downloads.
 */
object OfflineBackup {
    /**
     * init must run before any property is read, or lateinit access throws.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("offline_backup", Context.MODE_PRIVATE)
        // Remove any backup copies of known poisoned videos from storage.
        for (id in YouTube.POISONED_VIDEO_IDS) {
            // Only backup copies are removed here; a poisoned ID the user downloaded themselves
            // stays.
            if (id in autoIds) {
                autoIds = autoIds - id
                Downloads.remove(context, id, true)
            }
        }
    }

    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(value) { prefs.edit().putBoolean("enabled", value).apply() }

    /** How many tracks to keep on-device. At least 1, no upper cap. */
    var size: Int
        get() = prefs.getInt("size", 100).coerceAtLeast(1)
        set(value) { prefs.edit().putInt("size", value.coerceAtLeast(1)).apply() }

    /** Wi-Fi only (the default) vs. anything with a connection. */
    var wifiOnly: Boolean
        get() = prefs.getBoolean("wifi_only", true)
        set(value) { prefs.edit().putBoolean("wifi_only", value).apply() }

    /** Drop tracks you've skipped from the library part of the set. On by default. */
    var smartCleanup: Boolean
        get() = prefs.getBoolean("smart_cleanup", true)
        set(value) { prefs.edit().putBoolean("smart_cleanup", value).apply() }

    /** How many library tracks the last plan dropped as skipped. */
    val lastCleanedUp: Int get() = prefs.getInt("cleaned_up", 0)

    val lastRunAt: Long get() = prefs.getLong("last_run", 0L)

    /** IDs this backup downloaded itself (never a user pin) — only these get swept on a refresh. */
    var autoIds: Set<String>
        get() = prefs.getStringSet("auto_ids", emptySet()).orEmpty()
        /**
         * A new set is always assigned rather than the stored one being mutated, so the change is
         * written to preferences.
         */
        internal set(value) { prefs.edit().putStringSet("auto_ids", value).apply() }

    /** Stops treating [id] as a backup download, so a refresh won't sweep it. */
    fun claim(id: String) { if (id in autoIds) autoIds = autoIds - id }

    private const val WORK_NAME = "offline-backup"
    /**
     * 6 h × 3,600,000 ms = 21,600,000 ms.
     */
    private const val AUTO_REFRESH_MS = 6 * 60 * 60_000L
    val SIZES = listOf(500, 750, 1_000, 2_000)

    fun schedule(context: Context) {
        val work = WorkManager.getInstance(context)
        // Disabling the backup cancels the periodic work but leaves existing backup downloads on
        // the device.
        if (!enabled) { work.cancelUniqueWork(WORK_NAME); return }
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .build()
        // Runs every 12 hours, but only on an unmetered network when wifiOnly is set, and only
        // when battery and storage aren't low.
        val request = PeriodicWorkRequest.Builder(BackupWorker::class.java, 12, TimeUnit.HOURS)
            .setConstraints(constraints)
            .build()
        // UPDATE changes the existing unique work in place, so calling schedule again after a
        // settings change never stacks duplicate workers.
        work.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    suspend fun refreshOnAppStart(context: Context) {
        val music = SolriRaApp.youTubeMusic
        // Import failures are swallowed, leaving the existing playlists as they are.
        if (music.isSignedIn && System.currentTimeMillis() - music.lastImportAt > AUTO_REFRESH_MS) {
            runCatching { music.importLibrary() }.getOrNull()?.forEach { SolriRaApp.playlists.save(it) }
        }
        val spotify = SolriRaApp.spotify
        if (spotify.isSignedIn && System.currentTimeMillis() - spotify.lastImportAt > AUTO_REFRESH_MS) {
            runCatching { spotify.importLibrary() }.getOrNull()?.forEach { SolriRaApp.playlists.save(it) }
        }
        // A stored recommendations version other than 4 forces one sync,
        // regardless of the 6-hour auto-refresh window.
        val version = prefs.getInt("recommendations_version", 0)
        // A sync runs when the stored version isn't 4 or the last run is more than 6 hours old.
        if (enabled && (version != RECOMMENDATIONS_VERSION || System.currentTimeMillis() - lastRunAt > AUTO_REFRESH_MS)) {
            // The version is written only after a successful sync, so a failed sync forces another
            // attempt on the next start.
            runCatching { sync(context, true) }.onSuccess {
                prefs.edit().putInt("recommendations_version", RECOMMENDATIONS_VERSION).apply()
            }
        }
    }

    /**
     * Builds the target list, in order:
     *   0. the library — liked tracks and saved playlists, minus skipped ones
     *   1. favourites
     *   2. the mix
     *   3. Made For You: Discover Weekly, then the daily mixes
     *   4. a seed-similar blend of favourites (or of the list so far)
     *   5. regional chart, then global chart
     *
     * Steps 1-5 only run while the list is below [size], each taking at most
     * the remaining count before the taste and poisoned-video filters.
     * Duplicates are dropped across the whole chain.
     */
    suspend fun plan(): List<Track> {
        refreshYouTubeMusicLibrary()
        refreshSpotifyLibrary()
        val history = SolriRaApp.history.history.value
        val taste = SolriRaApp.taste.current
        val liked = SolriRaApp.liked.liked.value
        val target = LinkedHashMap<String, Track>()
        // "Skipped" isn't permanent: if you've since liked a track you earlier
        // skipped, you obviously like it after all — don't keep it purged.
        val likedIds = liked.map { it.id }.toSet()
        // With smart cleanup off, nothing counts as skipped, so the library goes in whole.
        val skipped = if (smartCleanup) taste.skippedIds - likedIds else emptySet()
        var skipRemoved = 0

        // This can go negative once the library alone exceeds size. That is why the unguarded take
        // calls clamp it with coerceAtLeast(0), because take rejects a negative count.
        fun needed(): Int = size - target.size

        // Library tracks go in whole, regardless of [size]; skipped ones are
        // only counted.
        fun addLibrary(tracks: List<Track>) {
            for (track in tracks) {
                if (track.id in skipped) {
                    skipRemoved++
                    continue
                }
                // putIfAbsent keeps the first occurrence, so a track stays at its earliest
                // position in the list.
                target.putIfAbsent(track.id, track)
            }
        }

        /** Adds the [tracks] that pass the taste filter and aren't poisoned videos. */
        fun addAll(tracks: List<Track>) {
            for (t in taste.filter(tracks)) {
                if (YouTube.isPoisonedVideoId(t.id, t.title)) continue
                target.putIfAbsent(t.id, t)
            }
        }

        addLibrary(liked)
        for (playlist in SolriRaApp.playlists.playlists.value) addLibrary(playlist.tracks)
        // This counts every skipped occurrence, so a track that appears in several playlists is
        // counted once for each.
        prefs.edit().putInt("cleaned_up", skipRemoved).apply()

        // Step 1 — favourites.
        addAll(Recommender.favourites(history, 100).take(needed().coerceAtLeast(0)))

        // Step 2 — the mix.
        if (needed() > 0) {
            addAll(runCatching { SolriRaApp.mix.get(history) }.getOrDefault(emptyList()).take(needed()))
        }

        // Step 3 — Made For You (personal discovery tab).
        if (needed() > 0) {
            val made = SolriRaApp.madeForYou
            val weekly = runCatching { made.discoverWeekly(history, SolriRaApp.liked.liked.value) }.getOrNull()
            addAll((weekly?.tracks ?: emptyList()).take(needed().coerceAtLeast(0)))
            for (mix in runCatching { made.dailyMixes(history) }.getOrDefault(emptyList())) {
                if (needed() > 0) addAll(mix.tracks.take(needed()))
            }
        }

        // Step 4 — seed-similar blend.
        if (needed() > 0) {
            var blendFavourites = Recommender.favourites(history, 25)
            // With no listening history, the blend is seeded from the first 25 tracks already
            // planned, which the library usually supplies.
            if (blendFavourites.isEmpty()) blendFavourites = target.values.take(25)
            // The current keys are passed so the blend can avoid tracks that are already planned.
            addAll(Recommender.blend(blendFavourites, target.keys, needed()))
        }

        // Step 5 — the country chart, then the global chart.
        if (needed() > 0) {
            val country = Locale.getDefault().getDisplayCountry(Locale.ENGLISH)
            runCatching { YouTube.countryChart(country) }.getOrNull()?.let { addAll(it.second.take(needed())) }
        }

        if (needed() > 0) {
            runCatching { YouTube.globalChart() }.getOrNull()?.let { addAll(it.second.take(needed())) }
        }

        return target.values.toList()
    }

    /** Re-imports the YouTube Music library when signed in and the last import is at least 12 hours old. */
    private suspend fun refreshYouTubeMusicLibrary() {
        val music = SolriRaApp.youTubeMusic
        // This window is 12 hours, unlike the 6-hour window used at app start.
        if (!music.isSignedIn || System.currentTimeMillis() - music.lastImportAt < 12 * 60 * 60_000L) return
        runCatching { music.importLibrary() }.getOrNull()?.forEach { SolriRaApp.playlists.save(it) }
    }

    /** Re-imports the Spotify library when signed in and the last import is at least 12 hours old. */
    private suspend fun refreshSpotifyLibrary() {
        val spotify = SolriRaApp.spotify
        if (!spotify.isSignedIn || System.currentTimeMillis() - spotify.lastImportAt < 12 * 60 * 60_000L) return
        runCatching { spotify.importLibrary() }.getOrNull()?.forEach { SolriRaApp.playlists.save(it) }
    }

    /**
     * Downloads the planned tracks that aren't downloaded yet (or whose
     * download failed) and removes backup downloads that dropped out of the
     * plan. With [fromUi] this goes through [Downloads]; otherwise it drives
     * the download manager directly.
     */
    suspend fun sync(context: Context, fromUi: Boolean) {
        val tracks = plan()
        // An empty plan returns early, with no sweep and no update to last_run, so existing backup
        // downloads are kept.
        if (tracks.isEmpty()) return
        // The download manager is used on the main thread; wait until it has
        // finished initializing before reading its downloads.
        withContext(Dispatchers.Main) {
            val manager = MediaStorage.downloadManager(context)
            // Polls every 100 ms on the main thread with no timeout, until the manager reports it
            // is initialized.
            while (!manager.isInitialized) delay(100)
            val downloads = DownloadTracker.downloads.value
            val selected = tracks.map { it.id }.toSet()
            // Any download not recorded as a backup download counts as the user's own, so it is
            // never swept and never claimed.
            val manualIds = downloads.keys - autoIds
            // Failed downloads are queued again, so each sync retries them. Completed and
            // in-progress ones are left alone.
            val toFetch = tracks.filter { !downloads.containsKey(it.id) || downloads[it.id]?.state == Download.STATE_FAILED }
            // Only backup downloads that left the plan are removed; an ID that is also a manual
            // download is kept.
            val toRemove = autoIds.filter { it !in selected && it !in manualIds }
            if (fromUi) {
                Downloads.start(context, toFetch, false)
                toRemove.forEach { Downloads.remove(context, it, false) }
            } else {
                manager.resumeDownloads()
                for (track in toFetch) manager.addDownload(Downloads.request(track))
                Downloads.prefetchLyrics(toFetch)
                toRemove.forEach { manager.removeDownload(it) }
            }
            // Newly fetched IDs join the backup set unless the user already had them, and swept
            // IDs leave it. For example, with autoIds {a,b}, toRemove [b] and toFetch [c,d] where
            // d is a manual download, the result is {a,c}.
            autoIds = autoIds - toRemove.toSet() + toFetch.map { it.id }.filter { it !in manualIds }
            prefs.edit().putLong("last_run", System.currentTimeMillis()).apply()
        }
    }

    /** The completed backup downloads, as tracks. */
    fun readyTracks(): List<Track> {
        // The ID set is read once, so the filter doesn't go back to preferences for every
        // download.
        val ids = autoIds
        return DownloadTracker.downloads.value.values
            .filter { it.request.id in ids && it.state == Download.STATE_COMPLETED }
            .mapNotNull { Track.fromBytes(it.request.data) }
    }
}
