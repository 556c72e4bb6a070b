package com.solrira.app.playback

import com.solrira.app.data.MusicVibe
import com.solrira.app.data.Track
import com.solrira.app.data.VibeType

/**
 * Keep the queue cohesive: order tracks by descending vibe cohesion with the current track.
 */
internal fun sortByCohesion(
    tracks: Iterable<Track>,
    currentTitle: String,
    currentArtist: String,
    currentVibe: VibeType,
): List<Track> =
    tracks.sortedByDescending {
        // sortedByDescending is stable, so tracks with equal cohesion scores keep their input
        // order; e.g. scores 3, 5, 3 become 5, 3, 3.
        MusicVibe.scoreCohesion(it, currentTitle, currentArtist, currentVibe)
    }
