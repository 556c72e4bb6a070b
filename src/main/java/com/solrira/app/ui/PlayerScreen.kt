package com.solrira.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.offline.Download
import com.solrira.app.Settings
import com.solrira.app.SolriRaApp
import com.solrira.app.data.Lyrics
import com.solrira.app.data.LyricsRomanizer
import com.solrira.app.data.Track
import com.solrira.app.data.formatDuration
import com.solrira.app.data.toTrack
import com.solrira.app.playback.AudioLevels
import com.solrira.app.playback.AudioSettings
import com.solrira.app.playback.DownloadTracker
import com.solrira.app.playback.Downloads
import com.solrira.app.playback.PlayerConnection
import com.solrira.app.playback.SleepTimer
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The player's dark background. */
private val PlayerBackground = Color(0xFF0D0E15)

/** The secondary grey of captions and inactive icons. */
private val Muted = Color(0xFF94A3B8)

/** The dialogs and sheets the player can open; one at a time. */
private enum class PlayerDialog { AddToPlaylist, SpeedPitch, ListenTogether, SleepTimer, TimerStatus, SongInfo, Equalizer, SaveQueue }

/** Pieces of the player screen, cut into their own functions. */
private typealias Pieces = PlayerScreenPieces

/**
 * The full player: artwork (with the visualizer when it is on), title and artist, like and
 * download, the seek bar, the controls, volume, the current song's synced lyrics with the per-song
 * offset nudges, and the queue editor. The "More options" menu opens add-to-playlist, speed &
 * pitch, share, listen together, the sleep timer, song info, car mode and the equalizer. As a
 * side [panel] it has no collapse button and no system-bar padding.
 */
@Composable
fun PlayerScreen(connection: PlayerConnection, onClose: () -> Unit, panel: Boolean = false) {
    val item = connection.currentItem
    Surface(modifier = Modifier.fillMaxSize(), color = PlayerBackground, contentColor = Color.White) {
        if (item == null) {
            CenteredMessage("Nothing is playing")
        } else {
            PlayerContent(connection, item, onClose, panel)
        }
    }
}

@Composable
private fun PlayerContent(connection: PlayerConnection, item: MediaItem, onClose: () -> Unit, panel: Boolean) {
    val context = LocalContext.current
    val track = remember(item) { item.toTrack() }
    val timer by SleepTimer.state.collectAsStateWithLifecycle()
    val downloads by DownloadTracker.downloads.collectAsStateWithLifecycle()
    val likedTracks by SolriRaApp.liked.liked.collectAsStateWithLifecycle()
    val liked = likedTracks.any { it.id == track.id }
    var dialog by remember { mutableStateOf<PlayerDialog?>(null) }
    var menu by remember { mutableStateOf(false) }

    // Position and length, polled while playing and read once on every change of song or state.
    var positionMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(track.durationMs) }
    LaunchedEffect(connection.controller, item, connection.isPlaying) {
        do {
            connection.controller?.let { c ->
                positionMs = c.currentPosition.coerceAtLeast(0L)
                // An unknown length (TIME_UNSET is negative) falls back to the track's own.
                durationMs = c.duration.takeIf { it > 0 } ?: track.durationMs
            }
            delay(250)
        } while (connection.isPlaying)
    }

    val outer = if (panel) Modifier.fillMaxSize() else Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
    LazyColumn(outer, contentPadding = PaddingValues(bottom = 32.dp)) {
        // Top bar: collapse, the sleep-timer indicator, more options.
        item(key = "top") {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (!panel) IconButton(onClick = onClose, content = Pieces.closePlayerIcon)
                Spacer(Modifier.weight(1f))
                when (val t = timer) {
                    is SleepTimer.State.EndOfSong -> Surface(
                        onClick = { dialog = PlayerDialog.TimerStatus },
                        shape = RoundedCornerShape(50),
                        color = Accent.copy(alpha = 0.14f),
                        modifier = Modifier.height(28.dp),
                    ) {
                        Box(contentAlignment = Alignment.Center) { Pieces.endOfSongBadge() }
                    }
                    is SleepTimer.State.At -> Row(verticalAlignment = Alignment.CenterVertically) {
                        val minutesLeft = ((t.endsAt - System.currentTimeMillis()).coerceAtLeast(0) / 60_000L) + 1
                        Text("${minutesLeft}m", color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.labelMedium)
                        IconButton(onClick = { dialog = PlayerDialog.TimerStatus }, content = Pieces.sleepTimerButtonIcon)
                    }
                    is SleepTimer.State.Off -> {}
                }
                Box {
                    IconButton(onClick = { menu = true }, content = Pieces.moreOptionsIcon)
                    PlayerMenu(
                        expanded = menu,
                        onDismiss = { menu = false },
                        onPick = { picked -> menu = false; dialog = picked },
                        onShare = { menu = false; shareTrack(context, track) },
                        onCarMode = { menu = false; Navigator.carMode.value = true },
                    )
                }
            }
        }

        // Artwork, and the visualizer under it when it is on.
        item(key = "art") {
            Column(Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 8.dp)) {
                Artwork(
                    track.artworkUrl,
                    Modifier.fillMaxWidth().aspectRatio(1f),
                    RoundedCornerShape(20.dp),
                    key = track.id,
                )
                if (Settings.visualizer) {
                    Spacer(Modifier.height(10.dp))
                    Visualizer(connection.isPlaying, Modifier.fillMaxWidth().height(40.dp))
                }
            }
        }

        // Title and artist, like and download.
        item(key = "title") {
            Row(
                Modifier.fillMaxWidth().padding(start = 28.dp, end = 16.dp, top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AnimatedContent(
                    targetState = track.title to track.artist,
                    modifier = Modifier.weight(1f),
                    label = "playerTitle",
                    content = Pieces.titleAndArtist,
                )
                IconButton(onClick = { SolriRaApp.liked.toggle(track) }) {
                    Icon(
                        if (liked) AppIcons.Favorite else AppIcons.FavoriteBorder,
                        contentDescription = if (liked) "Unlike" else "Like",
                        tint = if (liked) Accent else Color.White,
                    )
                }
                when (downloads[track.id]?.state) {
                    Download.STATE_COMPLETED ->
                        IconButton(onClick = { Downloads.remove(context, track.id) }, content = Pieces.removeDownloadIcon)
                    Download.STATE_DOWNLOADING, Download.STATE_QUEUED, Download.STATE_RESTARTING ->
                        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(22.dp), color = Accent, strokeWidth = 2.dp)
                        }
                    else -> IconButton(onClick = { Downloads.start(context, listOf(track)) }, content = Pieces.downloadIcon)
                }
            }
        }

        // Seek bar with elapsed and total time.
        item(key = "seek") {
            SeekBar(connection, positionMs, durationMs, onSeek = { positionMs = it })
        }

        // Shuffle, previous, play/pause, next, repeat.
        item(key = "controls") {
            Controls(connection)
        }

        // Volume.
        item(key = "volume") {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(AppIcons.Volume, contentDescription = "Volume", tint = Muted, modifier = Modifier.size(18.dp))
                Slider(
                    value = connection.volume,
                    onValueChange = { connection.updateVolume(it) },
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                    colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color.White),
                )
            }
        }

        // Lyrics of the current song.
        item(key = "lyrics") {
            LyricsCard(track, positionMs)
        }

        // The queue: header, actions, rows.
        item(key = "queueHeader") {
            QueueHeader(
                connection = connection,
                track = track,
                onSave = { dialog = PlayerDialog.SaveQueue },
            )
        }
        val queue = connection.queue
        itemsIndexed(queue, key = { index, queued -> "$index:${queued.mediaId}" }) { index, queued ->
            QueueRow(queued, index, current = index == connection.currentIndex, lastIndex = queue.lastIndex, connection)
        }
    }

    when (dialog) {
        PlayerDialog.AddToPlaylist -> AddToPlaylistDialog(listOf(track), onDismiss = { dialog = null })
        PlayerDialog.SpeedPitch -> SpeedPitchDialog(onDismiss = { dialog = null })
        PlayerDialog.ListenTogether -> ListenTogetherDialog(onDismiss = { dialog = null })
        PlayerDialog.SleepTimer -> SleepTimerDialog(onDismiss = { dialog = null })
        PlayerDialog.TimerStatus -> SleepTimerStatusDialog(onDismiss = { dialog = null })
        PlayerDialog.SongInfo -> SongInfoDialog(track, onDismiss = { dialog = null })
        PlayerDialog.Equalizer -> EqualizerSheet(onDismiss = { dialog = null })
        PlayerDialog.SaveQueue -> NameDialog(
            title = "Save queue as playlist",
            initial = "",
            confirmLabel = "Save",
            onDismiss = { dialog = null },
            onConfirm = { name ->
                SolriRaApp.playlists.create(name, connection.queue.map { it.toTrack() }.distinctBy { it.id })
                dialog = null
            },
        )
        null -> {}
    }
}

/** The "More options" menu; [onPick] gets the dialog an item opens. */
@Composable
private fun PlayerMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onPick: (PlayerDialog) -> Unit,
    onShare: () -> Unit,
    onCarMode: () -> Unit,
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        DropdownMenuItem(
            text = Pieces.addToPlaylistLabel,
            onClick = { onPick(PlayerDialog.AddToPlaylist) },
            leadingIcon = Pieces.addToPlaylistIcon,
        )
        DropdownMenuItem(
            text = Pieces.speedAndPitchLabel,
            onClick = { onPick(PlayerDialog.SpeedPitch) },
            leadingIcon = Pieces.speedAndPitchIcon,
        )
        DropdownMenuItem(text = Pieces.shareLabel, onClick = onShare, leadingIcon = Pieces.shareIcon)
        DropdownMenuItem(
            text = Pieces.listenTogetherLabel,
            onClick = { onPick(PlayerDialog.ListenTogether) },
            leadingIcon = Pieces.listenTogetherIcon,
        )
        DropdownMenuItem(
            text = Pieces.sleepTimerLabel,
            onClick = { onPick(PlayerDialog.SleepTimer) },
            leadingIcon = Pieces.sleepTimerIcon,
        )
        DropdownMenuItem(
            text = Pieces.songInfoLabel,
            onClick = { onPick(PlayerDialog.SongInfo) },
            leadingIcon = Pieces.songInfoIcon,
        )
        DropdownMenuItem(text = Pieces.carModeLabel, onClick = onCarMode, leadingIcon = Pieces.carModeIcon)
        // The label says whether the equalizer is on.
        val eqOn = AudioSettings.equalizerEnabled
        DropdownMenuItem(
            text = { Text(if (eqOn) "Equalizer (on)" else "Equalizer") },
            onClick = { onPick(PlayerDialog.Equalizer) },
            leadingIcon = Pieces.equalizerIcon,
        )
    }
}

/** The seek slider; dragging shows the target time and seeks when released. */
@Composable
private fun SeekBar(connection: PlayerConnection, positionMs: Long, durationMs: Long, onSeek: (Long) -> Unit) {
    var dragging by remember { mutableStateOf<Float?>(null) }
    val fraction = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    val shown = dragging ?: fraction
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
        Slider(
            value = shown,
            onValueChange = { dragging = it },
            onValueChangeFinished = {
                val target = ((dragging ?: fraction) * durationMs).toLong()
                connection.controller?.seekTo(target)
                onSeek(target)
                dragging = null
            },
            enabled = durationMs > 0,
            colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Accent),
        )
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
            Text(formatDuration((shown * durationMs).toLong()), color = Muted, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.weight(1f))
            Text(if (durationMs > 0) formatDuration(durationMs) else "--:--", color = Muted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Shuffle (off, shuffle, smart shuffle), previous, play/pause with its loading spinner, next, repeat. */
@Composable
private fun Controls(connection: PlayerConnection) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = { connection.toggleShuffle() }) {
            Icon(
                if (connection.shuffle && connection.smartShuffle) AppIcons.Sparkle else AppIcons.Shuffle,
                contentDescription = when {
                    connection.shuffle && connection.smartShuffle -> "Smart shuffle on"
                    connection.shuffle -> "Shuffle on"
                    else -> "Shuffle off"
                },
                tint = if (connection.shuffle) Accent else Muted,
            )
        }
        IconButton(onClick = { connection.controller?.seekToPrevious() }, content = Pieces.previousIcon)
        Box(
            Modifier
                .size(72.dp)
                .background(Color.White, CircleShape)
                .clickable { connection.togglePlayPause() },
            contentAlignment = Alignment.Center,
        ) {
            AnimatedContent(
                targetState = connection.isBuffering to connection.isPlaying,
                label = "playPause",
                content = Pieces.playPauseIcon,
            )
        }
        IconButton(onClick = { connection.controller?.seekToNext() }, content = Pieces.nextIcon)
        IconButton(onClick = { connection.cycleRepeat() }) {
            Icon(
                if (connection.repeatMode == Player.REPEAT_MODE_ONE) AppIcons.RepeatOne else AppIcons.Repeat,
                contentDescription = when (connection.repeatMode) {
                    Player.REPEAT_MODE_ONE -> "Repeat one"
                    Player.REPEAT_MODE_ALL -> "Repeat all"
                    else -> "Repeat off"
                },
                tint = if (connection.repeatMode == Player.REPEAT_MODE_OFF) Muted else Accent,
            )
        }
    }
}

/** Live frequency bars over [AudioLevels]; the analysis runs only while this is on screen. */
@Composable
private fun Visualizer(playing: Boolean, modifier: Modifier) {
    var levels by remember { mutableStateOf(FloatArray(AudioLevels.BANDS)) }
    DisposableEffect(Unit) {
        AudioLevels.active = true
        onDispose { AudioLevels.active = false }
    }
    // Redrawn every frame while playing; paused, the bars settle on the last (then silent) frame.
    LaunchedEffect(playing) {
        levels = AudioLevels.read()
        while (playing) {
            withFrameMillis { }
            levels = AudioLevels.read()
        }
    }
    Canvas(modifier) {
        val slot = size.width / levels.size
        val minHeight = 2.dp.toPx()
        levels.forEachIndexed { band, level ->
            val barHeight = (level * size.height).coerceAtLeast(minHeight)
            drawRoundRect(
                color = Accent.copy(alpha = 0.85f),
                topLeft = Offset(band * slot + slot * 0.15f, size.height - barHeight),
                size = Size(slot * 0.7f, barHeight),
                cornerRadius = CornerRadius(slot * 0.2f),
            )
        }
    }
}

/**
 * The current song's lyrics: synced lines around the one being sung (the same timing the lyrics
 * notification uses: 300 ms early, shifted by the song's saved offset), or the plain text. The
 * −0.5s / +0.5s buttons move the synced lines and save the offset for this song. Romanize (for
 * lines in a non-Latin script) and Translate show the lines [LyricsRomanizer] and
 * [com.solrira.app.data.LyricsRepository.translate] return; a second tap shows the original again.
 */
@Composable
private fun LyricsCard(track: Track, positionMs: Long) {
    val loaded by produceState<Result<Lyrics?>?>(null, track.id) {
        value = withContext(Dispatchers.IO) {
            runCatching { SolriRaApp.lyrics.find(track.id, track.title, track.artist, track.durationMs) }
        }
    }
    var offset by remember(track.id) { mutableLongStateOf(Settings.lyricsOffset(track.id)) }
    val lyrics = loaded?.getOrNull()
    val original = remember(lyrics) {
        lyrics?.let { if (it.isSynced) it.lines.map { line -> line.text } else it.plain.orEmpty().lines() }.orEmpty()
    }
    var romanized by remember(track.id) { mutableStateOf(false) }
    var translated by remember(track.id) { mutableStateOf<List<String>?>(null) }
    var untranslated by remember(track.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val spelled = remember(original, romanized) { if (romanized) LyricsRomanizer.romanizeLines(original) else original }
    // A translation shows as it came; otherwise the lines, romanized while that is on.
    val shown = translated ?: spelled
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .background(GlassBackground, RoundedCornerShape(20.dp))
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Lyrics", Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            if (lyrics?.isSynced == true) {
                TextButton(
                    onClick = { offset -= 500; Settings.setLyricsOffset(track.id, offset) },
                    content = Pieces.minusHalfSecondLabel,
                )
                Text(
                    String.format(Locale.US, "%+.1fs", offset / 1000f),
                    color = Muted,
                    style = MaterialTheme.typography.labelSmall,
                )
                TextButton(
                    onClick = { offset += 500; Settings.setLyricsOffset(track.id, offset) },
                    content = Pieces.plusHalfSecondLabel,
                )
            }
        }
        if (original.isNotEmpty()) {
            Row {
                if (original.any(LyricsRomanizer::hasNonLatin)) {
                    TextButton(onClick = { romanized = !romanized }) { Text("Romanize", color = if (romanized) Accent else Color.White) }
                }
                TextButton(
                    onClick = {
                        if (translated != null) translated = null
                        else scope.launch {
                            translated = runCatching { SolriRaApp.lyrics.translate(track.id, original) }.getOrNull()
                            untranslated = translated == null
                        }
                    },
                ) { Text("Translate", color = if (translated != null) Accent else Color.White) }
            }
            if (untranslated) Text("These lyrics couldn't be translated.", color = Muted, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(8.dp))
        when {
            loaded == null -> Text("Loading lyrics…", color = Muted)
            lyrics == null -> Text("No lyrics for this song", color = Muted)
            lyrics.isSynced -> {
                val lines = lyrics.lines
                val current = lines.indexOfLast { it.timeMs <= positionMs + 300L + offset }
                // The line being sung with one before and three after it.
                val from = (current - 1).coerceAtLeast(0)
                val to = (current + 3).coerceAtMost(lines.lastIndex)
                for (i in from..to) {
                    Text(
                        shown.getOrElse(i) { lines[i].text }.ifBlank { "♪" },
                        modifier = Modifier.padding(vertical = 3.dp),
                        color = if (i == current) Color.White else Muted,
                        fontWeight = if (i == current) FontWeight.Bold else FontWeight.Normal,
                        style = if (i == current) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            else -> Text(shown.joinToString("\n").ifBlank { "No lyrics for this song" }, color = Color.White.copy(alpha = 0.9f))
        }
        lyrics?.source?.let {
            Spacer(Modifier.height(8.dp))
            Text("Source: $it", color = Muted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** "NOW PLAYING" over the current title, then Save as playlist, Clear upcoming and Clear all. */
@Composable
private fun QueueHeader(connection: PlayerConnection, track: Track, onSave: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(20.dp),
        color = Color(0xF2121520),
        border = BorderStroke(1.dp, AppGradients.SpecularBorder),
    ) {
        Column(Modifier.padding(16.dp)) {
            AnimatedContent(
                targetState = track.title to track.artist,
                label = "queueNowPlaying",
                content = Pieces.queueNowPlaying,
            )
            Spacer(Modifier.height(8.dp))
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onSave, enabled = connection.queue.isNotEmpty(), content = Pieces.saveQueueLabel)
                TextButton(onClick = { connection.clearUpcoming() }, content = Pieces.clearUpcomingLabel)
                TextButton(onClick = { connection.controller?.clearMediaItems() }, content = Pieces.clearAllLabel)
            }
        }
    }
}

/** One queue entry: a tap plays it; Play next / Move up / Move down / Remove from queue edit the queue. */
@Composable
private fun QueueRow(item: MediaItem, index: Int, current: Boolean, lastIndex: Int, connection: PlayerConnection) {
    val metadata = item.mediaMetadata
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (current) Accent.copy(alpha = 0.12f) else Color.Transparent)
            .clickable { connection.playAt(index) }
            .padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(metadata.artworkUri?.toString(), Modifier.size(40.dp), key = item.mediaId)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                metadata.title?.toString().orEmpty(),
                color = if (current) Accent else Color.White,
                fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                metadata.artist?.toString().orEmpty(),
                color = Muted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        IconButton(
            onClick = { connection.playNextInQueue(index) },
            modifier = Modifier.size(36.dp),
        ) { Icon(AppIcons.SkipNext, "Play next", Modifier.size(17.dp), tint = Muted) }
        IconButton(
            onClick = { connection.moveMediaItem(index, index - 1) },
            enabled = index > 0,
            modifier = Modifier.size(36.dp),
            content = Pieces.moveUpIcon,
        )
        IconButton(
            onClick = { connection.moveMediaItem(index, index + 1) },
            enabled = index < lastIndex,
            modifier = Modifier.size(36.dp),
            content = Pieces.moveDownIcon,
        )
        IconButton(
            onClick = { connection.removeMediaItem(index) },
            modifier = Modifier.size(36.dp),
            content = Pieces.removeFromQueueIcon,
        )
    }
}

/** Playback speed and pitch (0.5x to 2x, in 0.05 steps), applied as they move; Reset sets both to 1x. */
@Composable
private fun SpeedPitchDialog(onDismiss: () -> Unit) {
    var speed by remember { mutableFloatStateOf(AudioSettings.speed) }
    var pitch by remember { mutableFloatStateOf(AudioSettings.pitch) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = Pieces.speedPitchDoneLabel) },
        dismissButton = {
            TextButton(
                onClick = {
                    speed = 1f
                    pitch = 1f
                    AudioSettings.speed = 1f
                    AudioSettings.pitch = 1f
                },
                content = Pieces.speedPitchResetLabel,
            )
        },
        title = Pieces.speedPitchTitle,
        text = {
            Column {
                Text("Speed  ${String.format(Locale.US, "%.2fx", speed)}", fontWeight = FontWeight.SemiBold)
                Slider(
                    value = speed,
                    onValueChange = { speed = (it * 20).roundToInt() / 20f; AudioSettings.speed = speed },
                    valueRange = 0.5f..2f,
                )
                Spacer(Modifier.height(8.dp))
                Text("Pitch  ${String.format(Locale.US, "%.2fx", pitch)}", fontWeight = FontWeight.SemiBold)
                Slider(
                    value = pitch,
                    onValueChange = { pitch = (it * 20).roundToInt() / 20f; AudioSettings.pitch = pitch },
                    valueRange = 0.5f..2f,
                )
            }
        },
    )
}

/**
 * The equalizer and sound effects: the equalizer switch, the device's presets or custom band
 * levels, bass boost and loudness levelling, kept per output device when that is on. The playback
 * service applies each change as it is saved.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EqualizerSheet(onDismiss: () -> Unit) {
    var perDevice by remember { mutableStateOf(AudioSettings.perDevice) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color(0xFF13151D)) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, end = 24.dp, bottom = 32.dp),
        ) {
            Text("Equalizer", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            SwitchRow("Separate settings for ${AudioSettings.deviceLabel}", perDevice) {
                perDevice = it
                AudioSettings.perDevice = it
            }
            // Switching per-device mode changes which stored values apply, so the controls reload.
            key(perDevice) { EqualizerControls() }
        }
    }
}

@Composable
private fun EqualizerControls() {
    val info = remember { AudioSettings.equalizerInfo }
    var enabled by remember { mutableStateOf(AudioSettings.equalizerEnabled) }
    var preset by remember { mutableIntStateOf(AudioSettings.preset) }
    var bands by remember {
        mutableStateOf(
            info?.bandFrequenciesHz?.indices?.map { AudioSettings.bandLevels.getOrElse(it) { 0 }.toFloat() }.orEmpty(),
        )
    }
    var bass by remember { mutableFloatStateOf(AudioSettings.bassBoost.toFloat()) }
    var normalize by remember { mutableStateOf(AudioSettings.normalizeVolume) }

    SwitchRow("Equalizer", enabled) {
        enabled = it
        AudioSettings.equalizerEnabled = it
    }
    if (info == null) {
        Text("Play a song to load this device's equalizer.", color = Muted, style = MaterialTheme.typography.bodySmall)
    } else {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            info.presets.forEachIndexed { index, name ->
                FilterChip(
                    selected = preset == index,
                    onClick = { preset = index; AudioSettings.preset = index },
                    label = { Text(name) },
                    enabled = enabled,
                )
            }
            FilterChip(
                selected = preset == AudioSettings.CUSTOM_PRESET,
                onClick = { preset = AudioSettings.CUSTOM_PRESET; AudioSettings.preset = AudioSettings.CUSTOM_PRESET },
                label = { Text("Custom") },
                enabled = enabled,
            )
        }
        info.bandFrequenciesHz.forEachIndexed { band, hz ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (hz >= 1000) "${hz / 1000}k" else "$hz",
                    Modifier.width(44.dp),
                    color = Muted,
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Moving a band switches to the custom levels; they are saved when the drag ends.
                Slider(
                    value = bands.getOrElse(band) { 0f },
                    onValueChange = { level ->
                        bands = bands.toMutableList().also { it[band] = level }
                        preset = AudioSettings.CUSTOM_PRESET
                    },
                    onValueChangeFinished = {
                        AudioSettings.preset = AudioSettings.CUSTOM_PRESET
                        AudioSettings.bandLevels = bands.map { it.roundToInt() }
                    },
                    valueRange = info.minLevel.toFloat()..info.maxLevel.toFloat(),
                    enabled = enabled,
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                )
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    Text("Bass boost", color = Color.White, fontWeight = FontWeight.SemiBold)
    Slider(
        value = bass,
        onValueChange = { bass = it },
        onValueChangeFinished = { AudioSettings.bassBoost = bass.roundToInt() },
        valueRange = 0f..1000f,
    )
    SwitchRow("Even out loudness", normalize) {
        normalize = it
        AudioSettings.normalizeVolume = it
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = Color.White)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
