/*
 * Draws a full-screen driving view from the state of a PlayerConnection. The current item,
 * isPlaying and isBuffering decide what is drawn. Taps go back to the connection through
 * togglePlayPause, or to its controller through seekToPrevious and seekToNext. The layout is one
 * column: a top row with close and a car badge, the song block held between two weighted spacers,
 * then the control row. CarButton draws the two round side controls around the larger accent play
 * button.
 */
package com.solrira.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solrira.app.data.toTrack
import com.solrira.app.playback.PlayerConnection

/**
 * The car cockpit: black full screen with the song in large type and three large controls
 * (previous, play/pause, next) that are easy to hit while driving. The screen stays on while it
 * is shown; the close button leaves it.
 */
@Composable
fun CarModeScreen(connection: PlayerConnection, onClose: () -> Unit) {
    // The effect is keyed on the host view. If the view changes, the old one has keepScreenOn
    // cleared before the new one sets it.
    val view = LocalView.current
    DisposableEffect(view) {
        view.keepScreenOn = true
        // Clearing the flag on dispose returns the normal screen timeout once car mode leaves
        // composition. Without it, the screen would stay lit after closing.
        onDispose { view.keepScreenOn = false }
    }
    val item = connection.currentItem
    // Keyed on the item, so the conversion reruns only when the song changes, not on each
    // recomposition from isPlaying or isBuffering. A null item gives a null track and the "Nothing
    // is playing" text.
    val track = remember(item) { item?.toTrack() }
    Surface(Modifier.fillMaxSize(), color = pureBlack, contentColor = Color.White) {
        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose, modifier = Modifier.size(56.dp)) {
                    Icon(AppIcons.Close, contentDescription = "Close car mode", modifier = Modifier.size(32.dp), tint = Color.White)
                }
                // The weighted spacer pushes the car badge to the far right edge.
                Spacer(Modifier.weight(1f))
                Icon(AppIcons.Car, contentDescription = null, tint = Color(0xFF94A3B8))
            }
            // This spacer and the matching one below split the leftover height equally, so the
            // song block sits midway between the top row and the controls.
            Spacer(Modifier.weight(1f))
            if (track != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Passing the id as key ties the placeholder colour to the song rather than to
                    // its artwork url.
                    Artwork(track.artworkUrl, Modifier.size(112.dp), RoundedCornerShape(16.dp), key = track.id)
                    Column(Modifier.weight(1f).padding(start = 20.dp)) {
                        Text(
                            track.title,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.headlineLarge,
                        )
                        Text(
                            track.artist,
                            color = Color(0xFF94A3B8),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.headlineSmall,
                        )
                    }
                }
            } else {
                // Fills the width so the centred text alignment centres it on the screen.
                Text(
                    "Nothing is playing",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF94A3B8),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            Spacer(Modifier.weight(1f))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The safe call makes the tap do nothing while the connection has no controller.
                CarButton(onClick = { connection.controller?.seekToPrevious() }) {
                    Icon(AppIcons.SkipPrevious, contentDescription = "Previous", modifier = Modifier.size(56.dp), tint = Color.White)
                }
                // At 132 dp, the main control is larger than the 96 dp side buttons. Its whole
                // circle is the touch target.
                Box(
                    Modifier
                        .size(132.dp)
                        .background(Accent, CircleShape)
                        .clickable { connection.togglePlayPause() },
                    contentAlignment = Alignment.Center,
                ) {
                    // While buffering, a spinner replaces the icon. The box stays clickable, so a
                    // tap still toggles play and pause.
                    if (connection.isBuffering) {
                        CircularProgressIndicator(Modifier.size(56.dp), color = Color.Black, strokeWidth = 5.dp)
                    } else {
                        // Both the icon and its spoken description follow isPlaying, so the button
                        // shows the action a tap will take.
                        Icon(
                            if (connection.isPlaying) AppIcons.Pause else AppIcons.Play,
                            contentDescription = if (connection.isPlaying) "Pause" else "Play",
                            modifier = Modifier.size(72.dp),
                            tint = Color.Black,
                        )
                    }
                }
                CarButton(onClick = { connection.controller?.seekToNext() }) {
                    Icon(AppIcons.SkipNext, contentDescription = "Next", modifier = Modifier.size(56.dp), tint = Color.White)
                }
            }
            // A fixed gap keeps the controls clear of the bottom edge, on top of the safe-drawing
            // padding.
            Spacer(Modifier.height(32.dp))
        }
    }
}

/** A large round secondary control for car mode. */
@Composable
private fun CarButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    // A fixed 96 dp circle on the faint glass wash. The whole circle takes taps, not only the icon
    // inside it.
    Box(
        Modifier
            .size(96.dp)
            .background(GlassBackground, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
