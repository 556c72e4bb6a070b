package com.solrira.app.playback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media3.common.Player
import com.solrira.app.MainActivity
import com.solrira.app.R
import com.solrira.app.Settings
import com.solrira.app.SolriRaApp
import com.solrira.app.data.toTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Shows synced lyrics on the lock screen / notification shade while playing, by
 * posting a notification that updates as the current line changes. The current
 * line is also passed on to the widget.
 */
class LyricsNotifier(
    private val context: Context,
    private val scope: CoroutineScope,
    private val player: Player,
) {
    private var job: Job? = null

    /** Restarts the lyrics loop for the current track, or clears the notification. */
    fun update() {
        // The previous loop is stopped first so only one coroutine posts for the current track.
        job?.cancel()
        // Paused playback or a disabled setting removes the notification and the widget line.
        if (!Settings.lockScreenLyrics || !player.isPlaying) {
            cancel()
            return
        }
        val track = player.currentMediaItem?.toTrack() ?: run { cancel(); return }
        job = scope.launch {
            // A failed lookup is treated the same as having no lyrics.
            val lyrics = runCatching { SolriRaApp.lyrics.find(track.id, track.title, track.artist, track.durationMs) }
                .getOrNull()
            // A lookup cut short by a newer update() ends here, so it never clears the newer track.
            ensureActive()
            val lines = lyrics?.lines?.filter { it.text.isNotBlank() }
            if (lines.isNullOrEmpty()) {
                // No synced lyrics; at least show the first plain line, then stay quiet.
                val plain = lyrics?.plain?.lineSequence()?.firstOrNull { it.isNotBlank() }
                // Plain lyrics show a single static line and no loop is started. With no lyrics at
                // all, everything is cleared.
                if (plain != null) show(plain, null, track.title + " · " + track.artist) else cancel()
                return@launch
            }
            // Starting at -2 guarantees the first pass posts, even when no line has been reached
            // yet and the index is -1.
            var lastIndex = -2
            while (isActive) {
                // Include the user's per-track sync nudge.
                val offset = Settings.lyricsOffset(track.id)
                // Lines are shown 300 ms early, shifted by the per-track offset. At position 10000
                // with offset 200, every line timed at or before 10500 counts as reached.
                val idx = lines.indexOfLast { it.timeMs <= player.currentPosition + 300L + offset }
                if (idx != lastIndex) {
                    lastIndex = idx
                    // Before the first timed line, the index is -1 and a note symbol stands in.
                    val current = lines.getOrNull(idx)?.text ?: "♪"
                    val next = lines.getOrNull(idx + 1)?.text
                    show(current, next, track.title + " · " + track.artist)
                }
                // Position is polled every 250 ms. A notification is only reposted when the line
                // index changes.
                delay(250)
            }
        }
    }

    fun cancel() {
        job?.cancel()
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        // Clearing also removes the lyric from the widget, keeping the widget and notification in
        // step.
        WidgetUpdater.updateLyric(context, null)
    }

    private fun show(current: String, next: String?, song: String) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // The channel is created on every post. Android keeps an existing channel with the same
        // id, so user-changed settings on it survive.
        val channel = NotificationChannel(CHANNEL, "Lyrics on lock screen", NotificationManager.IMPORTANCE_DEFAULT).apply {
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_music_note)
            .setContentTitle(current)
            .setContentText(next ?: song)
            .setSubText(song)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_STATUS)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()
        try {
            // Posting can throw, for example when notifications are not permitted. The update is
            // dropped, but the widget still gets the line.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (e: Throwable) {
            // Posting failed; skip this update.
        }
        // The widget gets null instead of the placeholder symbol, so it shows no lyric line.
        WidgetUpdater.updateLyric(context, current.takeIf { it != "♪" })
    }

    private companion object {
        const val CHANNEL = "lyrics_v2"
        const val NOTIFICATION_ID = 20
    }
}
