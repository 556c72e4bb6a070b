package com.solrira.app.playback

import android.content.ComponentName
import android.content.Context
import android.os.Bundle

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.offline.Download
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture
import com.solrira.app.Settings
import com.solrira.app.SolriRaApp
import com.solrira.app.data.Recommender
import com.solrira.app.data.Track
import com.solrira.app.data.YouTube
import com.solrira.app.data.toTrack

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val EXTRA_RECOMMENDED = "solrira.recommended"
private const val NOT_DOWNLOADED = "Downloads only is on, and that isn't downloaded"

/** Marks a [MediaItem] as an auto-queued recommendation rather than something the listener asked for. */
internal fun MediaItem.asRecommendation(): MediaItem = buildUpon()
    .setMediaMetadata(
        mediaMetadata.buildUpon()
            .setExtras(Bundle(mediaMetadata.extras ?: Bundle()).apply { putBoolean(EXTRA_RECOMMENDED, true) })
            .build(),
    )
    .build()

/**
 * Items without extras, or with the flag absent, count as not recommended.
 */
val MediaItem.isRecommendation: Boolean
    get() = mediaMetadata.extras?.getBoolean(EXTRA_RECOMMENDED) == true

/** UI/ViewModel-facing API over the MediaController. All methods are main-thread. */
class PlayerConnection(context: Context) : Player.Listener {

    var controller: MediaController? by mutableStateOf(null)
        private set
    private val future: ListenableFuture<MediaController> = MediaController.Builder(
        context, SessionToken(context, ComponentName(context, PlaybackService::class.java))
    ).buildAsync()

    var currentItem by mutableStateOf<MediaItem?>(null)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    /** True while a track is set but not yet playing — a skip/play is loading. Drives immediate UI feedback. */
    var isBuffering by mutableStateOf(false)
        private set
    var queue by mutableStateOf<List<MediaItem>>(emptyList())
        private set
    var currentIndex by mutableIntStateOf(0)
        private set
    var shuffle by mutableStateOf(false)
        private set
    var repeatMode by mutableIntStateOf(Player.REPEAT_MODE_OFF)
        private set
    /** Initial value matches AudioSettings so the slider shows the persisted level before play. */
    var volume by mutableFloatStateOf(AudioSettings.volume)
        private set
    var error by mutableStateOf<String?>(null)
    var smartShuffle by mutableStateOf(Settings.smartShuffle)
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var pendingPlay: (() -> Unit)? = null

    init {
        future.addListener({
            val player = runCatching { future.get() }.getOrNull() ?: return@addListener
            player.addListener(this)
            controller = player
            sync(player, refreshQueue = true)
            // run a play() the user issued before the controller was ready
            pendingPlay?.invoke()
            pendingPlay = null
        }, ContextCompat.getMainExecutor(context))
    }

    fun release() {
        // Cancel the pending-target timer first so it cannot fire against a released controller.
        setPendingTarget(null)
        scope.cancel()
        MediaController.releaseFuture(future)
    }

    override fun onEvents(player: Player, events: Player.Events) {
        // Media3 batches several changes into one onEvents call, so one sync covers them all.
        sync(player, refreshQueue = events.contains(Player.EVENT_TIMELINE_CHANGED))
    }

    override fun onPlayerError(error: PlaybackException) {
        // drop any pending target so the real player state is shown again
        setPendingTarget(null)
        // The cause's message is preferred because it usually names the underlying failure; the
        // fixed text covers a null message.
        this.error = error.cause?.message ?: error.message ?: "Playback failed"
    }

    private var pendingTargetId: String? = null
    private var pendingTargetJob: Job? = null

    /** A UI-teleported target must land within a few seconds or we trust the player again. */
    private fun setPendingTarget(id: String?) {
        // Only one target is tracked at a time; a new jump replaces the previous one, and null
        // ends the hold and its timer.
        pendingTargetId = id
        pendingTargetJob?.cancel()
        if (id != null) pendingTargetJob = scope.launch {
            // The id check stops an older timer from clearing a newer target: each call cancels
            // the previous job, but a timer that already woke up might otherwise clear a target
            // set after it.
            delay(4_000)
            if (pendingTargetId == id) {
                pendingTargetId = null
                controller?.let { sync(it, false) }
            }
        }
    }

    private fun sync(player: Player, refreshQueue: Boolean) {
        val playerItem = player.currentMediaItem
        val pending = pendingTargetId
        if (pending != null) {
            // While a UI-targeted jump is in flight, ignore playback state from the track being abandoned.
            if (playerItem != null &&
                (playerItem.mediaId == pending ||
                    playerItem.mediaId.startsWith(pending) ||
                    pending.startsWith(playerItem.mediaId))
            ) {
                setPendingTarget(null)
                currentItem = playerItem
                currentIndex = player.currentMediaItemIndex
                isPlaying = player.isPlaying
                isBuffering = player.playbackState == Player.STATE_BUFFERING
            } else {
                // Until the target lands, the UI keeps the painted target row and shows it as
                // loading instead of the outgoing track's playing state.
                isBuffering = true
                isPlaying = false
            }
        } else {
            if (playerItem != null) {
                currentItem = playerItem
                currentIndex = player.currentMediaItemIndex
            } else if (player.mediaItemCount == 0) {
                currentItem = null
                currentIndex = 0
            }
            isPlaying = player.isPlaying
            isBuffering = player.playbackState == Player.STATE_BUFFERING
        }
        shuffle = player.shuffleModeEnabled
        repeatMode = player.repeatMode
        // Rebuilding the queue copies every item, so it runs only when the timeline changed, not
        // on every event.
        if (refreshQueue) queue = List(player.mediaItemCount) { player.getMediaItemAt(it) }
        onStateChanged?.invoke()
    }

    var onStateChanged: (() -> Unit)? = null

    /** Replace the queue and play. */
    fun play(tracks: List<Track>, startIndex: Int = 0, shuffled: Boolean = false) {
        // An explicit non-shuffled play turns smart shuffle off.
        if (!shuffled && smartShuffle) updateSmartShuffle(false)
        // Smart shuffle is already switched off above, even when this call is deferred until the
        // controller connects.
        val player = controller ?: run {
            // Controller is not connected yet — replay this call once it is.
            pendingPlay = { play(tracks, startIndex, shuffled) }
            return
        }
        if (tracks.isEmpty()) return
        error = null
        // Replace a poisoned video ID with a fallback ID derived from title and artist.
        val tracks = tracks.map { t ->
            if (YouTube.isPoisonedVideoId(t.id, t.title)) {
                // The fallback id is stable for the same trimmed title and artist.
                // Int.toString(16) keeps the sign, so a negative hash gives an id such as
                // "sp:fixed_-1a2b".
                t.copy(id = "sp:fixed_${"${t.title.trim()}_${t.artist.trim()}".hashCode().toString(16)}")
            } else t
        }
        // Coerce before any indexing so an out-of-range start still maps to a track.
        val startIndex = startIndex.coerceIn(0, tracks.lastIndex)
        // Downloads-only filter — play only the downloaded tracks, and only if the start track is one of them.
        if (Settings.downloadsOnly) {
            val keptList = playable(tracks)
            if (keptList.isEmpty()) {
                error = NOT_DOWNLOADED
                return
            }
            val startTrack = tracks.getOrNull(startIndex)
            if (startTrack != null && startTrack !in keptList) {
                error = NOT_DOWNLOADED
                return
            }
            // When every track is downloaded, the filtered list is identical and the normal path
            // below plays it unchanged.
            if (keptList.size != tracks.size) {
                // startPos is the start track's position in the filtered list. For example, with
                // tracks A, B, C, only A and C downloaded, and a start at C, the index goes from 2
                // to 1.
                val startPos = if (startTrack == null) -1 else keptList.indexOf(startTrack)
                if (startPos >= 0) {
                    // Start track is downloaded — play from it in the filtered list.
                    val startAt = keptList.getOrNull(startPos)
                    if (startAt != null && !shuffled) {
                        currentItem = startAt.toMediaItem()
                        currentIndex = startPos
                        isBuffering = true
                        setPendingTarget(startAt.id)
                        onStateChanged?.invoke()
                    }
                    playAll(player, keptList, startPos, shuffled)
                    return
                }
                error = NOT_DOWNLOADED
                return
            }
        }
        val startTrack = tracks.getOrNull(startIndex)
        // Show the target immediately, before the player has switched to it.
        if (startTrack != null && !shuffled) {
            currentItem = startTrack.toMediaItem()
            currentIndex = startIndex
            isBuffering = true
            setPendingTarget(startTrack.id)
            onStateChanged?.invoke()
        }
        playAll(player, tracks, startIndex, shuffled)
    }

    /** Keep only the downloaded tracks when Downloads-only is on. */
    private fun playable(tracks: List<Track>): List<Track> {
        if (!Settings.downloadsOnly) return tracks
        val cache = DownloadTracker.downloads.value
        return tracks.filter { cache[it.id]?.state == Download.STATE_COMPLETED }
    }

    private fun playAll(player: MediaController, tracks: List<Track>, startIndex: Int, shuffled: Boolean) {
        // Shuffled plays start from a random track; otherwise honour the requested index.
        val effectiveStart = if (shuffled) Random.nextInt(tracks.size) else startIndex.coerceIn(0, tracks.size - 1)
        // paint the track that will actually play first
        val startTrack = tracks.getOrNull(effectiveStart)
        // This repaints over the early paint in play() so the row matches effectiveStart, which
        // differs from it on shuffled plays.
        if (startTrack != null) {
            currentItem = startTrack.toMediaItem()
            currentIndex = effectiveStart
            isBuffering = true
            setPendingTarget(startTrack.id)
            onStateChanged?.invoke()
        }
        player.shuffleModeEnabled = shuffled
        // Position 0 always starts the chosen track from its beginning.
        player.setMediaItems(tracks.map { it.toMediaItem() }, effectiveStart, 0L)
        player.prepare()
        player.play()
    }

    /** Jump to a song inside the current queue. */
    fun playAt(index: Int) {
        val player = controller ?: return
        // Out-of-range indices are ignored without any state change.
        if (index in 0 until player.mediaItemCount) {
            // paint the target row immediately, before the seek lands
            player.getMediaItemAt(index).let {
                currentItem = it
                currentIndex = index
                isBuffering = true
                setPendingTarget(it.mediaId)
                onStateChanged?.invoke()
            }
            player.seekTo(index, 0L)
            player.play()
        }
    }

    /** Remove every queued item that matches from the live queue. */
    fun dropFromQueue(matches: (Track) -> Boolean) {
        val player = controller ?: return
        // removing by index from the top keeps the ones below it in place
        for (i in player.mediaItemCount - 1 downTo 0) {
            if (matches(player.getMediaItemAt(i).toTrack())) player.removeMediaItem(i)
        }
    }

    /** Insert a track to play right after the current one. */
    fun playNext(track: Track) = playNext(listOf(track))

    /** Insert several tracks to play right after the current one, in order. */
    fun playNext(tracks: List<Track>) {
        val player = controller ?: return
        if (tracks.isEmpty()) return
        val keptList = playable(tracks)
        if (keptList.isEmpty()) {
            error = NOT_DOWNLOADED
            return
        }
        // With an empty queue there is no current track to insert after, so this starts playback
        // with the tracks instead.
        if (player.mediaItemCount == 0) return play(keptList, 0)
        // Inserting at count is allowed and appends, so the cap covers a current index at the end
        // of the queue.
        val at = (player.currentMediaItemIndex + 1).coerceAtMost(player.mediaItemCount)
        player.addMediaItems(at, keptList.map { it.toMediaItem() })
        // Removing duplicates after the insert can also drop older copies of the inserted tracks,
        // but never the current entry.
        removeDuplicates()
    }

    /** Append a track to the end of the queue. */
    fun addToQueue(track: Track) = addToQueue(listOf(track))

    /** Append several tracks to the end of the queue, preserving order. */
    fun addToQueue(tracks: List<Track>) {
        val player = controller ?: return
        if (tracks.isEmpty()) return
        val keptList = playable(tracks)
        if (keptList.isEmpty()) {
            error = NOT_DOWNLOADED
            return
        }
        if (player.mediaItemCount == 0) return play(keptList, 0)
        player.addMediaItems(player.mediaItemCount, keptList.map { it.toMediaItem() })
        removeDuplicates()
    }

    fun updateVolume(vol: Float) {
        // The volume is clamped once and the same value goes to the UI state, the persisted
        // setting and the player, keeping all three in step.
        val c = vol.coerceIn(0f, 1f)
        volume = c
        AudioSettings.volume = c
        controller?.volume = c
    }

    /** Move a queue entry to a new slot (drag-reorder in the Now Playing queue). */
    fun moveMediaItem(fromIndex: Int, toIndex: Int) {
        val player = controller ?: return
        if (fromIndex !in 0 until player.mediaItemCount || toIndex !in 0 until player.mediaItemCount) return
        if (fromIndex == toIndex) return
        player.moveMediaItem(fromIndex, toIndex)
    }

    /** Remove one entry from the live queue (swipe-to-remove). */
    fun removeMediaItem(index: Int) {
        val player = controller ?: return
        if (index !in 0 until player.mediaItemCount) return
        player.removeMediaItem(index)
    }

    /** Move a queued entry to play after the current track (swipe-right in the queue). */
    fun playNextInQueue(index: Int) {
        val player = controller ?: return
        // Slot right after the current track, capped to the last index. An entry from before the
        // current track takes the current index, since its removal shifts the current track down.
        val cur = player.currentMediaItemIndex
        val toIdx = if (index < cur) cur else (cur + 1).coerceAtMost(player.mediaItemCount - 1)
        if (index !in 0 until player.mediaItemCount) return
        // Moving the current entry, or an entry already in the next slot, would be a no-op or
        // would displace playback, so both are skipped.
        if (index == player.currentMediaItemIndex || index == toIdx) return
        player.moveMediaItem(index, toIdx)
    }

    /** Drop everything after the current track, leaving only the current track playing. */
    fun clearUpcoming() {
        val player = controller ?: return
        val from = player.currentMediaItemIndex + 1
        // removeMediaItems takes an exclusive end index, so passing the count removes everything
        // through the last entry.
        if (from < player.mediaItemCount) player.removeMediaItems(from, player.mediaItemCount)
    }

    /**
     * Remove duplicate tracks from the queue, keeping the first occurrence.
     *
     * Duplicate detection is by mediaId (same source/video) OR by normalized title+artist (case-insensitive) — the latter catches
     * the same song added twice under different IDs.
     *
     * The currently-playing track is never removed; other copies of it are.
     *
     * @return number of items removed; 0 when the queue had no duplicates or the player wasn't ready.
     */
    fun removeDuplicates(): Int {
        val player = controller ?: return 0
        val n = player.mediaItemCount
        if (n <= 1) return 0
        val cur = player.currentMediaItemIndex
        // 2-tuple identity: the mediaId field PLUS a normalized "title|artist" key. Using both catches the same song added under different playback IDs.
        // Seed the seen-sets with the CURRENTLY PLAYING entry so any other entry that duplicates it is removed, even one before it.
        val seen = mutableSetOf<String>()
        val seenKeys = mutableSetOf<String>()
        val currentItem = if (cur in 0 until n) player.getMediaItemAt(cur) else null
        // A blank mediaId is never entered into the sets, so entries without ids are compared only
        // by their title and artist key.
        if (currentItem?.mediaId != null && currentItem.mediaId.isNotBlank()) seen += currentItem.mediaId
        if (currentItem != null) {
            val cTitle = currentItem.mediaMetadata.title?.toString()?.trim()?.lowercase() ?: ""
            val cArtist = currentItem.mediaMetadata.artist?.toString()?.trim()?.lowercase() ?: ""
            if (cTitle.isNotEmpty()) seenKeys += "$cTitle|$cArtist"
        }
        val dupIndices = mutableListOf<Int>()
        for (i in 0 until n) {
            if (i == cur) continue // always keep current entry; its identity is already seen
            val item = player.getMediaItemAt(i)
            val mid = item.mediaId
            val key = run {
                val title = item.mediaMetadata.title?.toString()?.trim()?.lowercase() ?: ""
                val artist = item.mediaMetadata.artist?.toString()?.trim()?.lowercase() ?: ""
                // A missing title gives an empty key, so two untitled entries are never matched on
                // artist alone.
                if (title.isEmpty()) "" else "$title|$artist"
            }
            val isDupById = mid.isNotBlank() && mid in seen
            val isDupByKey = key.isNotBlank() && key in seenKeys
            if (isDupById || isDupByKey) {
                dupIndices += i
            } else {
                // first-seen occurrence (non-current, non-duplicate) → mark its identity
                // so any later duplicate of THIS entry is also caught.
                if (mid.isNotBlank()) seen += mid
                if (key.isNotBlank()) seenKeys += key
            }
        }
        if (dupIndices.isEmpty()) return 0
        // Remove from the highest index down so earlier indices don't shift.
        for (idx in dupIndices.sortedDescending()) player.removeMediaItem(idx)
        return dupIndices.size
    }

    /**
     * Auto-play: play the chosen track, then silently append related songs.
     * Replaces the queue. Skipped entirely when Downloads-only is on.
     */
    fun startRadio(track: Track) {
        play(listOf(track))
        if (Settings.downloadsOnly) return
        scope.launch {
            // Without a YouTube watch id there is nothing to seed a radio with, so the coroutine
            // ends here.
            val videoId = withContext(Dispatchers.IO) {
                // YouTube radio needs a YouTube watch ID — a sp: track maps through search.
                YouTube.knownVideoId(track.id)
                    ?: runCatching { YouTube.matchSpotify(track.id.removePrefix("sp:"), track.title, track.artist, track.durationMs) }.getOrNull()
            } ?: return@launch
            val tasteApplied = SolriRaApp.taste.current
            // Fetch the radio; if it's thin (fewer than 5 results), pad it with a same-artist search.
            val radio = tasteApplied.filter(runCatching { YouTube.radio(videoId) }.getOrDefault(emptyList()))
            // Padding happens only when the radio has fewer than 5 results and the artist is
            // known, since the search query is built from the artist name.
            val merged = if (radio.size >= 5 || track.artist.isBlank()) radio else {
                val related = runCatching { YouTube.searchSongs("${track.artist} songs") }.getOrDefault(emptyList())
                    .filter { it.id != track.id }
                (radio + SolriRaApp.taste.current.filter(related)).distinctBy { it.id }
            }
            val player = controller ?: return@launch
            // user may have changed songs while we fetched
            if (player.currentMediaItem?.mediaId != track.id) return@launch
            // The related songs are capped at 40 to bound the queue's growth.
            player.addMediaItems(merged.take(40).map { it.toMediaItem() })
            removeDuplicates()
        }
    }

    /**
     * Artist radio: the artist's top songs mixed with recommendations seeded from them, shuffled.
     */
    fun startArtistRadio(topSongs: List<Track>) {
        if (topSongs.isEmpty()) return
        scope.launch {
            // Seed with a few of the top songs, then pad with recommendations.
            val seeds = topSongs.take(4)
            val knownIds = topSongs.map { it.id }.toSet()
            val extra = Recommender.blend(seeds, knownIds, 30)
            // With 10 or more top songs and 30 recommendations, the queue holds up to 40 tracks.
            // Because the list is shuffled, play() starts at its index 0 with smart shuffle turned
            // off.
            val queue = (topSongs.take(10) + extra).shuffled()
            play(queue)
        }
    }

    fun togglePlayPause() {
        val player = controller ?: return
        // Clearing the error on idle lets a play press that re-prepares the player also remove the
        // stale error message.
        if (player.playbackState == Player.STATE_IDLE) error = null
        Util.handlePlayPauseButtonAction(player)
    }

    /** Cycles shuffle off → shuffle → smart shuffle (with recommendations) → off. */
    fun toggleShuffle() {
        val player = controller ?: return
        // First press: plain shuffle. Smart shuffle only changes on later presses while shuffle is
        // already on.
        if (!player.shuffleModeEnabled) {
            player.shuffleModeEnabled = true // regular shuffle, no recs
            return
        }
        if (!smartShuffle) {
            updateSmartShuffle(true)
            addRecommendations()
        } else {
            updateSmartShuffle(false)
            removeRecommendations()
            player.shuffleModeEnabled = false
        }
    }

    private fun updateSmartShuffle(on: Boolean) {
        smartShuffle = on
        Settings.smartShuffle = on
    }

    /** Sprinkle ~1 recommendation per 3 queue items, generated from current songs + taste. */
    private fun addRecommendations() {
        val player = controller ?: return
        val queue = List(player.mediaItemCount) { player.getMediaItemAt(it) }
        if (queue.isEmpty()) return
        val seeds = queue.shuffled().take(5).map { it.toTrack() }
        val knownIds = queue.map { it.mediaId }.toSet()
        // For example, 12 items give 4 recommendations, 5 items give the floor of 3, and 120 items
        // reach the cap of 30.
        val count = (queue.size / 3).coerceIn(3, 30)
        scope.launch {
            val recs = Recommender.blend(seeds, knownIds, count)
            val p = controller ?: return@launch
            // place recommendations every third slot after the current track
            val positions = recs.mapIndexed { i, t -> (p.currentMediaItemIndex + 1 + (i + 1) * 3).coerceAtMost(p.mediaItemCount) to t }
            // insert from the back so earlier positions stay valid
            for ((ins, r) in positions.sortedByDescending { it.first }) {
                // The index is capped again because earlier inserts in this loop change the item
                // count.
                p.addMediaItem(ins.coerceAtMost(p.mediaItemCount), r.toMediaItem().asRecommendation())
            }
            removeDuplicates()
        }
    }

    /** Remove only auto-added recommendations, never user-picked songs. */
    private fun removeRecommendations() {
        val player = controller ?: return
        for (i in player.mediaItemCount - 1 downTo 0) {
            // The current entry is kept even when it was a recommendation, so playback is not
            // interrupted.
            if (i != player.currentMediaItemIndex) {
                val item = player.getMediaItemAt(i)
                if (item.isRecommendation) player.removeMediaItem(i)
            }
        }
    }

    fun cycleRepeat() {
        val player = controller ?: return
        // The cycle runs off, then all, then one, then back to off; any unexpected mode falls back
        // to off.
        player.repeatMode = when (player.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
    }
}
