package com.solrira.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solrira.app.SolriRaApp
import com.solrira.app.data.Artist
import com.solrira.app.data.MusicSearch
import com.solrira.app.data.Recommender
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** How many songs of each picked artist seed the history. */
private const val SONGS_PER_ARTIST = 8

/**
 * First-launch screen: the listener searches for artists they like and picks some; Continue
 * seeds the listening history with a few songs of each picked artist (so the mixes have
 * something to start from) and then calls [onDone]. Skip calls [onDone] straight away.
 */
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var query by rememberSaveable { mutableStateOf("") }
    var results by remember { mutableStateOf<List<Artist>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    val picked = remember { mutableStateListOf<Artist>() }
    var seeding by remember { mutableStateOf(false) }

    // Searches once typing pauses; a new keystroke cancels the pending search.
    LaunchedEffect(query) {
        val q = query.trim()
        if (q.length < 2) { results = emptyList(); searching = false; return@LaunchedEffect }
        delay(350)
        searching = true
        results = withContext(Dispatchers.IO) { runCatching { MusicSearch.artists(q) }.getOrDefault(emptyList()) }
        searching = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(28.dp))
        Text("Welcome to SolriRa", color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            "Pick a few artists you like and your mixes start from them.",
            color = Color(0xFF94A3B8),
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(18.dp))
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = artistSearchPlaceholder,
            leadingIcon = artistSearchIcon,
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
        )
        if (picked.isNotEmpty()) {
            LazyRow(
                Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(picked, key = { it.name }) { artist ->
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = Color(0x2238BDF8),
                        border = BorderStroke(1.dp, Color(0x5538BDF8)),
                        modifier = Modifier.clip(RoundedCornerShape(50)).clickable { picked.remove(artist) },
                    ) {
                        Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(artist.name, color = Color.White, style = MaterialTheme.typography.labelLarge)
                            Spacer(Modifier.width(4.dp))
                            Icon(Icons.Rounded.Close, contentDescription = "Remove ${artist.name}", Modifier.size(14.dp), tint = Color.White)
                        }
                    }
                }
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth().padding(top = 8.dp)) {
            when {
                searching -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                results.isEmpty() && query.trim().length >= 2 -> Text(
                    "No artists found",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0xFF94A3B8),
                )
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    items(results, key = { it.name }) { artist ->
                        val chosen = picked.any { it.name == artist.name }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .clickable {
                                    if (chosen) picked.removeAll { it.name == artist.name } else picked.add(artist)
                                }
                                .padding(vertical = 8.dp, horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Artwork(url = artist.imageUrl, modifier = Modifier.size(48.dp).clip(CircleShape))
                            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                                Text(artist.name, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                artist.subtitle?.let {
                                    Text(it, color = Color(0xFF94A3B8), style = MaterialTheme.typography.bodySmall, maxLines = 1)
                                }
                            }
                            if (chosen) Icon(Icons.Rounded.Check, contentDescription = "Picked", tint = Color(0xFF38BDF8))
                        }
                    }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onDone, enabled = !seeding, content = skipOnboardingLabel)
            Button(
                onClick = {
                    seeding = true
                    val artists = picked.map { it.name }
                    scope.launch {
                        seedHistory(artists)
                        onDone()
                    }
                },
                enabled = picked.isNotEmpty() && !seeding,
            ) {
                Text(if (seeding) "Getting your music ready…" else "Continue")
            }
        }
    }
}

/**
 * Puts a few songs of each of [artists] into the listening history as seed records (not real
 * plays), so the mixes and recommendations have something to start from. A failed lookup only
 * leaves that artist out.
 */
private suspend fun seedHistory(artists: List<String>) = withContext(Dispatchers.IO) {
    val songs = coroutineScope {
        artists.map { artist ->
            async { runCatching { Recommender.moreFrom(artist, emptySet()).take(SONGS_PER_ARTIST) }.getOrDefault(emptyList()) }
        }.awaitAll()
    }
    // Interleaved so every picked artist is near the top of the seeded history.
    val mixed = buildList {
        for (i in 0 until SONGS_PER_ARTIST) songs.forEach { list -> list.getOrNull(i)?.let(::add) }
    }
    if (mixed.isNotEmpty()) SolriRaApp.history.seed(mixed)
}
