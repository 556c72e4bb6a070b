package com.solrira.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solrira.app.SolriRaApp
import com.solrira.app.data.Track
import com.solrira.app.playback.PlayerConnection

/** The songs picked for a multi-song action, in the order they were picked. */
@Stable
class SelectionState {
    private val picked = mutableStateListOf<Track>()

    /** The selected tracks, oldest pick first. */
    val selected: List<Track> get() = picked

    /** True while at least one track is selected. */
    val active: Boolean get() = picked.isNotEmpty()

    /** Whether a track with [track]'s id is selected. */
    fun isSelected(track: Track): Boolean = picked.any { it.id == track.id }

    /** Selects [track], or deselects it when it is already selected. */
    fun toggle(track: Track) {
        val index = picked.indexOfFirst { it.id == track.id }
        if (index >= 0) picked.removeAt(index) else picked.add(track)
    }

    /** Drops the whole selection. */
    fun clear() = picked.clear()
}

/** The selection shared by the screens; the app root provides one, the default is a loose one. */
val LocalSelection = staticCompositionLocalOf { SelectionState() }

/**
 * The bar shown while songs are selected: the count, and play, add-to-playlist and like for the
 * selected tracks. Each action ends the selection; the close button just drops it.
 */
@Composable
fun SelectionBar(selection: SelectionState, connection: PlayerConnection) {
    var adding by remember { mutableStateOf(false) }
    val tracks = selection.selected
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        shape = RoundedCornerShape(18.dp),
        color = Color(0xF2121520),
        border = BorderStroke(1.dp, Accent.copy(alpha = 0.4f)),
    ) {
        Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { selection.clear() }) {
                Icon(AppIcons.Close, contentDescription = "Clear selection", tint = Color.White)
            }
            Text(
                if (tracks.size == 1) "1 selected" else "${tracks.size} selected",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
            IconButton(onClick = { connection.play(tracks.toList()); selection.clear() }) {
                Icon(AppIcons.Play, contentDescription = "Play selected", tint = Accent)
            }
            IconButton(onClick = { adding = true }) {
                Icon(AppIcons.PlaylistAdd, contentDescription = "Add selected to playlist", tint = Color.White)
            }
            IconButton(onClick = { SolriRaApp.liked.addAll(tracks.toList()); selection.clear() }) {
                Icon(AppIcons.FavoriteBorder, contentDescription = "Like selected", tint = Color.White)
            }
        }
    }
    if (adding) {
        // The list is copied, so clearing the selection after adding can't empty what was added.
        val picked = remember { tracks.toList() }
        AddToPlaylistDialog(picked, onDismiss = { adding = false; selection.clear() })
    }
}
