package com.solrira.app.playback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Fades the output over the last 15 seconds before the sleep timer's end, then pauses when
 * it hits and restores the volume once playback has stopped.
 */
internal suspend fun PlaybackService.watchSleepTimer(
    scope: CoroutineScope,
    state: SleepTimer.State,
) {
    while (scope.isActive) {
        // The cast throws if the state is not At, so callers must only start this watch for a
        // timed sleep.
        val endsAt = (state as SleepTimer.State.At).endsAt
        val remaining = endsAt - System.currentTimeMillis()
        if (remaining <= 0L) {
            player.pause()
            exoPlayer.volume = AudioSettings.volume
            SleepTimer.cancel()
            return
        }
        if (remaining < SleepTimer.FADE_MS) {
            // Linear fade: 7,500 ms left gives a factor of 0.5, so half the configured volume.
            val factor = (remaining.toFloat() / SleepTimer.FADE_MS).coerceIn(0f, 1f)
            exoPlayer.volume = AudioSettings.volume * factor
        }
        // Polling every quarter second keeps the fade smooth and the pause within about 250 ms of
        // the deadline.
        delay(250L)
    }
}
