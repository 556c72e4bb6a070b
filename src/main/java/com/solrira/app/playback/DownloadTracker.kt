/*
 * Keeps a StateFlow of request id to Download. attach registers a listener that reloads the whole
 * map on initialization and adds or drops single entries on change or removal. refreshProgress
 * merges the manager's current downloads in, so that byte progress shows between change events; it
 * does nothing before attach.
 */
package com.solrira.app.playback

import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide, UI-visible mirror of the offline [DownloadManager] catalog, republished
 * whenever a download changes or is removed.
 */
object DownloadTracker {
    private val state = MutableStateFlow<Map<String, Download>>(emptyMap())
    val downloads: StateFlow<Map<String, Download>> = state.asStateFlow()

    private var manager: DownloadManager? = null

    /** Wire [downloadManager]'s catalog into [downloads]. */
    fun attach(downloadManager: DownloadManager) {
        manager = downloadManager
        downloadManager.addListener(object : DownloadManager.Listener {
            override fun onInitialized(downloadManager: DownloadManager) = reload(downloadManager)
            override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
                // Upsert by request id, so a later change replaces the earlier entry.
                state.update { it + (download.request.id to download) }
            }
            override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
                state.update { it - download.request.id }
            }
        })
        // The manager may already be initialized, in which case onInitialized will not come again,
        // so load now.
        if (downloadManager.isInitialized) reload(downloadManager)
    }

    /** Pull live byte progress for active downloads into [downloads]. */
    fun refreshProgress() {
        val cur = manager?.currentDownloads ?: return
        if (cur.isEmpty()) return
        val progressById = cur.associateBy { it.request.id }
        state.update { it + progressById }
    }

    private fun reload(dm: DownloadManager) {
        val latest = mutableMapOf<String, Download>()
        dm.downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) latest[cursor.download.request.id] = cursor.download
        }
        // Replaces rather than merges, so entries no longer in the index disappear.
        state.value = latest
    }
}
