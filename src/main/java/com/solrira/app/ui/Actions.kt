/*
 * Compose dialogs and helpers for acting on songs: sharing, adding to playlists, song details,
 * naming, and setting or showing the sleep timer. SongActionsDialog is the entry point from a list
 * row; it swaps itself for AddToPlaylistDialog or SongInfoDialog through local flags, and
 * AddToPlaylistDialog can swap itself for NameDialog in the same way. The playlist, listening-log,
 * liked and taste stores are reached through SolriRaApp, while both sleep-timer dialogs collect
 * SleepTimer.state and call start, cancel or endOfSong on it. Most buttons perform their effect
 * and then call the caller's onDismiss, which closes the whole chain of dialogs.
 */
package com.solrira.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonOff
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solrira.app.SolriRaApp
import com.solrira.app.data.Track
import com.solrira.app.data.formatDuration
import com.solrira.app.playback.PlayerConnection
import com.solrira.app.playback.SleepTimer
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt

/** Share a song through the OS share sheet: its link depends on the source — a Spotify
 * id becomes an open.spotify.com URL, anything else a music.youtube.com one. */
fun shareTrack(context: Context, track: Track) {
    // The "sp:" prefix picks the link form and is stripped from the id, so "sp:abc" contributes
    // only "abc"; any other id is used unchanged.
    val url = if (track.id.startsWith("sp:")) {
        "https://open.spotify.com/track/${track.id.removePrefix("sp:")}"
    } else {
        "https://music.youtube.com/watch?v=${track.id}"
    }
    // The shared text is "title – artist" on one line and the link on the next.
    shareText(context, "${track.title} – ${track.artist}\n$url", "Share song")
}

/** Sends [text] through the OS share sheet titled [title]. */
fun shareText(context: Context, text: String, title: String) {
    // A plain-text ACTION_SEND carries the whole text in EXTRA_TEXT, so any app that accepts plain
    // text can receive it.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // The chooser makes the system show its picker every time. FLAG_ACTIVITY_NEW_TASK lets the
    // call succeed when the context is not an Activity, such as an application context.
    context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Adds tracks to a new playlist or to one of the editable saved playlists. */
@Composable
fun AddToPlaylistDialog(tracks: List<Track>, onDismiss: () -> Unit) {
    // Collected in a lifecycle-aware way, so the list recomposes whenever the stored playlists
    // change while the dialog is open.
    val playlists by SolriRaApp.playlists.playlists.collectAsStateWithLifecycle()
    // Only editable playlists are offered as targets; the count shown beside each is that
    // playlist's current size.
    val editable = playlists.filter { it.isEditable }
    // When true, the naming dialog replaces this list until the flow ends.
    var creating by remember { mutableStateOf(false) }

    if (creating) {
        // The outer onDismiss is passed through, so cancelling the name closes the whole flow
        // rather than returning to the list. The new playlist gets the tracks deduplicated by id,
        // e.g. [a, b, a] becomes [a, b].
        NameDialog(
            title = "New playlist", initial = "", confirmLabel = "Create",
            onDismiss = onDismiss,
            onConfirm = { name ->
                SolriRaApp.playlists.create(name, tracks.distinctBy { it.id })
                onDismiss()
            },
        )
        // Returning here keeps the list dialog from being composed at the same time as the naming
        // dialog.
        return
    }

    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { androidx.compose.material3.TextButton(onDismiss) { Text("Close") } },
        title = { Text("Add to playlist") },
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                // A fixed first row, placed ahead of the playlist rows, starts the create flow.
                item {
                    Row(Modifier.fillMaxWidth().clickable { creating = true }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(AppIcons.add, contentDescription = null)
                        Text("New playlist", Modifier.padding(start = 12.dp))
                    }
                }
                // Rows are keyed by playlist id. Compose requires lazy-list keys to be unique, so
                // two playlists with the same id would throw.
                items(editable, key = { it.id }) { pl ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable {
                                // The tracks go to the chosen playlist exactly as passed in, and
                                // the dialog closes right after.
                                SolriRaApp.playlists.addTracks(pl.id, tracks)
                                onDismiss()
                            }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(pl.name, Modifier.weight(1f))
                        Text("${pl.tracks.size} songs", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        },
    )
}

/** Song details: what SolriRa knows about a track beyond its title, including your
 * own play history from the listening log. */
@Composable
fun SongInfoDialog(track: Track, onDismiss: () -> Unit) {
    // Starts as null and loads the summary in a coroutine keyed on track.id. The play rows
    // therefore appear only once loading finishes, and a different track restarts the load.
    val stats by produceState<Triple<Int, Long, Long?>?>(null, track.id) {
        value = SolriRaApp.listenLog.songSummary(track.id)
    }
    // Read once per composition of this dialog.
    val liked = SolriRaApp.liked.isLiked(track.id)
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { androidx.compose.material3.TextButton(onDismiss) { Text("Close") } },
        title = { Text(track.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                InfoLine("Artist", track.artist)
                track.album?.let { InfoLine("Album", it) }
                // A length of zero or less is treated as unknown, and its row is left out.
                if (track.durationMs > 0) InfoLine("Length", formatDuration(track.durationMs))
                // The triple unpacks as plays, minutes and first-play time. For example, (3, 11,
                // null) shows "3 (11 min)" and no "First played" row, while 0 plays shows "Not
                // yet".
                stats?.let { (plays, minutes, first) ->
                    InfoLine("Your plays", if (plays == 0) "Not yet" else "$plays ($minutes min)")
                    // The value is taken as epoch milliseconds and formatted as a medium-length
                    // date in the device locale.
                    first?.let { InfoLine("First played", DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it))) }
                }
                if (liked) InfoLine("Liked", "Yes ♥")
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Navigates first, then dismisses, so the dialog does not stay over the artist
                    // page.
                    androidx.compose.material3.OutlinedButton(onClick = { Navigator.openArtist(track.artist); onDismiss() }) {
                        Text("Artist page")
                    }
                    // Without an album there is no album page, so the button is omitted.
                    track.album?.let { album ->
                        androidx.compose.material3.OutlinedButton(onClick = { Navigator.openAlbum(album, track.artist); onDismiss() }) {
                            Text("Album page")
                        }
                    }
                }
            }
        },
    )
}

/**
 * The label sits in a fixed 110 dp column so every value starts at the same x. Top alignment keeps
 * a wrapped multi-line value level with its label's first line.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Row(verticalAlignment = Alignment.Top) {
        Text(label, Modifier.width(110.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/** How long the timer is set for, human-readable: "45 minutes" / "1 hour" / "1 hr 20 min". */
private fun formatSleepDuration(minutes: Int): String = when {
    // Anything under an hour is shown in plain minutes, e.g. 5 gives "5 minutes"; only exactly 60
    // uses the singular "1 hour".
    minutes < 60 -> "$minutes minutes"
    minutes == 60 -> "1 hour"
    // Whole hours above one use the plural, e.g. 120 gives "2 hours" and 180 gives "3 hours";
    // otherwise 95 gives "1 hr 35 min".
    minutes % 60 == 0 -> "${minutes / 60} hours"
    else -> "${minutes / 60} hr ${minutes % 60} min"
}

/** Sleep timer: a duration slider that snaps to 5-min steps (haptic tick per step), or
 * end-of-song. */
@Composable
fun SleepTimerDialog(onDismiss: () -> Unit) {
    // Shared timer state: Off, a timed stop (At), or EndOfSong. Both the buttons and the status
    // banner depend on it.
    val state by SleepTimer.state.collectAsStateWithLifecycle()
    val haptics = LocalHapticFeedback.current
    // Start the slider where it is (snapped to 5) if a timer is running.
    val initial = remember(state) {
        // Without a timed stop, whether Off or EndOfSong, the slider opens at 30 minutes.
        when (val s = state) {
            is SleepTimer.State.At -> {
                // Milliseconds left are integer-divided into whole minutes, then rounded to the
                // nearest 5. For example, 47 min 50 s left gives 47, and 47 / 5 = 9.4 rounds to 9,
                // so the slider starts at 45.
                val mins = ((s.endsAt - System.currentTimeMillis()) / 60_000L / 5f).roundToInt() * 5
                // Clamped into the slider's range, so 2 minutes left rounds to 0 but starts the
                // slider at 5.
                mins.coerceIn(5, 180).toFloat()
            }
            else -> 30f
        }
    }
    // Remembered without a key, so `initial` seeds the slider only on first composition; later
    // timer-state changes do not move the user's pick.
    var minutes by remember { mutableFloatStateOf(initial) }

    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // "Cancel timer" appears for both a timed stop and end-of-song.
                if (state !is SleepTimer.State.Off) {
                    androidx.compose.material3.TextButton(onClick = { SleepTimer.cancel(); onDismiss() }) {
                        Text("Cancel timer")
                    }
                }
                // The value passed is always a multiple of 5 between 5 and 180, because every
                // value `minutes` can hold is already snapped. "Update" makes the same start call.
                androidx.compose.material3.TextButton(onClick = { SleepTimer.start(minutes.roundToInt()); onDismiss() }) {
                    Text(if (state !is SleepTimer.State.Off) "Update" else "Start timer")
                }
            }
        },
        dismissButton = { androidx.compose.material3.TextButton(onDismiss) { Text("Close") } },
        title = { Text("Sleep timer") },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Current timer status.
                when (val s = state) {
                    is SleepTimer.State.At -> {
                        // Clamped at zero so a deadline that has passed, but whose state has not
                        // yet changed, shows zero rather than a negative time.
                        val left = (s.endsAt - System.currentTimeMillis()).coerceAtLeast(0)
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
                            shape = RoundedCornerShape(8.dp),
                            color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.45f),
                        ) {
                            Row(
                                Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The icon is decorative, so it has no content description; the
                                // text beside it carries the meaning.
                                Icon(AppIcons.timer, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
                                Text(
                                    "Active: ${formatDuration(left)} remaining",
                                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    style = MaterialTheme.typography.bodySmall,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                    is SleepTimer.State.EndOfSong -> Surface(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.45f),
                    ) {
                        // End-of-song has no deadline, so this banner shows text only, with no
                        // time remaining.
                        Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                            Text("Playing until the current song ends",
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.SemiBold)
                        }
                    }
                    is SleepTimer.State.Off -> {}
                }
                // The selected duration, with hours spelled out.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The heading follows every snapped slider change because it reads the same
                    // `minutes` state.
                    Text(
                        formatSleepDuration(minutes.roundToInt()),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.height(10.dp))
                // The slider has no steps; snapping happens in the callback instead. For example,
                // a raw 33.4 becomes 33.4 / 5 = 6.68, which rounds to 7 and gives 35.
                Slider(
                    value = minutes,
                    onValueChange = { raw ->
                        val snapped = ((raw / 5f).roundToInt() * 5).coerceIn(5, 180).toFloat()
                        if (snapped != minutes) {
                            // State is written, and the haptic tick fired, only when the drag
                            // crosses into a new 5-minute step, so there is one tick per step
                            // rather than per drag event.
                            minutes = snapped
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                    },
                    valueRange = 5f..180f,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Scale labels under the slider.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 0.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Four labels spread by SpaceBetween mark the slider range from 5 minutes to 3
                    // hours.
                    Text("5 min", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    Text("1 hr", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    Text("2 hr", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    Text("3 hr", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.height(14.dp))
                // Switches the timer to end-of-song, replacing any duration chosen on the slider,
                // then closes.
                androidx.compose.material3.OutlinedButton(
                    onClick = { SleepTimer.endOfSong(); onDismiss() },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Stop after current song") }
                Spacer(Modifier.height(10.dp))
                Text(
                    "Music fades out gently before it stops.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

/** Asks for a name (a new playlist's, a saved queue's); [onConfirm] gets it trimmed, never blank. */
@Composable
fun NameDialog(
    title: String,
    initial: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Remembered without a key, so `initial` seeds the field only when the dialog first appears.
    var name by remember { mutableStateOf(initial) }
    // The confirm button is disabled while the text is blank or only spaces. " Road " is confirmed
    // as "Road".
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            androidx.compose.material3.TextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank()) {
                Text(confirmLabel)
            }
        },
        dismissButton = {
            androidx.compose.material3.TextButton(onClick = onDismiss, content = ActionsPieces.nameDialogCancelLabel)
        },
        title = { Text(title) },
        text = {
            androidx.compose.material3.OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                singleLine = true,
                placeholder = { Text("Name") },
                modifier = Modifier.fillMaxWidth(),
            )
        },
    )
}

/** What can be done with one song from a list row: playlist, queue, info, share, hide, artist / album. */
@Composable
fun SongActionsDialog(track: Track, player: PlayerConnection, onDismiss: () -> Unit) {
    // Needed by shareTrack to start the share chooser.
    val context = LocalContext.current
    // The `adding` and `info` flags swap this dialog for a follow-up; the two early returns below
    // make sure only one dialog is composed at a time.
    var adding by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf(false) }
    // The follow-up dialogs replace this one; closing them ends the whole flow.
    if (adding) {
        // Wraps the single track in a list, because the playlist dialog takes many tracks.
        AddToPlaylistDialog(listOf(track), onDismiss)
        return
    }
    if (info) {
        SongInfoDialog(track, onDismiss)
        return
    }
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row {
                // The artist button is always present, whatever the track.
                androidx.compose.material3.TextButton(
                    onClick = { Navigator.openArtist(track.artist); onDismiss() },
                    content = ActionsPieces.goToArtistLabel,
                )
                // Only a song with a known album has an album page to go to.
                track.album?.let { album ->
                    androidx.compose.material3.TextButton(
                        onClick = { Navigator.openAlbum(album, track.artist); onDismiss() },
                        content = ActionsPieces.goToAlbumLabel,
                    )
                }
            }
        },
        dismissButton = {
            androidx.compose.material3.TextButton(onClick = onDismiss, content = ActionsPieces.songActionsCancelLabel)
        },
        title = { Text(track.title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        text = {
            Column {
                // Opening the playlist picker does not dismiss; it only swaps the dialog.
                ActionRow(AppIcons.PlaylistAdd, ActionsPieces.addToPlaylistLabel) { adding = true }
                // Queue actions go through the shared player connection and then close the dialog.
                ActionRow(AppIcons.Playlist, { Text("Play next") }) { player.playNext(track); onDismiss() }
                ActionRow(AppIcons.add, { Text("Add to queue") }) { player.addToQueue(track); onDismiss() }
                // Switches to the details dialog instead of closing.
                ActionRow(AppIcons.MoreVert, { Text("Song info") }) { info = true }
                ActionRow(AppIcons.Share, { Text("Share") }) { shareTrack(context, track); onDismiss() }
                // A hidden song or artist also leaves the live queue at once.
                ActionRow(Icons.Rounded.VisibilityOff, { Text("Hide song") }) {
                    // Records the hidden song, then removes every queued copy with the same id.
                    SolriRaApp.taste.hideSong(track)
                    player.dropFromQueue { it.id == track.id }
                    onDismiss()
                }
                ActionRow(Icons.Rounded.PersonOff, { Text("Hide artist") }) {
                    // The artist must be recorded as hidden before the queue is filtered. The
                    // predicate reads `taste.current`, so it matches this artist and any artist
                    // already hidden.
                    SolriRaApp.taste.hideArtist(track.artist)
                    player.dropFromQueue { SolriRaApp.taste.current.isHiddenArtist(it.artist) }
                    onDismiss()
                }
            }
        },
    )
}

/**
 * The whole row is clickable, and its 12 dp vertical padding enlarges the touch target.
 */
@Composable
private fun ActionRow(icon: ImageVector, label: @Composable () -> Unit, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, because the label next to it names the action.
        Icon(icon, contentDescription = null)
        label()
    }
}

/**
 * The running sleep timer at a glance (opened from the player's timer badge): how it will stop,
 * with "Stop at end of this song" for a timed one and "Turn off" for any running one.
 */
@Composable
fun SleepTimerStatusDialog(onDismiss: () -> Unit) {
    // The same shared state drives both the buttons and the banner text.
    val state by SleepTimer.state.collectAsStateWithLifecycle()
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row {
                // Switching to end-of-song is offered only while a timed stop is running.
                if (state is SleepTimer.State.At) {
                    androidx.compose.material3.TextButton(
                        onClick = { SleepTimer.endOfSong(); onDismiss() },
                        content = ActionsPieces.stopAtEndOfSongLabel,
                    )
                }
                // "Turn off" appears for a timed stop or end-of-song. When the timer is Off, only
                // Close remains.
                if (state !is SleepTimer.State.Off) {
                    androidx.compose.material3.TextButton(
                        onClick = { SleepTimer.cancel(); onDismiss() },
                        content = ActionsPieces.turnOffTimerLabel,
                    )
                }
            }
        },
        dismissButton = {
            androidx.compose.material3.TextButton(onClick = onDismiss, content = ActionsPieces.sleepTimerCloseLabel)
        },
        title = ActionsPieces.sleepTimerTitle,
        text = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.45f),
            ) {
                // Each state fills the banner differently: a fixed message for end-of-song, a
                // countdown for a timed stop, and a "not set" line for Off.
                when (val s = state) {
                    is SleepTimer.State.EndOfSong -> ActionsPieces.endOfSongStatus()
                    is SleepTimer.State.At -> Row(
                        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(AppIcons.timer, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
                        // The remaining time is computed when this composes and clamped at zero,
                        // so it changes only when the dialog recomposes, for example on a new
                        // timer state.
                        Text(
                            "Active: ${formatDuration((s.endsAt - System.currentTimeMillis()).coerceAtLeast(0))} remaining",
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    is SleepTimer.State.Off -> Text(
                        "No sleep timer is set.",
                        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}
