package com.solrira.app.playback

import android.content.Context
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * Dual-player crossfade. ExoPlayer has no real overlap, so a second "tail" player plays out
 * the end of track N while the main player has already moved on to track N+1; the tail's
 * volume ramps down over the fade window and it is released when the fade completes.
 */
class Crossfader(private val context: Context, private val main: ExoPlayer) {

    private var tail: ExoPlayer? = null
    private var fading = false
    private var fadeStartedAt = 0L

    /** Id of the track fading *in* during the overlap window. */
    var fadingInId: String? = null
        private set
    private var preparedFor: String? = null

    /** Call from a periodic tick to advance the crossfade. */
    fun tick(fadeMs: Long) {
        if (fading) {
            val t = tail ?: return
            // Progress is elapsed fraction of the window. For example, 1500 ms into a 3000 ms fade
            // gives 0.5 and volume 0.5.
            val progress = (SystemClock.elapsedRealtime() - fadeStartedAt).toFloat() / fadeMs
            // The fade ends when the window elapses or the tail track ends, whichever comes first.
            if (!(progress >= 1f) && t.playbackState != Player.STATE_ENDED) {
                t.volume = 1f - progress
                return
            }
            release()
            return
        }

        val current = main.currentMediaItem ?: return
        val dur = main.duration
        // There is nothing to fade into with an unknown duration, no next item, or repeat-one.
        if (dur <= 0 || !main.hasNextMediaItem() || main.repeatMode == Player.REPEAT_MODE_ONE) return
        val remaining = dur - main.currentPosition

        // Stage the current track's ending on the tail player a bit before the fade window opens.
        if (remaining <= fadeMs + PREPARE_AHEAD_MS && preparedFor != current.mediaId) {
            // Any earlier tail is released before a new player is built, so at most one tail
            // exists.
            release()
            val t = ExoPlayer.Builder(context)
                .setMediaSourceFactory(DefaultMediaSourceFactory(MediaStorage.playbackDataSourceFactory(context)))
                .setAudioAttributes(
                    AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                    /* handleAudioFocus = */ false, // main player owns audio focus
                ).build()
                .also { it.setMediaItem(current, (dur - fadeMs).coerceAtLeast(0)); it.playWhenReady = false; it.prepare() }
            tail = t
            preparedFor = current.mediaId
        }

        // Requiring preparedFor to match keeps a tail staged for another track from being used.
        if (remaining <= fadeMs && preparedFor == current.mediaId && tail != null) {
            // Begin the fade at the current position.
            tail!!.seekTo(main.currentPosition)
            tail!!.volume = 1f
            tail!!.play()
            fading = true
            fadeStartedAt = SystemClock.elapsedRealtime()
            // The incoming id is set before the seek: the seek's transition callback checks it
            // and would otherwise release the tail.
            fadingInId = main.getMediaItemAt(main.nextMediaItemIndex).mediaId
            // Main jumps to the next item while the tail plays out the end of the old track.
            main.seekToNextMediaItem() // advance main's queue position under the tail
        }
    }

    fun release() {
        tail?.release()
        tail = null
        // Clearing preparedFor lets the same track be staged again later, for example after a seek
        // back.
        preparedFor = null
        fading = false
        fadingInId = null
    }

    private companion object {
        const val PREPARE_AHEAD_MS = 5_000L
    }
}
