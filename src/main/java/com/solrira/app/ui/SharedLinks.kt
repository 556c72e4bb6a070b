package com.solrira.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solrira.app.SolriRaApp
import com.solrira.app.data.CollabPlaylists
import com.solrira.app.data.ListenTogether
import com.solrira.app.data.YouTube
import com.solrira.app.playback.PlayerConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * A link handed to the app (shared, opened, or a "search:" request) waiting for
 * [SharedLinkHandler] to resolve it; null when nothing is pending.
 */
object SharedLinks {
    val pending = MutableStateFlow<String?>(null)
}

/**
 * Handles a pending shared link from [SharedLinks]: resolves it — a single track plays on its
 * own, a collection with more than one track is saved to the Library and plays — then says what
 * it did in the snackbar.
 */
@Composable
fun SharedLinkHandler(player: PlayerConnection, snackbar: SnackbarHostState) {
    // The result is shown from this scope, which stays while no link is pending, so clearing
    // pending (which ends the effect below) doesn't dismiss it.
    val messages = rememberCoroutineScope()
    val pending by SharedLinks.pending.collectAsStateWithLifecycle()
    val link = pending ?: return
    val controller = player.controller

    // Keyed on the controller too, so a link that arrives before the player is bound is retried
    // when it binds rather than dropped.
    LaunchedEffect(link, controller) {
        // The controller binds asynchronously; the effect runs again once it's available.
        if (player.controller == null) return@LaunchedEffect
        val message = try {
            when {
                link.startsWith("search:") -> {
                    val query = link.removePrefix("search:")
                    // RESUME_OR_FAVORITES resolves to whatever's queued, then the liked songs,
                    // then the cached mix picks; if all are empty it falls through to a search.
                    if (query == "RESUME_OR_FAVORITES") {
                        // Any queued item counts, even if playback is paused or finished, so the
                        // queue wins over favourites.
                        player.controller?.takeIf { it.mediaItemCount > 0 }?.let {
                            it.play()
                            // Each early return skips the shared clear-and-notify below, so it has
                            // to clear pending and show its own message.
                            SharedLinks.pending.value = null
                            messages.launch { snackbar.showSnackbar("Resuming music") }
                            return@LaunchedEffect
                        }
                        val liked = SolriRaApp.liked.liked.value
                        if (liked.isNotEmpty()) {
                            player.play(liked, shuffled = true)
                            SharedLinks.pending.value = null
                            messages.launch { snackbar.showSnackbar("Playing favourites") }
                            return@LaunchedEffect
                        }
                        // A missing current mix is treated the same as an empty one.
                        val mixPicks = SolriRaApp.mix.current?.tracks.orEmpty()
                        if (mixPicks.isNotEmpty()) {
                            player.play(mixPicks, shuffled = true)
                            SharedLinks.pending.value = null
                            messages.launch { snackbar.showSnackbar("Playing your mix") }
                            return@LaunchedEffect
                        }
                    }
                    // If the search finds nothing, error() throws and the user sees "Couldn't open
                    // that link: nothing found for …".
                    val top = YouTube.searchSongs(query).firstOrNull()
                        ?: error("nothing found for \"$query\"")
                    player.startRadio(top)
                    SharedLinks.pending.value = null
                    messages.launch { snackbar.showSnackbar("Playing ${top.title}") }
                    return@LaunchedEffect
                }
                CollabPlaylists.isCollabLink(link) -> {
                    val joined = CollabPlaylists.join(link)
                    // Pending is cleared before the message is built, and cleared again below; the
                    // second clear has no effect.
                    SharedLinks.pending.value = null
                    if (joined) "Joined the shared playlist. It's in your Library."
                    else "That invite link doesn't work"
                }
                ListenTogether.isInviteLink(link) -> {
                    val ok = ListenTogether.join(link)
                    SharedLinks.pending.value = null
                    if (ok) "Listening along. Your friend's music plays here."
                    else "That invite link doesn't work"
                }
                else -> {
                    val videoId = YouTube.videoIdIn(link)
                    // A link with both a video id and a list marker, such as a watch URL with
                    // "list=", counts as a collection and is imported whole.
                    val isCollection = "list=" in link || "/playlist/" in link || "/album/" in link
                    if (videoId != null && !isCollection) {
                        // Single video: just play it, nothing goes to the Library.
                        val track = YouTube.track(videoId)
                        player.play(listOf(track))
                        "Playing ${track.title}"
                    } else {
                        val imported = SolriRaApp.importer.import(link)
                        player.play(imported.tracks)
                        // Only collections of two or more tracks are saved. A one-track import
                        // just plays, matching the single-video case.
                        if (imported.tracks.size > 1) {
                            SolriRaApp.playlists.save(imported)
                            "Saved \"${imported.name}\" to your Library and started playing"
                        } else {
                            "Playing ${imported.tracks.first().title}"
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancelling the effect (new link, controller change, leaving composition)
            // stops it instead of being caught below and shown as a failed link.
            throw e
        } catch (e: Exception) {
            "Couldn't open that link: ${e.message}"
        }
        // Clearing pending removes the busy dialog, because the function returns early once
        // pending is null. Failures land here too, so a bad link is never retried forever.
        SharedLinks.pending.value = null
        messages.launch { snackbar.showSnackbar(message) }
    }

    // Busy dialog shown while a link is pending; it can't be dismissed.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.5.dp)
                Spacer(Modifier.width(16.dp))
                Text("Working on it…")
            }
        },
    )
}
