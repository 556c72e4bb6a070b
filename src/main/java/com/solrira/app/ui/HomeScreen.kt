/*
 * Shows the Home tab, built from app-wide state: the listening history, the taste filter, the mix
 * stores behind SolriRaApp and a chart list held at the top level. The mixes start from the values
 * the stores already hold. Once any history exists, fresh copies are fetched in the background and
 * replace them. The charts are fetched once into the top-level flow, so leaving Home and coming
 * back does not reload them. A saved string key chooses between one collection's cover page and
 * the scrolling feed, and every mix is passed through the taste filter before it is shown.
 */
package com.solrira.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solrira.app.SolriRaApp
import com.solrira.app.data.NamedMix
import com.solrira.app.data.Track
import com.solrira.app.data.YouTube
import com.solrira.app.playback.PlayerConnection
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/** A chart shown on Home: its title and its songs. */
private data class HomeChart(val title: String, val tracks: List<Track>)

/** The charts, loaded once per process: they change slowly and cost a network round each. */
private val homeCharts = MutableStateFlow<List<HomeChart>>(emptyList())

/** Id of "Your Mix" among Home's openable collections. */
private const val YOUR_MIX = "your-mix"

/**
 * The Home tab: a search entry, Your Mix, the daily mixes and Discover Weekly (shown at once from
 * their cached copies, then refreshed), the charts and the recently played songs. A mix or chart
 * opens as its own song list; its play button plays it; a recent song plays from the recent list.
 */
@Composable
fun HomeScreen(connection: PlayerConnection) {
    // The history drives three things: the hasHistory effect, the Recently played row and the
    // wording of the empty-mixes message.
    val history by SolriRaApp.history.history.collectAsStateWithLifecycle()
    // A change to the taste recomposes the screen, so the filters below run again and hidden songs
    // drop out at once.
    val taste by SolriRaApp.taste.taste.collectAsStateWithLifecycle()
    // This flow lives outside the composable, so the charts survive leaving the Home tab for as
    // long as the process runs.
    val charts by homeCharts.collectAsStateWithLifecycle()
    // This uses plain remember, so after a recreation it starts again from SolriRaApp.mix.current.
    // When that is null the list is empty and the Your Mix card stays hidden until the fetch below
    // returns.
    var yourMix by remember { mutableStateOf(SolriRaApp.mix.current?.tracks.orEmpty()) }
    var dailyMixes by remember { mutableStateOf(SolriRaApp.madeForYou.peekDailyMixes()) }
    var discoverWeekly by remember { mutableStateOf(SolriRaApp.madeForYou.peekDiscoverWeekly()) }
    // This holds YOUR_MIX, "mix:<id>" or "chart:<title>", or null for the feed. It is saveable, so
    // an open cover page survives recreation.
    var open by rememberSaveable { mutableStateOf<String?>(null) }

    // With no history there is nothing to build from; the effect runs again once there is.
    val hasHistory = history.isNotEmpty()
    // The effect is keyed on the Boolean, not on the list. It therefore runs when history goes
    // from empty to non-empty, not on every new play; ten plays in a row start it once.
    LaunchedEffect(hasHistory) {
        if (!hasHistory) return@LaunchedEffect
        // Each fetch runs on IO. A failure becomes null, and the ?.let then keeps the value
        // already shown. The three run in order, so the daily mixes wait for Your Mix.
        val records = SolriRaApp.history.history.value
        withContext(Dispatchers.IO) { runCatching { SolriRaApp.mix.get(records) }.getOrNull() }
            ?.let { yourMix = it }
        withContext(Dispatchers.IO) { runCatching { SolriRaApp.madeForYou.dailyMixes(records) }.getOrNull() }
            ?.let { dailyMixes = it }
        // The liked songs are read once here, so a like added later does not start this effect
        // again.
        withContext(Dispatchers.IO) {
            runCatching { SolriRaApp.madeForYou.discoverWeekly(records, SolriRaApp.liked.liked.value) }.getOrNull()
        }?.let { discoverWeekly = it }
    }
    // The isEmpty check means a load that failed or came back empty is tried again the next time
    // Home enters composition.
    LaunchedEffect(Unit) {
        if (homeCharts.value.isEmpty()) homeCharts.value = loadCharts()
    }

    // The cached copies may predate a hide; the taste applies on every show.
    val mixTracks = taste.filter(yourMix)
    // Discover Weekly, when present, goes after the daily mixes. A mix left with no songs after
    // the taste filter is dropped, which removes its card and stops its key from resolving.
    val madeForYou = (dailyMixes + listOfNotNull(discoverWeekly))
        .map { it.copy(tracks = taste.filter(it.tracks)) }
        .filter { it.tracks.isNotEmpty() }
    // Seed records are left out. The first 20 remaining tracks, in history order, make up the row.
    val recent = history.filter { !it.seed }.map { it.track }.take(20)

    // The key is resolved again on every composition from the current filtered data. If it no
    // longer matches anything, for example because a chart title changed, opened is null and the
    // feed shows while open stays set.
    val opened = when (val key = open) {
        null -> null
        // Your Mix is wrapped in a NamedMix whose id is YOUR_MIX and whose cover is the first
        // track's artwork.
        YOUR_MIX -> NamedMix(YOUR_MIX, "Your Mix", "Made from what you play most", mixTracks, mixTracks.firstOrNull()?.artworkUrl)
        else -> madeForYou.firstOrNull { "mix:${it.id}" == key }
            ?: charts.firstOrNull { "chart:${it.title}" == key }
                ?.let { NamedMix(key, it.title, "The most played songs right now", it.tracks, it.tracks.firstOrNull()?.artworkUrl) }
    }
    // An opened collection with no tracks also falls back to the feed, for example when the taste
    // hides every Your Mix song.
    if (opened != null && opened.tracks.isNotEmpty()) {
        // This is registered only while the cover page is shown, so system back closes the page
        // instead of leaving the tab.
        BackHandler { open = null }
        Column(Modifier.fillMaxSize()) {
            CoverPageBar(onBack = { open = null })
            TrackList(
                tracks = opened.tracks,
                player = connection,
                header = {
                    item {
                        // Only chart entries carry a "chart:" id. A made-for-you mix keeps its own
                        // id and Your Mix uses YOUR_MIX, so both of those get "MIX".
                        CoverPageHeader(
                            title = opened.title,
                            subtitle = opened.subtitle,
                            type = if (opened.id.startsWith("chart:")) "CHART" else "MIX",
                            imageUrl = opened.artworkUrl,
                            tracks = opened.tracks,
                            player = connection,
                        )
                    }
                },
                onPlay = { index -> connection.play(opened.tracks, index) },
            )
        }
        // The early return skips the feed, so the cover page and the feed are never composed
        // together.
        return
    }

    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        item { HomeHeader() }
        if (mixTracks.isNotEmpty()) {
            item {
                // Your Mix plays with shuffled = true, while the mix, chart and recent cards below
                // call play without it.
                YourMixCard(
                    tracks = mixTracks,
                    onOpen = { open = YOUR_MIX },
                    onPlay = { connection.play(mixTracks, shuffled = true) },
                )
            }
        }
        if (madeForYou.isNotEmpty()) {
            item { SectionHeader("Made for you") }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    items(madeForYou, key = { it.id }) { mix ->
                        MixCard(
                            title = mix.title,
                            subtitle = mix.subtitle,
                            imageUrl = mix.artworkUrl,
                            onOpen = { open = "mix:${mix.id}" },
                            onPlay = { connection.play(mix.tracks) },
                        )
                    }
                }
            }
        }
        // This covers history with no mixes yet, and also mixes that are still loading, failed, or
        // were emptied by the taste filter.
        if (mixTracks.isEmpty() && madeForYou.isEmpty()) {
            item {
                Text(
                    if (hasHistory) "Your mixes are on their way…" else "Play a few songs and your mixes appear here.",
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                    color = Color(0xFF94A3B8),
                )
            }
        }
        if (charts.isNotEmpty()) {
            item { SectionHeader("Charts") }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Keying by title is sound because loadCharts already dropped duplicate
                    // titles.
                    items(charts, key = { it.title }) { chart ->
                        MixCard(
                            title = chart.title,
                            subtitle = "${chart.tracks.size} songs",
                            imageUrl = chart.tracks.firstOrNull()?.artworkUrl,
                            onOpen = { open = "chart:${chart.title}" },
                            onPlay = { connection.play(chart.tracks) },
                        )
                    }
                }
            }
        }
        if (recent.isNotEmpty()) {
            item { SectionHeader("Recently played") }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Passing the index starts playback at the tapped song while the whole recent
                    // list becomes the queue.
                    itemsIndexed(recent, key = { _, track -> track.id }) { index, track ->
                        RecentCard(track) { connection.play(recent, index) }
                    }
                }
            }
        }
    }
}

/**
 * The local chart (by the device's country) and the global chart, each resolved without waiting
 * for every song lookup; the same chart twice (no local one) is kept once.
 */
private suspend fun loadCharts(): List<HomeChart> = withContext(Dispatchers.IO) {
    // The country's display name is taken in English from the default locale, for example
    // "Germany" for Locale("de", "DE").
    val country = Locale.getDefault().getDisplayCountry(Locale.ENGLISH)
    // listOfNotNull drops any chart whose lookup threw, so if both fail the result is an empty
    // list and the effect above retries later.
    listOfNotNull(
        runCatching { YouTube.countryChart(country, 50, wait = false) }.getOrNull(),
        runCatching { YouTube.globalChart(50, wait = false) }.getOrNull(),
    )
        .map { (title, tracks) -> HomeChart(title, tracks) }
        .filter { it.tracks.isNotEmpty() }
        .distinctBy { it.title }
}

/** A time-of-day greeting and the search entry, which opens the Search tab. */
@Composable
private fun HomeHeader() {
    // The hour is remembered, so the greeting stays fixed while this header stays composed. For
    // example, 11 gives morning, 12 gives afternoon, and 4 or 18 gives evening.
    val hour = remember { Calendar.getInstance().get(Calendar.HOUR_OF_DAY) }
    val greeting = when (hour) {
        in 5..11 -> "Good morning"
        in 12..17 -> "Good afternoon"
        else -> "Good evening"
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp)) {
        Text(greeting, color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(14.dp))
        // Tapping only writes "search" into Navigator.shortcut; this composable does not switch
        // tabs itself.
        Surface(
            modifier = Modifier.fillMaxWidth().bounceClick(0.97f) { Navigator.shortcut.value = "search" },
            shape = RoundedCornerShape(18.dp),
            color = Color(0xFF13151D),
            border = BorderStroke(1.dp, AppGradients.GlassBorder),
        ) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Search, contentDescription = null, tint = Color(0xFF94A3B8))
                Spacer(Modifier.width(10.dp))
                Text("Search songs, artists, albums", color = Color(0xFF94A3B8))
            }
        }
    }
}

/** The big "Your Mix" card: tap opens the mix, the button plays it shuffled. */
@Composable
private fun YourMixCard(tracks: List<Track>, onOpen: () -> Unit, onPlay: () -> Unit) {
    // The whole card opens the mix, and the Play button inside handles its own click.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).bounceClick(0.98f, onOpen),
        shape = RoundedCornerShape(24.dp),
        color = Color(0xFF13151D),
        border = BorderStroke(1.dp, AppGradients.GlassBorder),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Artwork(url = tracks.firstOrNull()?.artworkUrl, modifier = Modifier.size(84.dp).clip(RoundedCornerShape(16.dp)))
            Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                Text("Your Mix", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text(
                    tracks.take(3).joinToString(", ") { it.artist },
                    color = Color(0xFF94A3B8),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Button(onClick = onPlay, shape = CircleShape) { Text("Play") }
        }
    }
}

/** A square mix or chart cover with its title and subtitle; the round button plays it. */
@Composable
private fun MixCard(title: String, subtitle: String, imageUrl: String?, onOpen: () -> Unit, onPlay: () -> Unit) {
    // The column is as wide as the cover, so the title and subtitle are cut off at the cover's
    // width.
    Column(Modifier.width(156.dp).bounceClick(0.96f, onOpen)) {
        Box {
            Artwork(url = imageUrl, modifier = Modifier.size(156.dp).clip(RoundedCornerShape(18.dp)))
            // Because it sits inside the Box, the button overlays the cover's bottom-end corner,
            // inset by 8 dp.
            FilledIconButton(
                onClick = onPlay,
                modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp).size(40.dp),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.White, contentColor = Color.Black),
            ) {
                Icon(Icons.Rounded.PlayArrow, contentDescription = "Play $title")
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(title, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(subtitle, color = Color(0xFF94A3B8), style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** A recently played song: cover, title and artist; tap plays it. */
@Composable
private fun RecentCard(track: Track, onPlay: () -> Unit) {
    // Clipping comes before clickable, so the tap ripple follows the rounded corners.
    Column(Modifier.width(120.dp).clip(RoundedCornerShape(14.dp)).clickable(onClick = onPlay)) {
        Artwork(url = track.artworkUrl, modifier = Modifier.size(120.dp).clip(RoundedCornerShape(14.dp)))
        Spacer(Modifier.height(6.dp))
        Text(track.title, color = Color.White, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(track.artist, color = Color(0xFF94A3B8), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
