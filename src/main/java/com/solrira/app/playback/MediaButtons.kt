package com.solrira.app.playback

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import androidx.core.content.ContextCompat
import androidx.media3.common.util.Util
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

/**
 * Dispatches media button key events to [PlaybackService].
 */
object MediaButtons {
    /**
     * @param context the app's [Context]
     * @param keyCode a KEYCODE_* constant from [KeyEvent] (e.g. KEYCODE_MEDIA_PLAY_PAUSE)
     * @return a PendingIntent that, once sent, delivers that key to the playback service
     */
    fun pendingIntent(context: Context, keyCode: Int): PendingIntent {
        // Only ACTION_DOWN is sent, so the service sees a single press with no matching release.
        val intent = Intent(Intent.ACTION_MEDIA_BUTTON)
            .setComponent(
                ComponentName(
                    context,
                    PlaybackService::class.java
                )
            )
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        // The key code doubles as the request code, so each key gets its own PendingIntent; with
        // one shared code, FLAG_IMMUTABLE would hand back the first intent's extras for every key.
        return PendingIntent.getForegroundService(
            context,
            keyCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Connects a [MediaController] to the playback session asynchronously, then hands off to
     * media3's [Util.handlePlayPauseButtonAction] and releases the controller.
     *
     * @param context the app's [Context]
     */
    fun togglePlayPause(context: Context) {
        // The token names the service component, so the session is found without an existing
        // controller.
        val token = SessionToken(
            context,
            ComponentName(context, PlaybackService::class.java)
        )
        // The controller is built asynchronously, so nothing can be touched until the future
        // completes.
        val future = MediaController.Builder(context, token).buildAsync()
        future.addListener({
            // runCatching: buildAsync() reports failure by throwing out of .get(), not via a null result.
            val controller = runCatching { future.get() }.getOrNull() ?: return@addListener
            Util.handlePlayPauseButtonAction(controller)
            // Released right after one action so that each toggle does not leave a session
            // connection open.
            controller.release()
        }, ContextCompat.getMainExecutor(context))
    }
}
