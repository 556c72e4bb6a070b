/*
 * Prepares app-wide state once per process, when Android creates the application object. onCreate
 * first runs one-shot cleanup blocks gated by an integer in the "app_meta" preferences. It then
 * builds one shared OkHttpClient and passes it to the network-facing components, constructs the
 * file-backed stores under filesDir, and initialises the singleton helpers. The results are
 * published through companion lateinit properties, so code that reads them before onCreate has
 * assigned them gets UninitializedPropertyAccessException. Finally it sets up a notification
 * channel and starts update and backup work on a long-lived coroutine scope.
 */
package com.solrira.app

import android.app.Application
import com.solrira.app.data.AutoUpdater
import com.solrira.app.data.Charts
import com.solrira.app.data.CloudSync
import com.solrira.app.data.CollabPlaylists
import com.solrira.app.data.HistoryStore
import com.solrira.app.data.LikedStore
import com.solrira.app.data.LinkImporter
import com.solrira.app.data.ListenLog
import com.solrira.app.data.LyricsRepository
import com.solrira.app.data.MadeForYouRepository
import com.solrira.app.data.MixRepository
import com.solrira.app.data.PlaylistStore
import com.solrira.app.data.ReleaseAlerts
import com.solrira.app.data.SearchHistory
import com.solrira.app.data.SpotifyAccount
import com.solrira.app.data.TasteStore
import com.solrira.app.data.Updater
import com.solrira.app.data.YouTube
import com.solrira.app.data.YouTubeMusicAccount
import com.solrira.app.playback.AudioSettings
import com.solrira.app.playback.OfflineBackup
import com.solrira.app.playback.SongArchiver
import com.solrira.app.playback.StreamQuality
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class SolriRaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else, so the init calls below and any code they trigger can
        // already reach instance.
        instance = this

        // One-time cleanup of stale files, caches, downloads and player
        // databases left by older versions.
        val metaPrefs = getSharedPreferences("app_meta", MODE_PRIVATE)
        // The marker defaults to 0 when absent, so a fresh install runs this block too. It stores
        // 102 at the end, and apply() updates the in-memory preferences at once, so the 106 check
        // below then reads 102 and also runs. On later launches the value is at least 106, and
        // neither block repeats.
        if (metaPrefs.getInt("last_version_code", 0) < 102) {
            // Each step is wrapped in runCatching, so a failing delete or read is swallowed and
            // the remaining steps still run. The marker is written whether or not any step failed.
            runCatching { File(filesDir, "queue.json").delete() }
            runCatching { File(filesDir, "daily_mix.json").delete() }
            runCatching { File(filesDir, "daily_mixes.json").delete() }
            runCatching { File(filesDir, "discover_weekly.json").delete() }
            // Scrub known junk tracks (by id or title text) from history and
            // the listen log so they can't be recommended.
            val devDjIds = setOf("jWlBU7AijDE", "SFewjgkAcbc", "-tnniFRUMis", "BKveACLUFbU", "i86Ei6BYPag", "xu82LR_KRiU", "xj_Kw-w23tQ", "EmLNsOEBn_k", "QreSEnugpkQ", "hIVm_ML0eao")
            // True when the text contains any listed id or, after lowercasing, one of the listed
            // phrases; the first two words must both appear.
            fun isBadText(s: String): Boolean {
                if (devDjIds.any { s.contains(it) }) return true
                val low = s.lowercase()
                return (low.contains("andaaz") && low.contains("karam")) || low.contains("buzeira") || low.contains("tipo insta")
            }
            runCatching {
                val f = File(filesDir, "history.json")
                // The match is tested on the whole file text, so a single matching entry deletes
                // the entire history file rather than just that entry.
                if (f.exists() && isBadText(f.readText())) f.delete()
            }
            runCatching {
                val f = File(filesDir, "listens.jsonl")
                if (f.exists()) {
                    // The listen log is line-oriented, so only matching lines are dropped.
                    // Example: three lines with one match leave two lines joined by a newline plus
                    // a trailing newline. If every line matches, the file is rewritten empty with
                    // no newline.
                    val kept = f.readLines().filter { !isBadText(it) }
                    f.writeText(kept.joinToString("\n", postfix = if (kept.isNotEmpty()) "\n" else ""))
                }
            }
            runCatching { getSharedPreferences("chart_songs", MODE_PRIVATE).edit().clear().apply() }
            // Drop cached YouTube/Spotify mappings.
            runCatching { getSharedPreferences("spotify_matches", MODE_PRIVATE).edit().clear().apply() }
            runCatching { getSharedPreferences("preferences_spotify_matches", MODE_PRIVATE).edit().clear().apply() }
            runCatching { getSharedPreferences("song_archiver_v4", MODE_PRIVATE).edit().clear().apply() }
            runCatching { getSharedPreferences("offline_backup", MODE_PRIVATE).edit().clear().apply() }
            // getExternalFilesDir returns null when shared storage is unavailable, and this then
            // falls back to internal storage. The next step clears the internal copy either way.
            runCatching { (getExternalFilesDir(null) ?: filesDir).resolve("downloads").deleteRecursively() }
            runCatching { filesDir.resolve("downloads").deleteRecursively() }
            runCatching { cacheDir.resolve("stream-cache").deleteRecursively() }
            runCatching { deleteDatabase("exoplayer_internal.db") }
            runCatching { deleteDatabase("exoplayer_internal.db-journal") }
            runCatching { deleteDatabase("exoplayer_internal.db-wal") }
            runCatching { deleteDatabase("exoplayer_internal.db-shm") }
            // apply() writes asynchronously, so a crash right after could leave the marker
            // unsaved, and the block would run again on the next launch.
            metaPrefs.edit().putInt("last_version_code", 102).apply()
        }
        // One-time: clear the cached Spotify matches and the stream cache again.
        if (metaPrefs.getInt("last_version_code", 0) < 106) {
            runCatching { getSharedPreferences("spotify_matches", MODE_PRIVATE).edit().clear().apply() }
            runCatching { getSharedPreferences("preferences_spotify_matches", MODE_PRIVATE).edit().clear().apply() }
            runCatching { cacheDir.resolve("stream-cache").deleteRecursively() }
            metaPrefs.edit().putInt("last_version_code", 106).apply()
        }

        // Built once and shared with the YouTube, lyrics, link-import, update and account
        // components, so they all use one connection pool and the same timeouts.
        http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            // readTimeout = max idle gap between bytes, NOT total duration, so
            // long audio streams keep flowing while still failing fast on a
            // genuinely stalled connection.
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        // Runs after the cleanup blocks, so on a launch where they fire it receives the freshly
        // cleared match preferences.
        YouTube.init(http, getSharedPreferences("spotify_matches", MODE_PRIVATE))
        // Remove the old "spotify" preferences file.
        deleteSharedPreferences("spotify")
        lyrics = LyricsRepository(http, File(filesDir, "lyrics"))
        playlists = PlaylistStore(File(filesDir, "playlists.json"))
        history = HistoryStore(File(filesDir, "history.json"))
        mix = MixRepository(File(filesDir, "daily_mix.json"))
        madeForYou = MadeForYouRepository(filesDir)
        liked = LikedStore(File(filesDir, "liked.json"))
        taste = TasteStore(File(filesDir, "taste.json"))
        Charts.init(getSharedPreferences("chart_songs", MODE_PRIVATE))
        // Streaming quality preference and the on-device listen log.
        StreamQuality.init(this)
        listenLog = ListenLog(File(filesDir, "listens.jsonl"))
        // Restore saved audio settings.
        AudioSettings.init(this)

        importer = LinkImporter(http)
        updater = Updater(http)
        // Set before SearchHistory is built, and both use the same "settings" preferences file.
        Settings.prefs = getSharedPreferences("settings", MODE_PRIVATE)
        searchHistory = SearchHistory(Settings.prefs)
        youTubeMusic = YouTubeMusicAccount(getSharedPreferences("ytm_account", MODE_PRIVATE))
        spotify = SpotifyAccount(getSharedPreferences("spotify_account", MODE_PRIVATE), http)
        CloudSync.init(this)
        OfflineBackup.init(this)
        AutoUpdater.init(this)
        CollabPlaylists.init(this)
        SongArchiver.init(this)
        // Replace the old downloads channel with a silent, minimal-importance one.
        val manager = getSystemService(android.app.NotificationManager::class.java)
        // Recreating an existing channel id does not change its importance. The silent settings
        // therefore take effect only under the new id, and the old id is removed on every launch.
        manager?.deleteNotificationChannel("downloads") // clears the old channel
        // getSystemService can return null, and no channel is created in that case.
        if (manager != null) {
            val ch = android.app.NotificationChannel(
                "downloads_v2",
                "Downloads",
                android.app.NotificationManager.IMPORTANCE_MIN,
            ).apply {
                description = "Silent background downloads"
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            }
            manager.createNotificationChannel(ch)
        }
        // Check for an app update on launch.
        appScope.launch {
            // appScope uses Dispatchers.Main, so this check starts on the main thread. Its
            // SupervisorJob keeps a failure here from cancelling the backup refresh launched
            // below.
            AutoUpdater.checkAndDownload(this@SolriRaApp)
        }
        // Scheduling is separate from the immediate refresh that runs next on the IO dispatcher.
        OfflineBackup.schedule(this)
        // Refresh the imported libraries and the offline backup, off the main thread.
        appScope.launch(Dispatchers.IO) { OfflineBackup.refreshOnAppStart(this@SolriRaApp) }
        // Schedule new-release alerts.
        ReleaseAlerts.schedule(this)
    }

    /**
     * Process-wide access points. The private setters mean only onCreate assigns them, and the
     * values stay in place for the life of the process.
     */
    companion object {
        lateinit var instance: SolriRaApp
            private set
        /** App-lifetime scope for work that must outlive any single screen. */
        val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        lateinit var http: OkHttpClient
            private set
        lateinit var lyrics: LyricsRepository
            private set
        lateinit var playlists: PlaylistStore
            private set
        lateinit var history: HistoryStore
            private set
        lateinit var mix: MixRepository
            private set
        lateinit var madeForYou: MadeForYouRepository
            private set
        lateinit var liked: LikedStore
            private set
        lateinit var taste: TasteStore
            private set
        lateinit var listenLog: ListenLog
            private set
        lateinit var importer: LinkImporter
            private set
        lateinit var updater: Updater
            private set
        lateinit var searchHistory: SearchHistory
            private set
        lateinit var youTubeMusic: YouTubeMusicAccount
            private set
        lateinit var spotify: SpotifyAccount
            private set
    }
}
