/*
 * Shows the Library tab from four flows: liked songs, saved playlists, listening history and
 * tracked downloads. Completed downloads are turned back into tracks from their request data. The
 * history without seed records becomes the played list, and the play log merged with the history
 * gives the ids that SmartPlaylists.build uses alongside the other lists. A saved key chooses a
 * fixed collection or a playlist id to open as a cover page. Only editable, non-smart playlists
 * get the edit and duplicate-removal actions, while any non-smart saved playlist can be deleted.
 * The rename and delete dialogs are driven by their own state and are composed ahead of the page
 * or the feed.
 */
package com.solrira.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.CleaningServices
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.exoplayer.offline.Download
import com.solrira.app.SolriRaApp
import com.solrira.app.data.CollabPlaylists
import com.solrira.app.data.Recommender
import com.solrira.app.data.SavedPlaylist
import com.solrira.app.data.SmartPlaylists
import com.solrira.app.data.Track
import com.solrira.app.playback.DownloadTracker
import com.solrira.app.playback.PlayerConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Keys of the library's fixed collections (playlists are keyed by their id). */
private const val LIKED = "liked"
/**
 * A playlist whose id equalled one of these keys would open the fixed collection, because the when
 * below checks them before looking up ids.
 */
private const val DOWNLOADS = "downloads"
private const val HISTORY = "history"

/**
 * The Library tab: liked songs, downloads, history, the smart playlists built from them and the
 * saved playlists. Each opens as a song list and has a play button; saved playlists can also be
 * renamed and edited (when editable), deleted, and shared to edit together; a Blend can be created.
 */
@Composable
fun LibraryScreen(connection: PlayerConnection) {
    val liked by SolriRaApp.liked.liked.collectAsStateWithLifecycle()
    val playlists by SolriRaApp.playlists.playlists.collectAsStateWithLifecycle()
    val history by SolriRaApp.history.history.collectAsStateWithLifecycle()
    // This is keyed by download, and every value carries its state, update time and request data.
    val downloads by DownloadTracker.downloads.collectAsStateWithLifecycle()
    // The list is rebuilt only when the downloads map changes. It keeps completed downloads,
    // newest first by updateTimeMs, and skips any whose request data Track.fromBytes cannot turn
    // into a track.
    val downloaded = remember(downloads) {
        downloads.values
            .filter { it.state == Download.STATE_COMPLETED }
            .sortedByDescending { it.updateTimeMs }
            .mapNotNull { Track.fromBytes(it.request.data) }
    }
    // Seed records are left out, so only songs that were actually played count here.
    val played = remember(history) { history.filter { !it.seed }.map { it.track } }
    // Real plays only: the listen log plus the history without its seed records.
    var playedIds by remember { mutableStateOf(emptySet<String>()) }
    // This runs again on every history change. The log is read on IO; if reading it fails it
    // contributes an empty set, and the ids from the non-seed history are still added.
    LaunchedEffect(history) {
        playedIds = withContext(Dispatchers.IO) {
            runCatching { SolriRaApp.listenLog.all().map { it.mediaId }.toSet() }.getOrDefault(emptySet()) +
                Recommender.playedIds(history.filter { !it.seed })
        }
    }
    // The smart playlists are rebuilt when any of the five inputs changes. playedIds starts empty,
    // so the first build happens before the log has loaded.
    val smart = remember(liked, playlists, history, downloaded, playedIds) {
        SmartPlaylists.build(liked, playlists, history, downloaded, playedIds)
    }

    var open by rememberSaveable { mutableStateOf<String?>(null) }
    // Play from the top; null (no play button) for an empty collection.
    fun playing(tracks: List<Track>): (() -> Unit)? = if (tracks.isEmpty()) null else ({ connection.play(tracks) })
    // Both dialog states use plain remember, so an open dialog is not restored after recreation.
    var renaming by remember { mutableStateOf<SavedPlaylist?>(null) }
    var deleting by remember { mutableStateOf<SavedPlaylist?>(null) }
    // The context is captured during composition so that the share helper can open the share sheet
    // later from a click.
    val context = LocalContext.current
    // A Blend shows as a Blend rather than as a shared playlist.
    fun source(playlist: SavedPlaylist) = if (CollabPlaylists.isBlend(playlist.id)) "Blend" else playlist.source
    // The share sheet with a shared playlist's (or a Blend's) join link.
    fun share(name: String, link: String) = shareText(context, "Join \"$name\" with me on SolriRa:\n$link", "Share playlist")

    // The dialogs are composed before the page-or-feed choice, so they appear over whichever view
    // is showing.
    renaming?.let { playlist ->
        NameDialog(
            title = "Rename playlist",
            initial = playlist.name,
            confirmLabel = "Rename",
            onDismiss = { renaming = null },
            onConfirm = { name ->
                SolriRaApp.playlists.rename(playlist.id, name)
                renaming = null
            },
        )
    }
    // The Delete handler clears open when the deleted playlist is the one on screen, so the page
    // does not keep a key that no longer resolves.
    deleting?.let { playlist ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    // A shared playlist would come back from its room; leave the room first.
                    if (playlist.isShared) CollabPlaylists.leave(playlist.id)
                    SolriRaApp.playlists.delete(playlist.id)
                    if (open == playlist.id) open = null
                    deleting = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } },
            title = { Text("Delete \"${playlist.name}\"?") },
            text = { Text("It's removed from your Library. Its songs stay wherever else they are.") },
        )
    }

    // Smart playlists are looked up alongside saved ones; saved playlists come first, so they win
    // on an id clash.
    val openPlaylist = (playlists + smart).firstOrNull { it.id == open }
    // This gives title, subtitle and tracks. An id found in neither list gives null, and the feed
    // is shown.
    val opened: Triple<String, String, List<Track>>? = when (open) {
        null -> null
        LIKED -> Triple("Liked songs", "Your favourites", liked)
        DOWNLOADS -> Triple("Downloads", "On this device", downloaded)
        HISTORY -> Triple("History", "Recently played", played)
        else -> openPlaylist?.let { Triple(it.name, source(it), it.tracks) }
    }
    // What the last "Remove duplicates" on the open page did.
    var removedNote by remember(open) { mutableStateOf<String?>(null) }
    // Unlike Home, an empty collection still opens its page, which shows a message instead of the
    // list.
    if (opened != null) {
        val (title, subtitle, tracks) = opened
        BackHandler { open = null }
        Column(Modifier.fillMaxSize()) {
            CoverPageBar(
                onBack = { open = null },
                actions = {
                    if (openPlaylist != null && !SmartPlaylists.isSmart(openPlaylist.id)) {
                        if (openPlaylist.isEditable) {
                            IconButton(onClick = { renaming = openPlaylist }) { Icon(Icons.Rounded.Edit, contentDescription = "Rename") }
                            // removeDuplicates returns how many songs were removed, and the note
                            // changes its wording to match; for example, 3 gives "Removed 3
                            // duplicates".
                            IconButton(onClick = {
                                val removed = SolriRaApp.playlists.removeDuplicates(openPlaylist.id)
                                removedNote = when (removed) {
                                    0 -> "No duplicates found"
                                    1 -> "Removed 1 duplicate"
                                    else -> "Removed $removed duplicates"
                                }
                            }) { Icon(Icons.Rounded.CleaningServices, contentDescription = "Remove duplicates") }
                        }
                        IconButton(onClick = { deleting = openPlaylist }) { Icon(Icons.Rounded.Delete, contentDescription = "Delete") }
                    }
                },
            )
            // The note stays until another key is opened, because removedNote is remembered per
            // open.
            removedNote?.let { Text(it, Modifier.padding(horizontal = 20.dp), color = Color(0xFF94A3B8)) }
            if (tracks.isEmpty()) {
                CenteredMessage("No songs here yet")
            } else {
                // The list is passed to TrackList with the cover header, playback starting at the
                // tapped row, and the edit buttons described below.
                TrackList(
                    tracks = tracks,
                    player = connection,
                    header = {
                        item {
                            CoverPageHeader(
                                title = title,
                                subtitle = subtitle,
                                type = "PLAYLIST",
                                imageUrl = openPlaylist?.imageUrl ?: tracks.firstOrNull()?.artworkUrl,
                                tracks = tracks,
                                player = connection,
                            )
                        }
                    },
                    onPlay = { index -> connection.play(tracks, index) },
                    // An editable playlist's songs move up or down and are removed in place.
                    edit = openPlaylist?.takeIf { it.isEditable }?.let { playlist ->
                        { index ->
                            // The same Move up / Move down icons as the player's queue rows.
                            IconButton(
                                onClick = { SolriRaApp.playlists.moveTrack(playlist.id, index, index - 1) }, enabled = index > 0,
                                modifier = Modifier.size(36.dp), content = PlayerScreenPieces.moveUpIcon,
                            )
                            // Move down is disabled on the last row, just as Move up is on row 0;
                            // with 5 songs, index 4 cannot move down.
                            IconButton(
                                onClick = { SolriRaApp.playlists.moveTrack(playlist.id, index, index + 1) }, enabled = index < tracks.lastIndex,
                                modifier = Modifier.size(36.dp), content = PlayerScreenPieces.moveDownIcon,
                            )
                            // The row index given by TrackList is the position that gets removed
                            // from the stored playlist.
                            IconButton(onClick = { SolriRaApp.playlists.removeTrack(playlist.id, index) }, modifier = Modifier.size(36.dp)) {
                                Icon(AppIcons.Close, "Remove from playlist", Modifier.size(17.dp), tint = Color(0xFF94A3B8))
                            }
                        }
                    },
                )
            }
        }
        // The early return keeps the feed from being composed under the open page.
        return
    }

    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        item {
            Text(
                "Your Library",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                color = Color.White,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
        item {
            // The fixed rows pass an icon and a null image, so they show the icon tile and never a
            // cover.
            LibraryRow(Icons.Rounded.Favorite, null, "Liked songs", songs(liked.size), { open = LIKED }, playing(liked))
        }
        item {
            LibraryRow(Icons.Rounded.DownloadDone, null, "Downloads", songs(downloaded.size), { open = DOWNLOADS }, playing(downloaded))
        }
        item {
            LibraryRow(Icons.Rounded.History, null, "History", songs(played.size), { open = HISTORY }, playing(played))
        }
        if (smart.isNotEmpty()) {
            item { SectionHeader("Smart playlists") }
            // Smart playlists open by their id, which the combined lookup above finds.
            items(smart, key = { it.id }) { playlist ->
                LibraryRow(Icons.Rounded.AutoAwesome, playlist.imageUrl, playlist.name, songs(playlist.tracks.size), { open = playlist.id }, playing(playlist.tracks))
            }
        }
        item { SectionHeader("Playlists") }
        item {
            // Each tap creates a new Blend and shares the link it returns. The row passes a null
            // play action, so no play button appears.
            LibraryRow(Icons.Rounded.Groups, null, "Create a Blend", "One playlist of your favourites and your friends'", {
                share("Blend", CollabPlaylists.createBlend())
            }, null)
        }
        // This hint appears under the Create a Blend row, which is always shown.
        if (playlists.isEmpty()) {
            item {
                Text(
                    "Playlists you save, import or join show up here.",
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    color = Color(0xFF94A3B8),
                )
            }
        }
        // Rename is offered only when the playlist is editable, while Delete is offered on every
        // saved playlist.
        items(playlists, key = { it.id }) { playlist ->
            LibraryRow(
                icon = null,
                imageUrl = playlist.imageUrl ?: playlist.tracks.firstOrNull()?.artworkUrl,
                title = playlist.name,
                subtitle = "${source(playlist)} • ${songs(playlist.tracks.size)}",
                onOpen = { open = playlist.id },
                onPlay = playing(playlist.tracks),
                onRename = if (playlist.isEditable) ({ renaming = playlist }) else null,
                onDelete = { deleting = playlist },
                // Your own playlist is shared to edit together; a shared one shares its link again.
                onShare = when {
                    // A playlist you own always gets the edit-together share. For any other
                    // playlist, a null link from linkFor leaves the menu without a share entry.
                    playlist.isMine -> "Edit together" to { share(playlist.name, CollabPlaylists.share(playlist)) }
                    else -> CollabPlaylists.linkFor(playlist.id)?.let { link -> "Share link" to { share(playlist.name, link) } }
                },
            )
        }
    }
}

/** "1 song" / "12 songs". */
private fun songs(count: Int): String = if (count == 1) "1 song" else "$count songs"

/**
 * One library entry: a cover (or an [icon] tile), title and subtitle; tap opens it, the play
 * button (when [onPlay] is given) plays it, and with [onRename], [onDelete] or [onShare] (its label
 * and action) a menu offers those.
 */
@Composable
private fun LibraryRow(
    icon: ImageVector?,
    imageUrl: String?,
    title: String,
    subtitle: String,
    onOpen: () -> Unit,
    onPlay: (() -> Unit)?,
    onRename: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onShare: Pair<String, () -> Unit>? = null,
) {
    // Each row keeps its own menu state, so opening one row's menu leaves the others closed.
    var menu by remember { mutableStateOf(false) }
    // Tapping the row opens it, while the play and menu buttons inside take their own taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A given icon wins over imageUrl, and without one the cover falls back to Artwork.
        if (icon != null) {
            Box(
                Modifier.size(52.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFF1E293B)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = null, tint = Color(0xFF38BDF8))
            }
        } else {
            Artwork(url = imageUrl, modifier = Modifier.size(52.dp).clip(RoundedCornerShape(12.dp)))
        }
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            Text(title, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = Color(0xFF94A3B8), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (onPlay != null) IconButton(onClick = onPlay) { Icon(Icons.Rounded.PlayArrow, contentDescription = "Play $title") }
        // The menu button appears only when at least one action was given.
        if (onRename != null || onDelete != null || onShare != null) {
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Rounded.MoreVert, contentDescription = "More for $title") }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    if (onRename != null) {
                        // Each item closes the menu before running its action, so a dialog the
                        // action opens is not covered by the menu.
                        DropdownMenuItem(text = { Text("Rename") }, onClick = { menu = false; onRename() })
                    }
                    if (onDelete != null) {
                        DropdownMenuItem(text = { Text("Delete") }, onClick = { menu = false; onDelete() })
                    }
                    // The pair's first value is the item label and the second is the action it
                    // runs.
                    onShare?.let { (label, share) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = { menu = false; share() })
                    }
                }
            }
        }
    }
}
