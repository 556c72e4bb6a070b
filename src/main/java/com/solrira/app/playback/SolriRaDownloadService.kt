package com.solrira.app.playback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler
import com.solrira.app.R
import com.solrira.app.Settings

/**
 * Runs offline downloads with a quiet foreground notification on a silent,
 * minimum-importance, non-badged channel.
 */
class SolriRaDownloadService : DownloadService(
    NOTIFICATION_ID,
    DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    CHANNEL_ID,
    R.string.downloads,
    0,
) {

    // Created on first use.
    private val notificationHelper by lazy {
        // Deferred until first use, when the service Context is ready for the notification helper.
        DownloadNotificationHelper(this, CHANNEL_ID)
    }

    override fun onCreate() {
        // The channel must exist before the foreground notification is posted; recreating an
        // existing channel ID is harmless, though its settings cannot be changed after creation.
        super.onCreate()
        // Silent, minimum-importance, non-badged channel.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Silent background downloads"
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            },
        )
    }

    override fun getDownloadManager(): DownloadManager = MediaStorage.downloadManager(this)

    // No requirement-based scheduler.
    override fun getScheduler(): Scheduler? = null

    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int,
    ): Notification {
        // The setting is read every time a notification is built, so changes apply on the next
        // update.
        if (!Settings.showDownloadNotification) {
            // User opted out of download notifications: a foreground service still
            // needs one, so post a silent, minimal one.
            return NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_download)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setOngoing(false)
                .setSilent(true)
                .setShowWhen(false)
                .setGroup("downloads_silent")
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                .build()
        }
        // No content intent and no message: the notification has no tap target.
        return notificationHelper
            .buildProgressNotification(this, R.drawable.ic_download, null, null, downloads, notMetRequirements)
            .also { it.priority = Notification.PRIORITY_MIN }
    }

    private companion object {
        /**
         * A new channel ID is needed for changed importance or sound, because an existing channel
         * keeps the settings it was created with.
         */
        const val CHANNEL_ID = "downloads_v2"
        const val NOTIFICATION_ID = 2
    }
}
