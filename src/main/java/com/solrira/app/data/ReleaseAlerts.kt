package com.solrira.app.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.solrira.app.MainActivity
import com.solrira.app.R
import com.solrira.app.Settings
import com.solrira.app.SolriRaApp

import java.util.concurrent.TimeUnit

/**
 * Opt-in "new from your artists" notifications. A single unique periodic job looks up new releases
 * from the user's top artists and notifies about ones not seen before.
 */
object ReleaseAlerts {
    private const val CHANNEL = "releases"

    private const val WORK_NAME = "release-alerts"

    private fun prefs(context: Context) = context.getSharedPreferences("release_alerts", Context.MODE_PRIVATE)

    /** Schedule/cancel the periodic check from the enabled bit. */
    fun schedule(context: Context) {
        val wm = WorkManager.getInstance(context)
        // Turning the setting off also clears every notification this app has posted, not only
        // release alerts.
        if (!Settings.releaseAlerts) { wm.cancelUniqueWork(WORK_NAME); NotificationManagerCompat.from(context).cancelAll(); return }
        val request = PeriodicWorkRequest.Builder(ReleaseAlertWorker::class.java, 12, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
        // KEEP leaves an already scheduled job and its timing untouched, so calling this on every
        // launch does not reset the 12-hour period.
        wm.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    private const val MAX_ALERTS = 3   // a poll should never carpet-bomb the shade
    private const val MAX_SEEN = 600

    suspend fun check(context: Context) {
        val topArtists = SolriRaApp.history.history.value.filter { !it.seed }.let { h ->
            val taste = SolriRaApp.taste.current
            Recommender.topArtists(h, 8).filter { !taste.isHiddenArtist(it) }
        }
        if (topArtists.isEmpty()) return

        val p = prefs(context)
        val seen = p.getStringSet("seen", emptySet()).orEmpty()
        val baseline = p.getStringSet("artists", emptySet()).orEmpty()
        val thisYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)

        // Gather EVERY sighting this poll (not just the first artist that has one)…
        val newRels = mutableListOf<Release>()
        val nextSeen = seen.toMutableSet()
        val nextArtists = baseline.toMutableSet()
        for (artist in topArtists) {
            val rels = runCatching { MusicSearch.newReleases(listOf(artist), thisYear) }
                .getOrNull() ?: continue   // network hiccup: skip, stay unbaselined, retry later
            // Filtered against the stored set, not nextSeen, so a release listed under two artists
            // can still be collected twice; the distinctBy below removes that.
            val unseenRels = rels.filter { it.ref.url !in seen }
            // …but only notify for an artist we already watched a previous poll. First sighting = bank silently.
            if (artist.lowercase() in baseline) newRels += unseenRels
            // Every release seen this poll is marked, not just unseen ones, so an artist's whole
            // current catalog becomes the baseline. They move to the end, so the cap below drops
            // releases no longer listed rather than current ones.
            val urls = rels.map { it.ref.url }
            nextSeen -= urls; nextSeen += urls   // baseline the whole catalog so later drops stand out
            nextArtists += artist.lowercase()
        }
        p.edit()
            .putStringSet("seen", nextSeen.toList().takeLast(MAX_SEEN).toSet())
            .putStringSet("artists", nextArtists)
            .apply()
        // Deduped by URL and capped at MAX_ALERTS, so at most three notifications fire per poll,
        // in top-artist order.
        newRels.distinctBy { it.ref.url }.take(MAX_ALERTS).forEach { notify(context, it) }
    }

    private fun notify(context: Context, release: Release) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating an existing channel again changes nothing, so calling this on every notify is
        // harmless.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "New releases", NotificationManager.IMPORTANCE_DEFAULT))
        // Deep-link into the app so one tap opens the new playlist in-app; the ref fields travel in the
        // intent itself, so the action is self-contained (not in-memory state).
        val r = release.ref
        val open = Intent(context, MainActivity::class.java).apply {
            action = "com.solrira.app.OPEN_RELEASE"
            putExtra(EXTRA_URL, r.url); putExtra(EXTRA_NAME, r.name)
            putExtra(EXTRA_OWNER, r.owner); putExtra(EXTRA_IMAGE, r.imageUrl)
        }
        // The URL hash is the request code, so each release gets its own PendingIntent; reusing
        // one code would overwrite the extras of another alert.
        val pi = PendingIntent.getActivity(context, r.url.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_music_note)
            .setContentTitle("New ${release.kind.ifBlank { "release" }.lowercase()} from ${r.owner ?: "an artist you play"}")
            .setContentText(r.name)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(r.url.hashCode(), n) }
    }

    // Extras the notification tap carries, consumed by MainActivity to open the new playlist in-app.
    const val EXTRA_URL = "release_url"
    const val EXTRA_NAME = "release_name"
    const val EXTRA_OWNER = "release_owner"
    const val EXTRA_IMAGE = "release_image"
}
