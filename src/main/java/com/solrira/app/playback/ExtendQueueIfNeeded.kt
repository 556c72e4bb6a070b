/*
 * Tops up the playback queue from several track sources. It resolves a seed, then records the ids
 * and normalized title|artist keys of everything already queued. Every candidate passes one
 * blocked check, which also applies the taste and poisoned-id rules. Candidates gather in priority
 * order and are ranked by vibe and match score. The best RADIO_BATCH are appended, and an ended
 * player is restarted on the first new item.
 */
package com.solrira.app.playback

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.solrira.app.SolriRaApp
import com.solrira.app.data.MusicVibe
import com.solrira.app.data.Track
import com.solrira.app.data.YouTube
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Refills the queue with Up Next so playback keeps going.
 * Priority: YouTube radio -> artist search -> Mix -> liked -> fallback search.
 */
internal suspend fun PlaybackService.extendQueueIfNeeded(
    seed: String?,
    current: MediaItem,
    currentId: String,
) {
    // Without a seed, one is resolved off the main thread; if that throws or returns null, the
    // call ends with the queue untouched.
    val resolvedSeed: String = seed ?: runCatching {
        val meta = current.mediaMetadata
        withContext(Dispatchers.IO) { resolveSeedId(currentId, meta) }
    }.getOrNull() ?: return

    val queueCount = player.mediaItemCount
    val excludeIds = (0 until queueCount).map { player.getMediaItemAt(it).mediaId }.toSet()
    // Keys are trimmed, lowercased "title|artist" strings; queued items with an empty title add no
    // key, so they are matched by id only.
    val excludeKeys = (0 until queueCount).mapNotNull { idx ->
        val m = player.getMediaItemAt(idx).mediaMetadata
        val title = m.title?.toString()?.trim()?.lowercase().orEmpty()
        val artist = m.artist?.toString()?.trim()?.lowercase().orEmpty()
        if (title.isEmpty()) null else "$title|$artist"
    }.toSet()

    val taste = SolriRaApp.taste.current
    val currentTitle = current.mediaMetadata.title?.toString().orEmpty()
    val currentArtist = current.mediaMetadata.artist?.toString().orEmpty()
    val vibe = MusicVibe.detectVibe(currentTitle, currentArtist)

    fun blocked(track: Track): Boolean =
        isQueueDuplicate(excludeIds, excludeKeys, track) ||
            !taste.allows(track) || YouTube.isPoisonedVideoId(track.id, track.title)
    fun vibeOk(track: Track): Boolean =
        MusicVibe.detectVibe(track.title, track.artist) == vibe

    var upNext = runCatching { YouTube.radio(resolvedSeed) }
        .getOrElse { emptyList() }
        .filterNot(::blocked)

    if (upNext.size < 5 && currentArtist.isNotBlank()) {
        val q = MusicVibe.fallbackSearchQuery(currentArtist, vibe)
        val artistResults = runCatching { YouTube.searchSongs(q) }
            .getOrElse { emptyList() }
            .filterNot(::blocked)
        // distinctBy keeps the first occurrence, so a radio result wins over the same id from the
        // artist search.
        upNext = (upNext + artistResults).distinctBy { it.id }
    }

    // Mix and liked tracks of the same vibe before the generic fallback.
    if (upNext.size < 5) {
        val mixTracks = SolriRaApp.mix.current?.tracks.orEmpty()
            .filterNot(::blocked).filter(::vibeOk)
        val likedTracks = SolriRaApp.liked.liked.value
            .filterNot(::blocked).filter(::vibeOk)
        upNext = (upNext + mixTracks + likedTracks).distinctBy { it.id }
    }

    if (upNext.isEmpty()) {
        val q = MusicVibe.fallbackSearchQuery("", vibe)
        upNext = runCatching { YouTube.searchSongs(q) }
            .getOrElse { emptyList() }
            .filterNot(::blocked)
    }

    // Score is 2 for a vibe match plus 1 for matchTrack, so 0 to 3; the sort is stable, so equal
    // scores keep their source order.
    upNext = upNext
        .sortedByDescending {
            (if (vibeOk(it)) 2 else 0) +
                (if (MusicVibe.matchTrack(it, currentTitle, currentArtist)) 1 else 0)
        }
        .take(PlaybackService.RADIO_BATCH)

    if (upNext.isNotEmpty()) {
        // Read before adding items: an ended player stays on its old last item, so it must seek to
        // the first appended one, prepare and play.
        val wasEnded = player.playbackState == Player.STATE_ENDED
        player.addMediaItems(upNext.map { it.toMediaItem() })
        if (wasEnded) {
            player.seekToNextMediaItem()
            player.prepare()
            player.play()
        }
    }
}

private fun isQueueDuplicate(
    excludeIds: Set<String>,
    excludeKeys: Set<String>,
    track: Track,
): Boolean {
    val key = "${track.title.trim().lowercase()}|${track.artist.trim().lowercase()}"
    return excludeIds.contains(track.id) || (key.isNotBlank() && excludeKeys.contains(key))
}
