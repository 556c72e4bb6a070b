/*
 * Swaps which player the media library session exposes as Cast availability changes: the remote
 * Cast player while a session exists, otherwise the service's ExoPlayer.
 */
package com.solrira.app.playback

import androidx.media3.cast.RemoteCastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.session.MediaLibraryService.MediaLibrarySession

internal class CastSessionListener(
    private val libSession: MediaLibrarySession,
    private val remotePlayer: RemoteCastPlayer,
    private val service: PlaybackService,
) : SessionAvailabilityListener {
    override fun onCastSessionAvailable() {
        libSession.player = remotePlayer
    }

    override fun onCastSessionUnavailable() {
        libSession.player = service.exoPlayer
    }
}
