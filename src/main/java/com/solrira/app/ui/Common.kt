package com.solrira.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.toBitmap
import com.solrira.app.data.Track
import com.solrira.app.data.formatDuration
import com.solrira.app.playback.PlayerConnection
import kotlin.math.absoluteValue

/** The app's accent: the sky blue of its buttons, badges and the playing row. */
val Accent = Color(0xFF38BDF8)

/** The faint white wash behind glassy tiles and cards. */
val GlassBackground = Color(0x18FFFFFF)

/** Opaque black, the far end of the card gradients and the car-mode background. */
val pureBlack = Color(0xFF000000)

/** The secondary grey of captions and inactive icons. */
private val Muted = Color(0xFF94A3B8)

/** Solid placeholder colours for missing artwork; one is picked per item so neighbours differ. */
private val PlaceholderColors = listOf(
    Color(0xFF1E3A5F), Color(0xFF3B2F63), Color(0xFF1F4D3A),
    Color(0xFF5B2333), Color(0xFF4A3B1C), Color(0xFF263244),
)

/** A bold white section title, padded to line up with the list rows under it. */
@Composable
fun SectionHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 8.dp),
        color = Color.White,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

/** A grey message centred in the space it is given (the whole page, or a list row). */
@Composable
fun CenteredMessage(text: String) {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A spinner centred in the space it is given, shown while a page loads. */
@Composable
fun Loading() {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Accent)
    }
}

/**
 * Cover art loaded with Coil from [url], cropped into [shape]. Until it loads, or when there is no
 * url or it fails, a solid placeholder with a note icon stands in; its colour comes from [key]
 * (or the url), so neighbouring placeholders differ.
 */
@Composable
fun Artwork(
    url: String?,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(8.dp),
    key: String? = null,
) {
    val context = LocalContext.current
    // A new url restarts loading; the previous image stays shown until the new result replaces it.
    val image by produceState<ImageBitmap?>(null, url) {
        // A blank url, a failure or a non-success result all end in null, which shows the
        // placeholder.
        value = if (url.isNullOrBlank()) null else runCatching {
            // Requested at 600 by 600 pixels, so one decode size serves every artwork size.
            val request = ImageRequest.Builder(context)
                .data(url)
                .size(600)
                // A software bitmap can be drawn on any canvas, including an off-screen one.
                .allowHardware(false)
                .build()
            (SingletonImageLoader.get(context).execute(request) as? SuccessResult)?.image?.toBitmap()?.asImageBitmap()
        }.getOrNull()
    }
    // hashCode can be negative, so absoluteValue after the remainder keeps the index in 0..5.
    // Example: a hash of -13 gives -13 % 6 = -1, then index 1. Without key and url, every item
    // gets the same colour.
    val placeholder = PlaceholderColors[((key ?: url).orEmpty().hashCode() % PlaceholderColors.size).absoluteValue]
    Box(modifier.clip(shape).background(placeholder), contentAlignment = Alignment.Center) {
        // A local copy, so the delegated state is read once and can be smart-cast.
        val loaded = image
        if (loaded != null) {
            Image(loaded, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Icon(AppIcons.MusicNote, contentDescription = null, modifier = Modifier.fillMaxSize(0.45f), tint = Color.White.copy(alpha = 0.7f))
        }
    }
}

/**
 * One song row: artwork, title (accent while it is the playing song), artist and length, and a
 * "More options" button that opens the song's actions. A tap runs [onClick]; a long press starts
 * or extends the multi-selection, and while a selection is active a tap toggles the row instead.
 * [edit] (a saved playlist's move and remove buttons) sits before "More options".
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TrackRow(track: Track, player: PlayerConnection, onClick: () -> Unit, edit: (@Composable RowScope.() -> Unit)? = null) {
    val selection = LocalSelection.current
    val selected = selection.isSelected(track)
    // Matched by id, so two rows of the same song both show as playing; with no current item, none
    // does.
    val playing = player.currentItem?.mediaId == track.id
    // The dialog flag belongs to the row and resets when the row leaves composition.
    var actions by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) Accent.copy(alpha = 0.16f) else Color.Transparent)
            .combinedClickable(
                onClick = { if (selection.active) selection.toggle(track) else onClick() },
                onLongClick = { selection.toggle(track) },
            )
            .padding(start = 16.dp, top = 6.dp, bottom = 6.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(track.artworkUrl, Modifier.size(48.dp), key = track.id)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                track.title,
                color = if (playing) Accent else Color.White,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The length is left out when it is not known.
            val details = if (track.durationMs > 0) "${track.artist} · ${formatDuration(track.durationMs)}" else track.artist
            Text(details, color = Muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // edit runs in this Row's scope, so its buttons lay out as row children before More
        // options.
        edit?.invoke(this)
        IconButton(onClick = { actions = true }) {
            Icon(AppIcons.MoreVert, contentDescription = "More options", tint = Muted)
        }
    }
    // The dialog sits outside the Row and is shown only while actions is true; dismissing it
    // clears the flag.
    if (actions) SongActionsDialog(track, player, onDismiss = { actions = false })
}

/**
 * A scrolling list of [tracks] under the items [header] adds. A tap on a row calls [onPlay] with
 * its index; by default that plays the list from that song. [edit] gives a row's edit buttons by
 * its index.
 */
@Composable
fun TrackList(
    tracks: List<Track>,
    player: PlayerConnection,
    modifier: Modifier = Modifier,
    header: LazyListScope.() -> Unit = {},
    onPlay: (Int) -> Unit = { index -> player.play(tracks, index) },
    edit: (@Composable RowScope.(Int) -> Unit)? = null,
) {
    // The bottom padding lets the last row scroll clear of the screen edge.
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        // header adds its items before the songs; indexes passed to onPlay and edit count songs
        // only.
        header()
        // Keyed by position and id, so a list holding one song twice still has distinct keys.
        itemsIndexed(tracks, key = { index, track -> "$index:${track.id}" }) { index, track ->
            TrackRow(track, player, onClick = { onPlay(index) }, edit = edit?.let { { it(index) } })
        }
    }
}

/**
 * The top of a playlist or album page: large cover, the [type] label, [title], [subtitle], the
 * song count and total length, and Play / Shuffle buttons for [tracks].
 */
@Composable
fun CoverPageHeader(
    title: String,
    subtitle: String?,
    type: String,
    imageUrl: String?,
    tracks: List<Track>,
    player: PlayerConnection,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Falls back to the first song's artwork; keyed by title, so the placeholder colour stays
        // the same for the page.
        Artwork(imageUrl ?: tracks.firstOrNull()?.artworkUrl, Modifier.size(220.dp), RoundedCornerShape(16.dp), key = title)
        Spacer(Modifier.height(16.dp))
        Text(type, color = Muted, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp, style = MaterialTheme.typography.labelSmall)
        Text(
            title,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.headlineSmall,
        )
        if (!subtitle.isNullOrBlank()) {
            Text(subtitle, color = Muted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
        }
        // Negative lengths count as zero, so unknown durations do not reduce the total. Example:
        // 180000, -1 and 200000 ms give 380000.
        val total = tracks.sumOf { it.durationMs.coerceAtLeast(0L) }
        // Example: 1 gives "1 song"; 0 gives "0 songs".
        val count = if (tracks.size == 1) "1 song" else "${tracks.size} songs"
        // With a total of zero, only the count is shown.
        Text(
            if (total > 0) "$count · ${formatDuration(total)}" else count,
            color = Muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Disabled for an empty list, so play is not called with nothing to play.
            Button(
                onClick = { player.play(tracks, 0) },
                enabled = tracks.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = Color.Black),
            ) {
                Icon(AppIcons.Play, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Play", fontWeight = FontWeight.Bold)
            }
            // Shuffle plays the same list with shuffled set and gives no start index.
            OutlinedButton(onClick = { player.play(tracks, shuffled = true) }, enabled = tracks.isNotEmpty()) {
                Icon(AppIcons.Shuffle, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
                Spacer(Modifier.width(6.dp))
                Text("Shuffle", color = Color.White)
            }
        }
    }
}
