/*
 * Posts a single notification that sends a media-play key through MediaButtons when tapped. The
 * channel is registered on every call, so show works without any separate setup step.
 */
package com.solrira.app.playback

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.solrira.app.R

/**
 * A "resume where you left off" notification. Posting failures are swallowed, so it just
 * does not appear when it can't be shown.
 */
object ResumeNotification {
    /**
     * A fixed ID means a repeated show replaces the earlier notification instead of stacking a
     * second one.
     */
    private const val ID = 30
    private const val CHANNEL = "resume"

    fun show(context: Context, title: String = "Tap to resume SolriRa") {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does nothing harmful, so calling it every time
        // guarantees it exists before notify.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Resume playback", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Auto-cancel removes the notification once the user taps it.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_play)
            .setContentTitle(title)
            .setContentText("Picks up where you left off.")
            .setContentIntent(MediaButtons.pendingIntent(context, KeyEvent.KEYCODE_MEDIA_PLAY))
            .setAutoCancel(true)
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(ID, notification) }
    }
}
