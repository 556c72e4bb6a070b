/*
 * Shows a playlist or album page. The collection's tracks are loaded once per URL, and the page
 * shows a loading state, an error, an empty message or a track list under a cover header.
 * PlaylistPage checks the load result against the app's saved playlists to decide how the Save
 * button looks. CoverPageBar and PageBar are top bars with a back button and optional trailing
 * actions that can be reused on other pages.
 */
package com.solrira.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solrira.app.SolriRaApp
import com.solrira.app.data.MusicSearch
import com.solrira.app.data.PlaylistRef
import com.solrira.app.data.SavedPlaylist
import com.solrira.app.data.Track
import com.solrira.app.playback.PlayerConnection
import java.util.UUID

@Composable
fun PlaylistPage(ref: PlaylistRef, player: PlayerConnection, onBack: () -> Unit) {
    val playlists by SolriRaApp.playlists.playlists.collectAsStateWithLifecycle()
    // The state starts as null, which means still loading, and the load runs again whenever
    // ref.url changes. runCatching turns a thrown exception into a failed Result, so the page
    // shows its message instead of crashing.
    val loaded by produceState<Result<Pair<String, List<Track>>>?>(initialValue = null, ref.url) {
        value = runCatching { MusicSearch.loadCollection(ref) }
    }
    // The delegated property is copied into a local value so that the when below can smart-cast
    // it.
    val result = loaded
    val tracks = result?.getOrNull()?.second
    // Only a successfully loaded collection can match an already saved playlist.
    val savedUrl = if (result?.getOrNull() != null) ref.url else null
    // Saved playlists are matched by URL only, because each save creates a new random id.
    val alreadySaved = playlists.any { it.url == savedUrl }

    Column(Modifier.fillMaxSize()) {
        CoverPageBar(
            onBack = onBack,
            actions = {
                if (tracks != null && tracks.isNotEmpty()) {
                    // The button appears only when at least one track has loaded. It is disabled
                    // once the store's list holds a playlist with this URL, so repeated taps after
                    // that cannot save the same collection again.
                    TextButton(
                        onClick = {
                            SolriRaApp.playlists.save(
                                SavedPlaylist(
                                    id = UUID.randomUUID().toString(),
                                    name = ref.name,
                                    source = "YouTube Music",
                                    url = ref.url,
                                    imageUrl = ref.imageUrl,
                                    tracks = tracks,
                                ),
                            )
                        },
                        enabled = !alreadySaved,
                    ) { Text(if (alreadySaved) "Saved" else "Save") }
                }
            },
        )

        // The order of the branches matters: null means loading, and a failure is handled before
        // the empty check.
        when {
            result == null -> Loading()
            result.isFailure -> CenteredMessage(result.exceptionOrNull()?.message ?: "Couldn't load this playlist")
            tracks.isNullOrEmpty() -> CenteredMessage("No songs here")
            else -> TrackList(
                tracks = tracks,
                player = player,
                header = {
                    item {
                        CoverPageHeader(
                            title = ref.name,
                            subtitle = ref.owner,
                            type = if (ref.url.contains("album", true) || ref.owner?.contains("Album", true) == true) "ALBUM" else "PLAYLIST",
                            imageUrl = ref.imageUrl,
                            tracks = tracks,
                            player = player,
                        )
                    }
                },
                onPlay = { index -> player.play(tracks, index) },
            )
        }
    }
}

@Composable
fun CoverPageBar(
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = emptyCoverPageBarActions,
) {
    // SpaceBetween keeps the back button at the start and the group of actions at the end.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, content = coverPageBarBackIcon)
        Row(verticalAlignment = Alignment.CenterVertically) {
            actions()
        }
    }
}

@Composable
fun PageBar(
    title: String,
    onBack: () -> Unit,
    actions: @Composable () -> Unit = emptyPageBarActions,
) {
    Row(
        Modifier.padding(top = 8.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, content = pageBarBackIcon)
        // The title's weight of 1f lets it fill the width left over, which pushes the actions to
        // the end. Long titles are cut to one line with an ellipsis.
        Text(
            title,
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        actions()
    }
}
