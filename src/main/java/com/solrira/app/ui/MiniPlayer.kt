package com.solrira.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solrira.app.data.toTrack
import com.solrira.app.playback.PlayerConnection
import kotlinx.coroutines.delay

/**
 * The bar above the navigation while something is loaded: artwork, title and artist, play/pause
 * (a spinner while loading) and next, with a thin progress line. A tap opens the full player;
 * with nothing loaded it shows nothing.
 */
@Composable
fun MiniPlayer(connection: PlayerConnection, onOpen: () -> Unit) {
    val item = connection.currentItem ?: return
    val track = remember(item) { item.toTrack() }
    var progress by remember { mutableFloatStateOf(0f) }
    // Polled while playing; read once whenever the song or the playing state changes.
    LaunchedEffect(connection.controller, item, connection.isPlaying) {
        do {
            connection.controller?.let { c ->
                val duration = c.duration.takeIf { it > 0 } ?: track.durationMs
                progress = if (duration > 0) (c.currentPosition.toFloat() / duration).coerceIn(0f, 1f) else 0f
            }
            delay(500)
        } while (connection.isPlaying)
    }
    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        shape = RoundedCornerShape(18.dp),
        color = Color(0xF2121520),
        border = BorderStroke(1.dp, AppGradients.SpecularBorder),
    ) {
        Column {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Artwork(track.artworkUrl, Modifier.size(44.dp), key = track.id)
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(
                        track.title,
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        track.artist,
                        color = Color(0xFF94A3B8),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                IconButton(onClick = { connection.togglePlayPause() }) {
                    if (connection.isBuffering) {
                        CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Icon(
                            if (connection.isPlaying) AppIcons.Pause else AppIcons.Play,
                            contentDescription = if (connection.isPlaying) "Pause" else "Play",
                            tint = Color.White,
                        )
                    }
                }
                IconButton(onClick = { connection.controller?.seekToNext() }) {
                    Icon(AppIcons.SkipNext, contentDescription = "Next", tint = Color.White)
                }
            }
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().height(2.dp),
                color = Accent,
                trackColor = Color(0x22FFFFFF),
            )
        }
    }
}
