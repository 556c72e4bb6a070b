/*
 * Maps the icon names the screens use to Material rounded icons, so a screen asks for a role such
 * as Play or Car and the drawing is chosen here in one place. Several names differ from the
 * library's: Play is PlayArrow, Sparkle is AutoAwesome, Collapse is ExpandMore, Car is
 * DirectionsCar and fill is NorthWest. Playlist, PlaylistAdd, Volume and back come from the
 * AutoMirrored set, which flips horizontally under a right-to-left layout. The rest come from the
 * plain Rounded set and keep their direction.
 */
package com.solrira.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.NorthWest
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The app's icon set, each member a Material (rounded) icon. Both spellings the screens use
 * (`Close` and `close`, `Playlist` and `playlist`, `Timer` and `timer`) are kept as members of
 * their own; the lower-case twins get JVM getter names of their own, since `getClose` would name
 * both. Getters keep every icon lazily built.
 */
object AppIcons {
    /**
     * The keyboard arrows are small chevrons. ArrowDown and ArrowUp are separate members from
     * Collapse, even though Collapse also points down.
     */
    val ArrowDown: ImageVector get() = Icons.Rounded.KeyboardArrowDown
    val ArrowUp: ImageVector get() = Icons.Rounded.KeyboardArrowUp
    val Car: ImageVector get() = Icons.Rounded.DirectionsCar
    val Close: ImageVector get() = Icons.Rounded.Close
    val Collapse: ImageVector get() = Icons.Rounded.ExpandMore
    val Download: ImageVector get() = Icons.Rounded.Download
    val Downloaded: ImageVector get() = Icons.Rounded.DownloadDone
    val Equalizer: ImageVector get() = Icons.Rounded.Equalizer
    val Favorite: ImageVector get() = Icons.Rounded.Favorite
    val FavoriteBorder: ImageVector get() = Icons.Rounded.FavoriteBorder
    val MoreVert: ImageVector get() = Icons.Rounded.MoreVert
    val MusicNote: ImageVector get() = Icons.Rounded.MusicNote
    val Pause: ImageVector get() = Icons.Rounded.Pause
    val Person: ImageVector get() = Icons.Rounded.Person
    val Play: ImageVector get() = Icons.Rounded.PlayArrow
    /**
     * Playlist and playlist return the same QueueMusic icon. To change the look of both spellings,
     * edit both getters.
     */
    val Playlist: ImageVector get() = Icons.AutoMirrored.Rounded.QueueMusic
    val PlaylistAdd: ImageVector get() = Icons.AutoMirrored.Rounded.PlaylistAdd
    val Repeat: ImageVector get() = Icons.Rounded.Repeat
    val RepeatOne: ImageVector get() = Icons.Rounded.RepeatOne
    val Share: ImageVector get() = Icons.Rounded.Share
    val Shuffle: ImageVector get() = Icons.Rounded.Shuffle
    val SkipNext: ImageVector get() = Icons.Rounded.SkipNext
    val SkipPrevious: ImageVector get() = Icons.Rounded.SkipPrevious
    val Sparkle: ImageVector get() = Icons.Rounded.AutoAwesome
    val Speed: ImageVector get() = Icons.Rounded.Speed
    val Timer: ImageVector get() = Icons.Rounded.Timer
    /**
     * Volume is auto-mirrored, so its sound waves point the other way under a right-to-left
     * layout.
     */
    val Volume: ImageVector get() = Icons.AutoMirrored.Rounded.VolumeUp

    /**
     * The lower-case members without a JvmName (add, back, mic, search, fill) have no capitalised
     * twin, so their default getter names clash with nothing. Adding a capitalised twin such as
     * Add would also need an annotation like the one on close.
     */
    val add: ImageVector get() = Icons.Rounded.Add
    val back: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBack
    /**
     * Without this annotation, close and Close would both compile to getClose, which is a platform
     * declaration clash that fails the build. Only the JVM name changes; Kotlin callers still
     * write AppIcons.close.
     */
    @get:JvmName("getCloseIcon")
    val close: ImageVector get() = Icons.Rounded.Close
    /** The arrow that copies a suggestion into the search field without searching. */
    val fill: ImageVector get() = Icons.Rounded.NorthWest
    val mic: ImageVector get() = Icons.Rounded.Mic
    /**
     * Like close, this needs its own JVM getter name because Playlist already takes getPlaylist.
     */
    @get:JvmName("getPlaylistIcon")
    val playlist: ImageVector get() = Icons.AutoMirrored.Rounded.QueueMusic
    val search: ImageVector get() = Icons.Rounded.Search
    /**
     * Timer and timer both give Icons.Rounded.Timer; this renaming only keeps their JVM getters
     * apart.
     */
    @get:JvmName("getTimerIcon")
    val timer: ImageVector get() = Icons.Rounded.Timer
}
