package com.solrira.app.playback

import android.app.PendingIntent
import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.service.quicksettings.TileService
import androidx.media3.cast.RemoteCastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CommandButton
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.solrira.app.MainActivity
import com.solrira.app.Settings
import com.solrira.app.SolriRaApp
import com.solrira.app.data.AutoUpdater
import com.solrira.app.data.Listen
import com.solrira.app.data.ListenTogether
import com.solrira.app.data.Track
import com.solrira.app.data.YouTube
import com.solrira.app.data.toTrack
import com.solrira.app.data.withPlaybackUri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.guava.future

/**
 * Background audio. A MediaSessionService keeps playback alive when the app is
 * closed and surfaces a system media notification. ExoPlayer is the local
 * player; when a Cast session is connected, [remoteCastPlayer] takes over and
 * the controller transparently casts to the TV.
 */
class PlaybackService : MediaLibraryService() {

    private var session: MediaLibrarySession? = null
    private lateinit var queueStore: QueueStore
    internal lateinit var exoPlayer: ExoPlayer
    private lateinit var crossfader: Crossfader
    private lateinit var lyricsNotifier: LyricsNotifier
    private var effects: AudioEffects? = null
    private var remoteCastPlayer: RemoteCastPlayer? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var radioJob: Job? = null
    private var sleepJob: Job? = null
    private var fadeJob: Job? = null

    // Item that just arrived by auto-advance and fades in.
    private var fadeInItemId: String? = null

    // Listening-time accounting.
    private var playingSince: Long? = null
    private var listenedMs = 0L
    private var listenStartedAt = 0L
    private var listenItem: MediaItem? = null

    // Heart button shown on notification, lock screen and Android Auto. Built
    // as a CommandButton so each platform routes it through onCustomCommand.
    private val likeCommand = SessionCommand(CUSTOM_LIKE, Bundle.EMPTY)

    // Re-applies volume, speed / pitch or the effects when their settings change.
    private val audioListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "playback_volume" -> applyFade()
            "speed", "pitch" -> applyPlaybackParameters()
            else -> effects?.apply()
        }
    }

    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) = updateAudioOutput()
        override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) = updateAudioOutput()
    }

    internal val player: Player
        get() = session?.player ?: exoPlayer

    override fun onCreate() {
        super.onCreate()
        queueStore = QueueStore(this)
        val renderers = VisualizerRenderers(this)
        val dataSourceFactory = MediaStorage.playbackDataSourceFactory(this)
        exoPlayer = ExoPlayer.Builder(this, renderers)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK) // keep CPU + Wi-Fi alive while playing
            .build()
            // One stable session id for the life of the service so the audio
            // effects stay attached when the queue switches between items.
            .also {
                // The id is set before AudioEffects reads it below.
                it.setAudioSessionId(Util.generateAudioSessionIdV21(this))
                // Pre-buffer so the next item is already fetched by the time
                // the current one finishes.
                it.setPreloadConfiguration(ExoPlayer.PreloadConfiguration(PRELOAD_US))
            }
        val audioSessionId = exoPlayer.audioSessionId

        // Audio effects bound to the player's session id.
        effects = AudioEffects(audioSessionId)

        // Re-apply the user's speed / pitch / volume / effects whenever the
        // settings change them.
        AudioSettings.prefs.registerOnSharedPreferenceChangeListener(audioListener)
        // Speed and pitch are applied once at start-up. The listener only covers later changes.
        applyPlaybackParameters()

        watchAudioOutput()

        val playerListener = PlayerListener()
        exoPlayer.addListener(playerListener)

        val librarySession = MediaLibrarySession.Builder(this, exoPlayer, LibraryCallback())
            .setSessionActivity(
                PendingIntent.getActivity(
                    this, 0, Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
        session = librarySession

        // Mirror playback to a Cast device. Availability flips the controller
        // between the local ExoPlayer and the casting RemoteCastPlayer.
        // runCatching: keep local playback up if Cast can't be set up.
        runCatching {
            remoteCastPlayer = RemoteCastPlayer.Builder(this)
                .setMediaItemConverter(CastConverter(this))
                .build()
                .also {
                    // The same listener serves both players, so history, widget and radio keep
                    // working while casting.
                    it.addListener(playerListener)
                    it.setSessionAvailabilityListener(CastAvailabilityListener(librarySession, it, this))
                }
        }
        refreshLikeButton()

        // Crossfade engine manages its own transitions when overlap is on.
        crossfader = Crossfader(this, exoPlayer)

        // This captures whichever player the session holds at creation. The local player is the
        // one in use at this point.
        lyricsNotifier = LyricsNotifier(this, scope, player)
        // Attach Listen Together to the live player.
        ListenTogether.attach(player, scope)

        setListener(object : MediaSessionService.Listener {
            override fun onForegroundServiceStartNotAllowedException() = ResumeNotification.show(this@PlaybackService)
        })

        // React to sleep-timer changes: arm/disarm the "end of song" pause on the
        // player and run the countdown.
        scope.launch {
            SleepTimer.state.collect(SleepTimerCollector(this@PlaybackService))
        }
        // Keep the current track's heart icon in sync when the liked list
        // changes outside the player.
        scope.launch {
            // drop(1) skips the current value, since refreshLikeButton already ran above.
            SolriRaApp.liked.liked.drop(1).collect(LikeRefreshCollector(this@PlaybackService))
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? {
        // While an update blocks the app, stop playback and serve no session.
        return if (AutoUpdater.blocked.value) {
            // Stopping here also ends any playback that was already under way.
            session?.player?.stop()
            null
        } else {
            session
        }
    }

    /** "Hey Google, play X in SolriRa" lands here as an ACTION_MEDIA_PLAY_FROM_SEARCH
     *  Intent. Goes through the same voice-search path Android Auto uses, so the
     *  queue is replaced with X + a radio of similar tracks. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Both sides of this test compare against the same action.
        if (intent != null && (intent.action == MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH ||
                intent.action == MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)) {
            // The query falls back from the plain query to "title artist", then to the artist
            // alone.
            val query = intent.getStringExtra(SearchManager.QUERY)
                ?: intent.getStringExtra(MediaStore.EXTRA_MEDIA_TITLE)?.let { title ->
                    val artist = intent.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST)
                    if (artist.isNullOrBlank()) title else "$title $artist"
                }
                ?: intent.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST)
            scope.launch {
                val items = if (query.isNullOrBlank()) defaultVoiceItems() else voiceSearch(query)
                // A search with no results leaves the current queue untouched.
                if (items.isEmpty()) return@launch
                player.setMediaItems(items)
                player.prepare()
                player.play()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Keep running while audio plays or something is queued (that's the
        // background-play promise); stop promptly only when truly idle on Stop.
        if (!player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        saveQueue()
        flushListen()
        AudioSettings.prefs.unregisterOnSharedPreferenceChangeListener(audioListener)
        (getSystemService(AudioManager::class.java))?.unregisterAudioDeviceCallback(audioDeviceCallback)
        crossfader.release()
        lyricsNotifier.cancel()
        ListenTogether.detach()
        // Tell the widget playback has stopped; kept out of the scope that is
        // cancelled right below.
        scope.launch(NonCancellable) { WidgetUpdater.update(this@PlaybackService, null, false) }
        // The scope is cancelled before the players are released, so no job touches a released
        // player.
        scope.cancel()
        effects?.release()
        session?.release()
        session = null
        exoPlayer.release()
        remoteCastPlayer?.release()
        // Make sure the auto-updater sees "not playing" and can install.
        AutoUpdater.playing = false
        val ctx = applicationContext
        AutoUpdater.scheduleInstall(ctx)
        AutoUpdater.onAppStopped(ctx)
        super.onDestroy()
    }

    private fun watchAudioOutput() {
        val am = getSystemService(AudioManager::class.java)
        am?.registerAudioDeviceCallback(audioDeviceCallback, null)
        updateAudioOutput()
    }

    private fun updateAudioOutput() {
        val am = getSystemService(AudioManager::class.java)
        val devices = am?.getDevices(AudioManager.GET_DEVICES_OUTPUTS) ?: emptyArray()
        val ble = devices.firstOfTypes(
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER,
        )
        val wired = devices.firstOfTypes(
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET,
        )
        val (key, label) = when {
            ble != null -> "bt:${ble.productName}" to "${ble.productName} (Bluetooth)"
            wired != null -> "wired" to "Headphones"
            else -> "speaker" to "Phone speaker"
        }
        // Bluetooth is preferred over wired. A null preference leaves the routing to the system
        // default.
        exoPlayer.setPreferredAudioDevice(ble ?: wired)
        // The settings are written only when the output kind actually changed, which avoids extra
        // preference callbacks.
        if (key != AudioSettings.deviceKey) {
            AudioSettings.deviceLabel = label
            AudioSettings.deviceKey = key
        }
    }

    private fun Array<AudioDeviceInfo>.firstOfTypes(vararg types: Int): AudioDeviceInfo? =
        firstOrNull { it.type in types }

    /** Switches the session between the local player and the Cast player and
     *  seeds the cast queue from the local one. */
    private class CastAvailabilityListener(
        private val session: MediaLibrarySession,
        private val castPlayer: RemoteCastPlayer,
        private val service: PlaybackService,
    ) : SessionAvailabilityListener {

        override fun onCastSessionAvailable() {
            session.setPlayer(castPlayer)
            seedQueue()
        }

        override fun onCastSessionUnavailable() {
            session.setPlayer(service.exoPlayer)
        }

        private fun seedQueue() {
            val local = service.exoPlayer
            // An empty local queue leaves the cast player as it is.
            if (local.mediaItemCount == 0) return
            val items = (0 until local.mediaItemCount).map { local.getMediaItemAt(it) }
            // Casting resumes at the same item and position that was playing locally.
            castPlayer.setMediaItems(items, local.currentMediaItemIndex, local.currentPosition)
            castPlayer.playWhenReady = local.playWhenReady
            castPlayer.prepare()
            // The TV plays now; stop the phone-side output.
            local.pause()
        }
    }

    private fun applyPlaybackParameters() {
        // Speed + pitch on the live player.
        exoPlayer.playbackParameters = PlaybackParameters(AudioSettings.speed, AudioSettings.pitch)
    }

    /** Pushes the liked/unliked variant of the like button to the session. */
    internal fun refreshLikeButton() {
        // With no current item the button shows the unliked state.
        val btn = likeButton(player.currentMediaItem?.mediaId?.let { SolriRaApp.liked.isLiked(it) } == true)
        session?.setMediaButtonPreferences(listOf(btn))
        session?.setCustomLayout(listOf(btn))
    }

    /** Build one like button. Icon and label flip between the liked and
     *  unliked state. */
    private fun likeButton(liked: Boolean): CommandButton =
        CommandButton.Builder(if (liked) CommandButton.ICON_HEART_FILLED else CommandButton.ICON_HEART_UNFILLED)
            .setDisplayName(if (liked) "Unlike" else "Like")
            .setSessionCommand(likeCommand)
            .build()

    private fun notifyTileUpdate() {
        runCatching {
            TileService.requestListeningState(this, ComponentName(this, PlaybackTileService::class.java))
        }
    }

    /** Push the current track, play state and the next three tracks to the
     *  home-screen widget. */
    internal fun updateWidget() {
        val track = player.currentMediaItem?.toTrack()
        val playing = player.isPlaying
        // Only the next three items that exist are shown. Items past the end of the queue are
        // skipped.
        val upNext = (1..3).mapNotNull { offset ->
            val i = player.currentMediaItemIndex + offset
            if (i < player.mediaItemCount) player.getMediaItemAt(i).toTrack() else null
        }
        scope.launch { WidgetUpdater.update(this@PlaybackService, track, playing, upNext) }
    }

    // — Queue persistence ("resume music on boot") —
    private fun saveQueue() {
        // An empty queue is never saved, so the last non-empty saved queue is kept.
        if (player.mediaItemCount == 0) return
        val idx = player.currentMediaItemIndex
        val tracks = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).toTrack() }
        val current = tracks.getOrNull(idx)
        // Poisoned tracks are left out of the saved queue. The saved index then follows the
        // current track within the shortened list, and falls back to 0 if that track was dropped.
        val resumable = tracks.filterNot { YouTube.isPoisonedVideoId(it.id, it.title) }
        if (resumable.isEmpty()) return
        queueStore.save(
            SavedQueue(resumable, resumable.indexOf(current).coerceAtLeast(0), player.currentPosition),
        )
    }

    // — Listening-time accounting —
    private fun flushListen(skipped: Boolean = false) {
        // Close the open play interval before reading listenedMs. Otherwise the time since the
        // last resume would be missing from this item.
        playingSince?.let { listenedMs += SystemClock.elapsedRealtime() - it }
        // Restart the interval at now when still playing, so the next item's time starts at the
        // transition and not at the last resume.
        playingSince = if (player.isPlaying) SystemClock.elapsedRealtime() else null
        listenItem?.let {
            StreamQuality.release(it.mediaId)
            // Feed the offline taste model BEFORE we reset listenItem, with
            // at most one of onSkipped/onFinished.
            val durationMs = it.mediaMetadata.durationMs ?: 0L
            // A skip counts only when the user moved on after 1.5 s but before 30 s. Shorter is
            // treated as noise and longer as a real listen, so at most one taste event fires per
            // item.
            if (skipped && listenedMs in SKIP_MIN_MS until SKIP_MAX_MS) {
                SolriRaApp.taste.onSkipped(it.mediaId)
            } else if (listenedMs >= SKIP_MAX_MS ||
                (durationMs > 0 && listenedMs >= durationMs / 2)) {
                SolriRaApp.taste.onFinished(it.mediaId)
            }
            val tagged = it.mediaMetadata
            SolriRaApp.listenLog.add(
                Listen(
                    listenStartedAt,
                    it.mediaId,
                    tagged.title?.toString().orEmpty(),
                    tagged.artist?.toString().orEmpty(),
                    listenedMs,
                ),
            )
        }
        // Accounting moves to the new current item. Its start time and counter reset only after
        // the old item has been logged.
        listenItem = player.currentMediaItem
        listenStartedAt = System.currentTimeMillis()
        listenedMs = 0
    }

    internal fun onSleepTimerChanged(state: SleepTimer.State) {
        // A previous countdown is always cancelled first, so a changed timer never leaves two
        // pauses pending.
        sleepJob?.cancel()
        // The end-of-song pause is armed only in the EndOfSong state. Any other state clears it.
        exoPlayer.pauseAtEndOfMediaItems = state is SleepTimer.State.EndOfSong
        if (state !is SleepTimer.State.At) return
        // The volume fades over the timer's last 15 s, then playback pauses and the volume comes back.
        sleepJob = scope.launch { watchSleepTimer(this, state) }
    }

    private fun startFadeLoop() {
        // Only one fade loop runs at a time. A second start while one is active would double the
        // ticks.
        if (fadeJob?.isActive == true) return
        fadeJob = scope.launch {
            while (isActive) {
                applyFade()
                // The ramps are re-evaluated every 100 ms while playing, which keeps the volume
                // steps small.
                delay(100L)
            }
        }
    }

    /** Sets the player volume from the user volume and the fade-in / fade-out
     *  ramps around track changes. */
    private fun applyFade() {
        // Over the sleep timer's last 15 s its fade sets the volume.
        val sleep = SleepTimer.state.value
        if (sleep is SleepTimer.State.At && sleep.endsAt - System.currentTimeMillis() < SleepTimer.FADE_MS) return
        val volume = AudioSettings.volume
        val fadeMs = AudioSettings.fadeSeconds * 1000L
        val local = player.deviceInfo.playbackType == DeviceInfo.PLAYBACK_TYPE_LOCAL
        // With no fade, or with a remote player, the user volume is applied directly. The ramps
        // below are skipped because they read positions from the live player.
        if (fadeMs == 0L || !local) {
            // Comparing first avoids a volume set on every 100 ms tick.
            if (exoPlayer.volume != volume) exoPlayer.volume = volume
            return
        }
        val position = player.currentPosition
        val duration = player.duration
        if (AudioSettings.overlap && !ListenTogether.isListening()) {
            // Overlapping crossfade: the crossfader fades the old track out.
            crossfader.tick(fadeMs)
            val fadingIn = crossfader.fadingInId == player.currentMediaItem?.mediaId ||
                fadeInItemId == player.currentMediaItem?.mediaId
            // In overlap mode only the incoming track ramps up here, linearly over fadeMs from its
            // start. For example, with a 5 s fade at 2.5 s in, volume is half the user volume.
            exoPlayer.volume = if (fadingIn) volume * (position.toFloat() / fadeMs).coerceIn(0f, 1f) else volume
            return
        }
        // Fade-out applies only when another item follows and repeat-one is off. Otherwise the
        // track would fade out just before looping or ending.
        val fadeOut = if (duration > 0L && player.hasNextMediaItem() && player.repeatMode != Player.REPEAT_MODE_ONE) {
            ((duration - position).toFloat() / fadeMs).coerceIn(0f, 1f)
        } else 1f
        val fadeIn = if (fadeInItemId == player.currentMediaItem?.mediaId) {
            (position.toFloat() / fadeMs).coerceIn(0f, 1f)
        } else 1f
        // When a short track is both fading in and out, the quieter ramp wins.
        exoPlayer.volume = minOf(fadeOut, fadeIn) * volume
    }

    /** The query of a voice search: the request's searchQuery, else the
     *  title / artist / query extras. */
    private fun extractSearchQuery(items: List<MediaItem>): String? {
        // Only a single item with a blank mediaId is a search request.
        val item = items.singleOrNull() ?: return null
        if (item.mediaId.isNotBlank()) return null
        val request = item.requestMetadata
        request.searchQuery?.takeIf { it.isNotBlank() }?.let { return it }
        val extras = request.extras ?: return null
        val title = extras.getString(MediaStore.EXTRA_MEDIA_TITLE)
        val artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST)
        val plain = extras.getString(SearchManager.QUERY)
        return when {
            // Title and artist together beat either alone, and the plain query extra is the last
            // resort.
            !title.isNullOrBlank() && !artist.isNullOrBlank() -> "$title $artist"
            !title.isNullOrBlank() -> title
            !artist.isNullOrBlank() -> artist
            !plain.isNullOrBlank() -> plain
            else -> null
        }
    }

    /** What a voice request without a query plays: the saved queue, else liked
     *  songs, else the daily mix, else top hits. */
    internal suspend fun defaultVoiceItems(): List<MediaItem> {
        val saved = queueStore.load()
        if (saved != null && saved.tracks.isNotEmpty()) {
            val playable = saved.tracks.filterNot { YouTube.isPoisonedVideoId(it.id, it.title) }
            if (playable.isNotEmpty()) return playable.map { it.toMediaItem() }
        }
        val liked = SolriRaApp.liked.liked.value.filterNot { YouTube.isPoisonedVideoId(it.id, it.title) }
        if (liked.isNotEmpty()) return liked.take(RADIO_BATCH).map { it.toMediaItem() }
        val mix = (SolriRaApp.mix.current?.tracks ?: emptyList())
            .filterNot { YouTube.isPoisonedVideoId(it.id, it.title) }
        if (mix.isNotEmpty()) return mix.take(RADIO_BATCH).map { it.toMediaItem() }
        val hits = runCatching { YouTube.searchSongs("Top hits") }.getOrDefault(emptyList())
        return hits.filterNot { YouTube.isPoisonedVideoId(it.id, it.title) }
            .take(RADIO_BATCH)
            .map { it.toMediaItem() }
    }

    /** The top search hit followed by a radio of similar tracks. */
    internal suspend fun voiceSearch(query: String): List<MediaItem> {
        val seed = runCatching { YouTube.searchSongs(query) }.getOrDefault(emptyList())
            .firstOrNull { !YouTube.isPoisonedVideoId(it.id, it.title) }
            ?: return emptyList()
        val radio = runCatching { YouTube.radio(seed.id) }.getOrDefault(emptyList())
            .filterNot { YouTube.isPoisonedVideoId(it.id, it.title) }
            .take(RADIO_BATCH)
        return (listOf(seed) + radio).map { it.toMediaItem() }
    }

    companion object {
        const val CUSTOM_LIKE = "com.solrira.app.LIKE"
        /** ExoPlayer pre-buffer window, in microseconds. */
        const val PRELOAD_US = 15_000_000L  // 15s
        /** Tracks taken per radio / voice batch. */
        const val RADIO_BATCH = 20
        /** Listen-time window we treat as a "skip" rather than "played" in
         *  [flushListen]. */
        const val SKIP_MIN_MS = 1_500L
        const val SKIP_MAX_MS = 30_000L

        /**
         * The single-item "search" request Android Auto sends when the user
         * taps the magnifier (or says a voice search). The item carries an
         * empty mediaId. We branch on it.
         */
        internal fun isVoiceSearch(items: List<MediaItem>): Boolean =
            items.singleOrNull()?.mediaId?.isBlank() == true
    }

    // — MediaLibrarySession callback: choose/stream/browse + heart button —
    private inner class LibraryCallback : MediaLibrarySession.Callback {
        // Build the controller UI state up front — the very first heart
        // button, plus the like command for the custom layout.
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo):
            MediaSession.ConnectionResult {
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS
                .buildUpon().add(likeCommand).build()
            val current = player.currentMediaItem
            val initial = likeButton(current?.mediaId?.let { SolriRaApp.liked.isLiked(it) } == true)
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(commands)
                .setMediaButtonPreferences(listOf(initial))
                .setCustomLayout(listOf(initial))
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            if (customCommand.customAction == CUSTOM_LIKE) {
                player.currentMediaItem?.let {
                    val track = it.toTrack()
                    SolriRaApp.liked.toggle(track)
                }
                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
        }

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: List<MediaItem>,
        ): ListenableFuture<List<MediaItem>> {
            if (isVoiceSearch(mediaItems)) {
                val query = extractSearchQuery(mediaItems)
                return scope.future { resolveAddMediaItems(query, this@PlaybackService) }
            }
            // A home-grid id expands into its song list; only the selected
            // song of that list is added.
            val out = mutableListOf<MediaItem>()
            for (raw in mediaItems) {
                val mediaId = raw.mediaId
                val items = LibraryTree.expand(mediaId)
                if (items != null) {
                    val (songs, index) = items
                    val filtered = songs.map { track ->
                        if (YouTube.isPoisonedVideoId(track.id, track.title)) {
                            // A poisoned id is replaced by a fingerprint built from trimmed title
                            // and artist hashed to hex. The same song always maps to the same
                            // "sp:fixed_" id.
                            val t = "${track.title.trim()}_${track.artist.trim()}".hashCode().toString(16)
                            track.copy(id = "sp:fixed_$t")
                        } else track
                    }
                    // The index is clamped into the list. An empty list adds nothing.
                    val safeIdx = index.coerceIn(0, (filtered.size - 1).coerceAtLeast(0))
                    filtered.getOrNull(safeIdx)?.let { out += it.toMediaItem() }
                } else {
                    // A lone item: rewrite the playback id if poisoned.
                    var item = raw
                    val title = item.mediaMetadata.title?.toString() ?: ""
                    if (YouTube.isPoisonedVideoId(item.mediaId, title)) {
                        val artist = item.mediaMetadata.artist?.toString() ?: ""
                        val t = "${title.trim()}_${artist.trim()}".hashCode().toString(16)
                        item = item.buildUpon().setMediaId("sp:fixed_$t").build()
                    }
                    out += item.withPlaybackUri()
                }
            }
            return Futures.immediateFuture(out)
        }

        override fun onSetMediaItems(
            mediaSession: MediaSession, controller: MediaSession.ControllerInfo,
            mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // A new queue is starting; drop any endless-radio fetch still
            // running for the old one so it can't clobber this queue with
            // stale recommendations.
            radioJob?.cancel()
            // A crossfade from the old queue must not carry over into the new one.
            crossfader.release()
            if (isVoiceSearch(mediaItems)) {
                val query = extractSearchQuery(mediaItems)
                return scope.future { setMediaItemsFor(query, this@PlaybackService) }
            }
            val single = mediaItems.singleOrNull()
            val expanded = single?.let { LibraryTree.expand(it.mediaId) }
            val future: ListenableFuture<MediaSession.MediaItemsWithStartPosition> =
                if (expanded != null) {
                    val (songs, index) = expanded
                    // A home-grid id expands into the real song list: albums /
                    // rolls / mixes. Rewrite poisoned ids before seeding the queue.
                    val filtered = mutableListOf<Track>()
                    for (track in songs) {
                        if (YouTube.isPoisonedVideoId(track.id, track.title)) {
                            val t = "${track.title.trim()}_${track.artist.trim()}".hashCode().toString(16)
                            filtered += track.copy(id = "sp:fixed_$t")
                        } else filtered += track
                    }
                    val i = index.coerceIn(0, (filtered.size - 1).coerceAtLeast(0))
                    Futures.immediateFuture(
                        MediaSession.MediaItemsWithStartPosition(
                            filtered.map { it.toMediaItem() },
                            i, C.TIME_UNSET,
                        ),
                    )
                } else {
                    // Give queued items a direct playback URL.
                    val links = mutableListOf<MediaItem>()
                    for (media in mediaItems) {
                        var item = media
                        val title = item.mediaMetadata.title?.toString() ?: ""
                        if (YouTube.isPoisonedVideoId(item.mediaId, title)) {
                            // Swap the poisoned id for a title/artist fingerprint id.
                            val artist = (item.mediaMetadata.artist?.toString() ?: "")
                            val t = "${title.trim()}_${artist.trim()}".hashCode().toString(16)
                            item = item.buildUpon().setMediaId("sp:fixed_$t").build()
                        }
                        links += item.withPlaybackUri()
                    }
                    // An out-of-range startIndex is clamped, and an empty list yields index 0.
                    val coerced = startIndex.coerceIn(0, (links.size - 1).coerceAtLeast(0))
                    Futures.immediateFuture(MediaSession.MediaItemsWithStartPosition(links, coerced, startPositionMs))
                }
            return future
        }

        override fun onPlaybackResumption(
            mediaSession: MediaSession, controller: MediaSession.ControllerInfo, isForPlayback: Boolean,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            val saved = queueStore.load()
            if (saved != null && saved.tracks.isNotEmpty()) {
                val filtered = saved.tracks.filterNot { t -> YouTube.isPoisonedVideoId(t.id, t.title) }
                val tracks = filtered.map { t ->
                    if (t.id.startsWith("spotify:fixed_") ||
                        t.id.startsWith("sp:fixed_") ||
                        YouTube.isPoisonedVideoId(t.id, t.title)) {
                        val tag = "${t.title.trim()}_${t.artist.trim()}".hashCode().toString(16)
                        t.copy(id = "sp:fixed_$tag")
                    } else t
                }
                if (tracks.isNotEmpty()) {
                    val items = tracks.map { it.toMediaItem() }
                    // tracks is non-empty here, so items.size - 1 is at least 0.
                    val idx = saved.index.coerceIn(0, items.size - 1)
                    return Futures.immediateFuture(MediaSession.MediaItemsWithStartPosition(items, idx, saved.positionMs))
                }
            }
            return scope.future {
                MediaSession.MediaItemsWithStartPosition(defaultVoiceItems(), 0, C.TIME_UNSET)
            }
        }

        // — Android Auto content tree —
        override fun onGetLibraryRoot(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo, params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> =
            Futures.immediateFuture(LibraryResult.ofItem(LibraryTree.root(), params))

        override fun onGetChildren(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo, parentId: String,
            page: Int, pageSize: Int, params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            val children = LibraryTree.children(parentId)
                ?: return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
            // Return only the requested page.
            val paged = children.drop(page * pageSize).take(pageSize)
            return Futures.immediateFuture(LibraryResult.ofItemList(paged, params))
        }

        override fun onGetItem(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo, mediaId: String,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            val item = LibraryTree.item(mediaId)
                ?: return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
            return Futures.immediateFuture(LibraryResult.ofItem(item, null))
        }

        override fun onSearch(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo, query: String, params: LibraryParams?,
        ): ListenableFuture<LibraryResult<Void>> = scope.future {
            // Run the search, then let Android Auto know how many results to
            // expect so it knows where to ask for them.
            searchLibrary(query, session, browser, params)
        }

        override fun onGetSearchResult(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo, query: String,
            page: Int, pageSize: Int, params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            val all = LibraryTree.searchItems(query)
            return Futures.immediateFuture(LibraryResult.ofItemList(all.drop(page * pageSize).take(pageSize), params))
        }
    }

    // — Player listener: auto-advance + endless radio —
    private inner class PlayerListener : Player.Listener {
        private var recordedId: String? = null
        private var retriedId: String? = null
        private var lastIndex = -1

        override fun onPlayerError(error: PlaybackException) {
            // Drop the cached stream for this item so the next prepare()
            // re-extracts it.
            val mediaId = player.currentMediaItem?.mediaId ?: return
            // Invalidate before prepare(), so the retry fetches a fresh stream and not the cached
            // one that failed.
            YouTube.invalidate(mediaId)
            // One retry per item; a second failure pauses instead of looping.
            if (retriedId != mediaId) {
                retriedId = mediaId
                player.prepare()
            } else {
                player.pause()
            }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Clear the retry marker once a different item plays, so each item gets its own single
            // retry.
            if (mediaItem?.mediaId != retriedId) retriedId = null
            // Only an auto-advance fades in; seeks and skips hard-cut.
            fadeInItemId = if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) mediaItem?.mediaId else null
            // A manual skip / seek releases any in-flight crossfade.
            if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_AUTO &&
                mediaItem?.mediaId != crossfader.fadingInId) {
                crossfader.release()
            }
            radioJob?.cancel()
            lyricsNotifier.update()
            ListenTogether.onHostChanged()
            // A seek to the very next item counts as a skip of the old one.
            val nowIndex = player.currentMediaItemIndex
            // Only a seek that lands exactly one index ahead counts as a skip. Jumping back, or
            // further ahead, logs a plain listen.
            val skippedRight = reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK && nowIndex == lastIndex + 1
            flushListen(skipped = skippedRight)
            // Record the index after flushing, so the next transition compares against the item
            // that was just entered.
            lastIndex = nowIndex
            // An auto-advance that keeps playing starts the new item with no isPlaying change.
            if (player.isPlaying) recordPlay()
            refreshLikeButton()
            updateWidget()
            saveQueue(); notifyTileUpdate()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) recordPlay()
            // Share live playback state with the auto-updater.
            AutoUpdater.playing = isPlaying
            // While paused, schedule the pending update install.
            if (!isPlaying) {
                AutoUpdater.scheduleInstall(this@PlaybackService, 120L)
                // With the UI not visible either, treat the app as stopped.
                if (!AutoUpdater.appVisible) {
                    AutoUpdater.onAppStopped(this@PlaybackService)
                }
            }
            // "Stop at end of current song" is a one-shot: once the queued
            // track finishes we cancel the timer.
            if (!isPlaying && SleepTimer.state.value is SleepTimer.State.EndOfSong &&
                player.playbackState == Player.STATE_READY && !player.playWhenReady) {
                SleepTimer.cancel()
            }
            lyricsNotifier.update()
            ListenTogether.onHostChanged()
            // Only a real pause ends a crossfade; the buffering of the crossfade's own seek to the
            // next item must not release the tail.
            if (!isPlaying && !player.playWhenReady) crossfader.release()
            // Listening-time accounting.
            if (isPlaying) {
                // The first play after start-up opens the accounting for the current item.
                if (listenItem == null) flushListen()
                playingSince = SystemClock.elapsedRealtime()
                startFadeLoop()
            } else {
                // On pause, the open interval is banked without logging, so the listen continues
                // after resume.
                playingSince?.let { listenedMs += SystemClock.elapsedRealtime() - it }
                playingSince = null
                fadeJob?.cancel()
                saveQueue()
            }
            updateWidget()
            notifyTileUpdate()
        }

        /**
         * A track "played" only once it actually starts, not on transition; records the current
         * item in history and the archive once per item.
         */
        private fun recordPlay() {
            val item = player.currentMediaItem
            if (item != null && item.mediaId != recordedId) {
                recordedId = item.mediaId
                val track = item.toTrack()
                SolriRaApp.history.record(track)
                SongArchiver.archive(track)
            }
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) = saveQueue()
        override fun onPlaybackStateChanged(state: Int) {
            if (state == Player.STATE_READY) extendQueueIfNeeded()
            // Both ready and ended may extend the queue; an ended queue moves on to the new items.
            if (state == Player.STATE_ENDED) extendQueueIfNeeded()
        }
        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            if (reason == Player.DISCONTINUITY_REASON_SEEK) ListenTogether.onHostChanged()
        }

        /**
         * Appends a radio batch near the end of the queue. Skipped when autoplay
         * is off, in downloads-only mode, while repeating, while listening
         * together, or when a radio fetch is already running.
         */
        private fun extendQueueIfNeeded() {
            if (!Settings.autoplay || Settings.downloadsOnly) return
            if (player.repeatMode != Player.REPEAT_MODE_OFF) return
            if (ListenTogether.isListening()) return
            // Requires a ready, ended or playing player, so a buffering or idle queue does not
            // trigger a fetch.
            if (player.playbackState != Player.STATE_READY && player.playbackState != Player.STATE_ENDED &&
                !player.isPlaying) return
            // remaining counts the items after the current one. Radio is fetched only when at most
            // one is left.
            val remaining = player.mediaItemCount - player.currentMediaItemIndex - 1
            if (remaining > 1) return
            if (radioJob?.isActive == true) return
            val current = player.currentMediaItem ?: return
            val mediaId = current.mediaId
            // A plain id counts as a radio seed unless it is an "sp:" fingerprint id. Those have
            // no video id, so the refill resolves one from the title and artist.
            val seedId = mediaId.let { YouTube.knownVideoId(it) ?: it.takeIf { id -> !id.startsWith("sp:") } }
            radioJob = scope.launch { this@PlaybackService.extendQueueIfNeeded(seedId, current, mediaId) }
        }
    }
}
