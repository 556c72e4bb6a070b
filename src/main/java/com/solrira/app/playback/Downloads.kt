package com.solrira.app.playback

import android.content.Context
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import com.solrira.app.SolriRaApp
import com.solrira.app.data.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * One helper for saving tracks offline.
 */
object Downloads {

    /** Start downloads, skipping tracks that are already completed. [claim] = true marks each
     *  track as claimed via [OfflineBackup] before queueing it. */
    fun start(context: Context, tracks: List<Track>, claim: Boolean = true) {
        // The snapshot is read once, so downloads that change state while this loop runs are
        // judged by their earlier state.
        val current = DownloadTracker.downloads.value
        prefetchLyrics(tracks)
        for (track in tracks) {
            // Claiming happens before the completed check, so tracks that are skipped are still
            // claimed.
            if (claim) OfflineBackup.claim(track.id)
            val existing = current[track.id]
            // Only completed downloads are skipped; queued, failed or in-progress ones are sent
            // again.
            if (existing != null && existing.state == Download.STATE_COMPLETED) continue
            DownloadService.sendAddDownload(
                context,
                SolriRaDownloadService::class.java,
                request(track),
                /* foreground = */ false,
            )
        }
    }

    /** Warm the lyrics cache for a track set in the background. */
    fun prefetchLyrics(tracks: List<Track>) {
        if (tracks.isEmpty()) return
        SolriRaApp.appScope.launch(Dispatchers.IO) {
            // Each call gets its own semaphore, so the limit of two applies within one call, not
            // across overlapping calls.
            val permits = Semaphore(2)
            // Small concurrency, and at most the first 200 tracks.
            tracks.take(200).map { track ->
                launch {
                    permits.withPermit { SolriRaApp.lyrics.prefetch(track) }
                }
            }
        }
    }

    /** Remove an offline track. [claim] = true marks the id as claimed via [OfflineBackup]
     *  before removing it. */
    fun remove(context: Context, id: String, claim: Boolean = true) {
        if (claim) OfflineBackup.claim(id)
        DownloadService.sendRemoveDownload(
            context,
            SolriRaDownloadService::class.java,
            id,
            /* foreground = */ false,
        )
    }

    /**
     * Request id and cache key are both track.id, which lets remove(id) address the same download.
     */
    fun request(track: Track): DownloadRequest =
        DownloadRequest.Builder(track.id, track.toMediaItem().localConfiguration!!.uri)
            .setCustomCacheKey(track.id)
            .setData(track.toBytes())
            .build()
}
