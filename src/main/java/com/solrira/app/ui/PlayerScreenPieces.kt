/*
 * Holds the player screen's reusable composable lambdas as properties of one object, so each
 * lambda is created once, when the object is initialized, and callers pass that same instance into
 * slot parameters on every composition. The plain () -> Unit pieces fill icon and label slots. The
 * RowScope pieces match button content slots. The AnimatedContentScope pieces receive a Pair as
 * the animated target state and destructure it. Icons with a null description sit beside a text
 * label that names the action, while icons with a description stand alone.
 */
package com.solrira.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the player screen.
object PlayerScreenPieces {

    /**
     * This icon appears without text, so its description string is what accessibility services
     * announce.
     */
    internal val closePlayerIcon: @Composable () -> Unit = {
        Icon(AppIcons.Collapse, "Close player")
    }

    /**
     * Destructures the Pair as (title, artist). Inside AnimatedContent, a pair that is not equal
     * to the previous one starts the content transition, and Pair equality compares both strings.
     */
    internal val titleAndArtist: @Composable AnimatedContentScope.(Pair<String, String>) -> Unit = { (title, artist) ->
        Column {
            // The title is limited to one line with an ellipsis, so a title too wide for the space
            // is cut and ends in "…" instead of wrapping and pushing the artist line down.
            Text(
                text = title,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.headlineSmall
            )
            // The onSurfaceVariant color dims the artist relative to the bold title, so the two
            // lines read as primary and secondary.
            Text(
                text = artist,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }

    internal val moreOptionsIcon: @Composable () -> Unit = {
        Icon(AppIcons.MoreVert, "More options")
    }

    internal val addToPlaylistLabel: @Composable () -> Unit = {
        Text("Add to playlist")
    }

    /**
     * The description is null because the "Add to playlist" label shown with it already names the
     * action. The same applies to the other null-description icons below.
     */
    internal val addToPlaylistIcon: @Composable () -> Unit = {
        Icon(AppIcons.PlaylistAdd, null)
    }

    internal val speedAndPitchLabel: @Composable () -> Unit = {
        Text("Speed & pitch")
    }

    internal val speedAndPitchIcon: @Composable () -> Unit = {
        Icon(AppIcons.Speed, null)
    }

    internal val shareLabel: @Composable () -> Unit = {
        Text("Share")
    }

    internal val shareIcon: @Composable () -> Unit = {
        Icon(AppIcons.Share, null)
    }

    internal val listenTogetherLabel: @Composable () -> Unit = {
        Text("Listen together")
    }

    internal val listenTogetherIcon: @Composable () -> Unit = {
        Icon(AppIcons.Playlist, null)
    }

    internal val sleepTimerLabel: @Composable () -> Unit = {
        Text("Sleep timer")
    }

    internal val sleepTimerIcon: @Composable () -> Unit = {
        Icon(AppIcons.Speed, null)
    }

    internal val songInfoLabel: @Composable () -> Unit = {
        Text("Song info")
    }

    internal val songInfoIcon: @Composable () -> Unit = {
        Icon(AppIcons.MoreVert, null)
    }

    internal val carModeLabel: @Composable () -> Unit = {
        Text("Car mode")
    }

    internal val carModeIcon: @Composable () -> Unit = {
        Icon(AppIcons.Car, null)
    }

    internal val equalizerIcon: @Composable () -> Unit = {
        Icon(AppIcons.Equalizer, null)
    }

    /**
     * The RowScope receiver lets these labels be passed directly as button content, which is laid
     * out in a Row.
     */
    internal val speedPitchDoneLabel: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    internal val speedPitchResetLabel: @Composable RowScope.() -> Unit = {
        Text("Reset")
    }

    internal val speedPitchTitle: @Composable () -> Unit = {
        Text("Speed & pitch")
    }

    /**
     * The size is fixed at 22dp and the tint is white at 85% alpha, so this icon does not follow
     * the theme's content color.
     */
    internal val sleepTimerButtonIcon: @Composable () -> Unit = {
        Icon(AppIcons.Timer, "Sleep timer", Modifier.size(22.dp), tint = Color.White.copy(alpha = 0.85f))
    }

    /**
     * The badge adds 10dp of horizontal padding and 4dp between the icon and the text, and centers
     * both vertically.
     */
    internal val endOfSongBadge: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon and the text use the same color literal so the badge reads as one unit.
            // Changing one without the other splits them visually.
            Icon(AppIcons.Timer, null, Modifier.size(14.dp), tint = Color(0xFF38BDF8))
            Text(
                text = "End of song",
                color = Color(0xFF38BDF8),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    /**
     * A primary tint on the downloaded glyph marks the already-downloaded state, while
     * downloadIcon keeps the default tint.
     */
    internal val removeDownloadIcon: @Composable () -> Unit = {
        Icon(AppIcons.Downloaded, "Remove download", tint = MaterialTheme.colorScheme.primary)
    }

    internal val downloadIcon: @Composable () -> Unit = {
        Icon(AppIcons.Download, "Download")
    }

    internal val previousIcon: @Composable () -> Unit = {
        Icon(AppIcons.SkipPrevious, "Previous", Modifier.size(36.dp))
    }

    /**
     * The Pair is (isLoading, isPlaying), and loading takes precedence: (true, true) shows the
     * spinner, (false, true) shows Pause, and (false, false) shows Play.
     */
    internal val playPauseIcon: @Composable AnimatedContentScope.(Pair<Boolean, Boolean>) -> Unit = { (isLoading, isPlaying) ->
        if (isLoading) {
            // The spinner is drawn at 28dp, smaller than the 40dp icon, and uses the same black
            // color so the swap keeps one look.
            CircularProgressIndicator(Modifier.size(28.dp), color = Color.Black, strokeWidth = 3.dp)
        } else {
            // The icon shows the action a tap would take. While playing, it shows Pause with the
            // matching "Pause" description.
            Icon(
                if (isPlaying) AppIcons.Pause else AppIcons.Play,
                if (isPlaying) "Pause" else "Play",
                Modifier.size(40.dp),
                tint = Color.Black
            )
        }
    }

    internal val nextIcon: @Composable () -> Unit = {
        Icon(AppIcons.SkipNext, "Next", Modifier.size(36.dp))
    }

    /**
     * The label is white bold text regardless of theme, and its minus is the typographic minus
     * sign rather than an ASCII hyphen.
     */
    internal val minusHalfSecondLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "−0.5s",
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }

    internal val plusHalfSecondLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "+0.5s",
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Uses the same (title, artist) pair shape as titleAndArtist, but with fixed white and slate
     * colors instead of theme colors, plus a header line above the title.
     */
    internal val queueNowPlaying: @Composable AnimatedContentScope.(Pair<String, String>) -> Unit = { (title, artist) ->
        Column {
            // The header is extra-bold with 1sp letter spacing. Its color literal is reused for
            // the artist line and the queue row icons.
            Text(
                text = "NOW PLAYING",
                color = Color(0xFF94A3B8),
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 1.sp,
                style = MaterialTheme.typography.labelSmall
            )
            Text(
                text = title,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = artist,
                color = Color(0xFF94A3B8),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    internal val saveQueueLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Save as playlist",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }

    internal val clearUpcomingLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Clear upcoming",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }

    internal val clearAllLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Clear all",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }

    /**
     * Move up, move down and remove share the 17dp size and the same tint, so a queue row's three
     * controls match.
     */
    internal val moveUpIcon: @Composable () -> Unit = {
        Icon(AppIcons.ArrowUp, "Move up", Modifier.size(17.dp), tint = Color(0xFF94A3B8))
    }

    internal val moveDownIcon: @Composable () -> Unit = {
        Icon(AppIcons.ArrowDown, "Move down", Modifier.size(17.dp), tint = Color(0xFF94A3B8))
    }

    internal val removeFromQueueIcon: @Composable () -> Unit = {
        Icon(AppIcons.Close, "Remove from queue", Modifier.size(17.dp), tint = Color(0xFF94A3B8))
    }
}
