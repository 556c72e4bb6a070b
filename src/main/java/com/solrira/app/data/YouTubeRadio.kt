/*
 * Builds a radio track list for a video id by trying sources in order: YouTube Music watch-next,
 * the RDAMVM mix playlist, then artist and title searches. The first source to yield at least 5
 * filtered tracks is returned alone. Each network call sits in runCatching, so a failure just
 * moves on to the next source. Otherwise all collected results are merged; only an empty merge
 * triggers one final search.
 */
package com.solrira.app.data

import org.schabi.newpipe.extractor.playlist.PlaylistInfo

internal suspend fun radio(videoId: String): List<Track> {
    // Method 1: YouTube Music's own "watch next" radio.
    // Used only when it yields at least 5 legitimate music tracks.
    val watchNext = runCatching {
        MusicSearch.watchNext(videoId).first
    }.getOrNull()
        ?.filter { it.isLegitimateMusicTrack() }
    if (!watchNext.isNullOrEmpty() && watchNext.size >= 5) {
        // The seed id is removed after the count, so a list of 5 that includes the seed returns
        // only 4 tracks.
        return watchNext.filter { it.id != videoId }
    }

    // Method 2: YouTube Music mix playlist (RDAMVM + video id).
    val relatedMix = runCatching {
        val url = "https://music.youtube.com/playlist?list=RDAMVM$videoId"
        val info = PlaylistInfo.getInfo(YouTube.service, url)
        info.relatedItems
            .mapNotNull { with(YouTube) { it.toTrack() } }
            .filter { it.id != videoId && it.isLegitimateMusicTrack() }
    }.getOrNull()
    if (!relatedMix.isNullOrEmpty() && relatedMix.size >= 5) return relatedMix

    // Method 3: Vibe / Search based radio.
    // Looks up the current track first so we can detect its musical vibe.
    val track = runCatching { YouTube.track(videoId) }.getOrNull()
    val vibeTracks = mutableListOf<Track>()
    if (track != null) {
        val vibe = MusicVibe.detectVibe(track.title, track.artist)
        // Keeps the first credited name: "A & B, C" becomes "A & B" after the comma split, then
        // "A" after trimming.
        val artist = track.artist.substringBefore(",").substringBefore("&").trim()

        if (artist.isNotBlank() && artist != "Unknown Artist") {
            // Search for the primary artist's radio
            val artistRadio = runCatching { YouTube.searchSongs("$artist radio") }.getOrDefault(emptyList())
            vibeTracks.addAll(artistRadio.filter { it.id != videoId && it.isLegitimateMusicTrack() })

            // Fewer than 10 hits adds a vibe-based query; duplicates are allowed here and removed
            // in the merge below.
            if (vibeTracks.size < 10) {
                val moreVibe = runCatching {
                    YouTube.searchSongs(MusicVibe.fallbackSearchQuery(artist, vibe))
                }.getOrDefault(emptyList())
                vibeTracks.addAll(moreVibe.filter { it.id != videoId && it.isLegitimateMusicTrack() })
            }
        }

        if (track.title.isNotBlank() && vibeTracks.size < 10) {
            val titleRadio = runCatching { YouTube.searchSongs(track.title) }.getOrDefault(emptyList())
            vibeTracks.addAll(titleRadio.filter { it.id != videoId && it.isLegitimateMusicTrack() })
        }
    }

    // Watch-next and mix results that missed their threshold are reused here; distinctBy keeps the
    // first occurrence, so earlier sources win.
    val combined = (watchNext.orEmpty() + relatedMix.orEmpty() + vibeTracks)
        .distinctBy { it.id }
        .filter { it.id != videoId && it.isLegitimateMusicTrack() }
    if (combined.isNotEmpty()) {
        return combined
    }

    // Method 4: General fallback based on artist or vibe
    return if (track != null) {
        // Uses the full artist string, unlike the trimmed primary artist above.
        val vibe = MusicVibe.detectVibe(track.title, track.artist)
        val query = MusicVibe.fallbackSearchQuery(track.artist, vibe)
        runCatching { YouTube.searchSongs(query) }.getOrDefault(emptyList())
            .filter { it.id != videoId && it.isLegitimateMusicTrack() }
    } else {
        runCatching { YouTube.searchSongs("top hits") }.getOrDefault(emptyList())
            .filter { it.id != videoId && it.isLegitimateMusicTrack() }
    }
}
