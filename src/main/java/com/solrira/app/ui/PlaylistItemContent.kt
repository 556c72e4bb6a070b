/*
 * Shows a scrollable panel for adding a given list of tracks to a playlist, or for starting a new
 * one. The panel reads the current playlists from the app-wide store and redraws whenever they
 * change. It has a pinned header with a title and a create icon, a fixed "New Playlist" row, and
 * one row for each playlist. Tapping a playlist row adds every passed track to that playlist and
 * then calls onDismiss. Both the header icon and the "New Playlist" row only call onCreate; what
 * happens next is left to the caller.
 */
package com.solrira.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.solrira.app.SolriRaApp
import com.solrira.app.data.Track

/**
 * The opt-in is required because stickyHeader is an experimental foundation API.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AddToPlaylistDialog(
        tracks: List<Track>,
        onDismiss: () -> Unit,
        onCreate: () -> Unit,
) {
    // The no-argument collectAsStateWithLifecycle reads a StateFlow's current value right away. It
    // stops collecting while the lifecycle is below STARTED, and each new emission rebuilds the
    // rows below.
    val playlists = SolriRaApp.playlists.playlists.collectAsStateWithLifecycle().value

    // The state is remembered, so the scroll position survives recomposition.
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()

    // The 2000.dp bottom padding adds that much empty, scrollable space after the last playlist
    // row.
    androidx.compose.foundation.lazy.LazyColumn(
            state = listState,
            contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 2000.dp),
            modifier = Modifier.fillMaxWidth()
    ) {
        // The header stays pinned at the top while the rows below scroll under it.
        stickyHeader {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 20.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                            "Add to Playlist",
                            style = MaterialTheme.typography.headlineSmall,
                            color = MaterialTheme.colorScheme.onBackground,
                            fontWeight = FontWeight.Black,
                            letterSpacing = (-0.5).sp
                    )

                    // This icon triggers the same onCreate action as the "New Playlist" row,
                    // through a 24dp tap target.
                    Icon(
                            imageVector = Icons.Rounded.Add,
                            contentDescription = "Create",
                            tint = MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.size(24.dp).clickable(onClick = onCreate)
                    )
                }
            }
        }

        // This single item always comes before the playlist rows, even when there are no
        // playlists.
        item {
            // clickable comes before padding, so the vertical padding counts as part of the tap
            // area.
            Row(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onCreate).padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                        modifier = Modifier.size(40.dp).background(GlassBackground, RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.Center
                ) {
                    Icon(
                            Icons.Rounded.Add,
                            null,
                            tint = Accent,
                            modifier = Modifier.size(24.dp)
                    )
                }
                Spacer(Modifier.width(12.dp))
                Text(
                        text = "New Playlist",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyLarge
                )
            }
        }

        // PLAYLISTS
        items(playlists) { pl ->
            Row(
                    modifier =
                            Modifier.fillMaxWidth()
                                    .clickable {
                                        // The tracks are added by playlist id first, and the panel
                                        // is dismissed only after that call returns.
                                        SolriRaApp.playlists.addTracks(pl.id, tracks)
                                        onDismiss()
                                    }
                                    .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
            ) {
                // The first track's artwork represents the playlist; an empty playlist passes a
                // null url.
                Artwork(
                        url = pl.tracks.firstOrNull()?.artworkUrl,
                        modifier = Modifier.size(40.dp)
                )
                Column(modifier = Modifier.padding(start = 12.dp)) {
                    // Long names are kept to one line and cut off with an ellipsis.
                    Text(
                            text = pl.name,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                    )
                    // The count comes straight from tracks.size, so a playlist of 12 tracks shows
                    // "12 songs".
                    Text(
                            text = "${pl.tracks.size} songs",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
