/*
 * Builds the search tab in Compose as a stack of pages held in SearchViewModel, with a query field
 * and a results list drawn under it. SearchScreen first reads the top of searchVm.pages. If a
 * playlist, album or artist page is open, it draws that page alone and returns, so the field and
 * list are composed only when the stack is empty. The list then branches on the field text: a
 * blank field gives recent searches and Explore, text that differs from the last submitted search
 * gives suggestions, and otherwise the results of that search. Taps call back into the view model
 * (search, open, back, onQueryChange) or into PlayerConnection (startRadio, play,
 * startArtistRadio). The artist page fetches its own data through ArtistPageLoader, keyed by the
 * artist's name.
 */
package com.solrira.app.ui

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solrira.app.data.Artist
import com.solrira.app.data.ArtistPage
import com.solrira.app.data.ArtistPageLoader
import com.solrira.app.data.PlaylistRef
import com.solrira.app.data.SearchResults
import com.solrira.app.data.Track
import com.solrira.app.playback.PlayerConnection

/** The secondary grey of captions and inactive icons. */
private val Muted = Color(0xFF94A3B8)

/** Searches offered under "Explore"; each is a genre or mood the catalogue builds collections for. */
private val ExploreQueries = listOf(
    "Pop", "Hip-Hop", "Rock", "Jazz", "Lo-fi", "Indie",
    "Electronic", "Classical", "R&B", "K-pop", "Latin", "Acoustic",
)

/** One solid colour per Explore tile, repeated down the grid. */
private val ExploreColors = listOf(
    Color(0xFF1E3A5F), Color(0xFF5B2333), Color(0xFF1F4D3A),
    Color(0xFF3B2F63), Color(0xFF4A3B1C), Color(0xFF0E4A5C),
)

/**
 * The search tab. With pages opened over it (artist, playlist, album) the top page is shown and
 * Back pops it. Otherwise: a search field (back, clear, voice), then the recent searches and
 * Explore while it is empty, suggestions while typing, and the grouped results of a submitted
 * search. A song plays with radio, a playlist or album opens its page, an artist its page.
 */
@Composable
fun SearchScreen(connection: PlayerConnection, searchVm: SearchViewModel, onBack: () -> Unit) {
    // This is composed before the early returns below, so it stays registered while a page is on
    // screen. It only takes Back while the stack is non-empty; with no pages open, Back goes to
    // whatever handles it outside this screen.
    BackHandler(enabled = searchVm.pages.isNotEmpty()) { searchVm.back() }
    // Only the last page is drawn; lower pages stay uncomposed until back() pops down to them. An
    // empty stack gives null and falls through to the search UI.
    when (val page = searchVm.pages.lastOrNull()) {
        is SearchPage.OfPlaylist -> {
            // Albums also arrive here, since album rows open SearchPage.OfPlaylist too. The page's
            // back pops the stack instead of calling this screen's onBack, so it returns to the
            // previous page or to the search.
            PlaylistPage(page.ref, connection, onBack = { searchVm.back() })
            // Returning here keeps the search field and list out of composition while a page
            // covers them.
            return
        }
        is SearchPage.OfArtist -> {
            ArtistPageScreen(page.artist, connection, searchVm, onBack = { searchVm.back() })
            return
        }
        null -> {}
    }

    // The callback runs when the speech activity returns, whether or not it produced text.
    val voice = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // The recogniser's best guess comes first; a cancelled or empty result searches nothing.
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { searchVm.search(it) }
        }
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, end = 12.dp, top = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This calls the caller's onBack, which leaves the search screen, unlike the page
            // stack's back().
            IconButton(onClick = onBack, content = searchBackIcon)
            TextField(
                value = searchVm.query,
                onValueChange = { searchVm.onQueryChange(it) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Songs, artists, playlists", color = Muted) },
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = GlassBackground,
                    unfocusedContainerColor = GlassBackground,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    cursorColor = Accent,
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { searchVm.search(searchVm.query) }),
                trailingIcon = {
                    if (searchVm.query.isNotEmpty()) {
                        // Setting the text to "" makes the query blank, which switches the list
                        // below to recent searches and Explore.
                        IconButton(onClick = { searchVm.onQueryChange("") }, content = clearQueryIcon)
                    } else {
                        // The voice button shows only while the field is empty, so the clear and
                        // voice buttons share one trailing slot.
                        IconButton(
                            onClick = {
                                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                    .putExtra(RecognizerIntent.EXTRA_PROMPT, "Say a song, artist or album")
                                // A device without a speech recogniser has nothing to start.
                                runCatching { voice.launch(intent) }
                            },
                            content = voiceSearchIcon,
                        )
                    }
                },
            )
        }

        // The query is read once so that every branch of the when below tests the same text.
        val query = searchVm.query
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            when {
                // isBlank also covers whitespace, so a field holding "  " still shows recent
                // searches, not suggestions.
                query.isBlank() -> recentAndExplore(searchVm)
                // The field is trimmed before the comparison. Example: with "jazz" submitted, a
                // field of "jazz " still shows results, while "jazz p" switches to suggestions
                // until it is submitted.
                query.trim() != searchVm.submitted -> suggestionItems(searchVm, connection)
                else -> resultItems(searchVm, connection)
            }
        }
    }
}

/** The empty search: recent searches (each removable, with "Clear all") and the Explore tiles. */
private fun LazyListScope.recentAndExplore(searchVm: SearchViewModel) {
    // The header and rows appear only when there is at least one recent search.
    val recent = searchVm.recent
    if (recent.isNotEmpty()) {
        item {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Recent searches",
                    Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Removes every recent search; the section then drops out on the next composition
                // because the list is empty.
                TextButton(onClick = { searchVm.clearRecent() }, content = clearRecentLabel)
            }
        }
        // The search text itself is the item key, and Compose needs keys to be unique within the
        // list, so each recent search must appear only once.
        items(recent, key = { "recent:$it" }) { text ->
            Row(
                Modifier.fillMaxWidth().clickable { searchVm.search(text) }.padding(start = 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative, so it has no content description.
                Icon(AppIcons.search, contentDescription = null, modifier = Modifier.size(16.dp), tint = Muted)
                Text(
                    text,
                    Modifier.weight(1f).padding(horizontal = 12.dp),
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The remove button handles its own tap, so removing an entry does not also run
                // the row's search.
                IconButton(onClick = { searchVm.removeRecent(text) }, content = removeRecentIcon)
            }
        }
    }
    // Explore is always shown, whether or not there are recent searches.
    item(content = exploreHeader)
    // Two tiles a row.
    val rows = ExploreQueries.chunked(2)
    // With twelve queries, chunked(2) gives six rows of two tiles each.
    itemsIndexed(rows) { rowIndex, pair ->
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The colour index counts tiles across rows: (rowIndex * 2 + i) % 6. For example, the
            // second tile of row 3 gets 7 % 6 = 1, the second colour. Twelve tiles therefore use
            // each of the six colours twice.
            pair.forEachIndexed { i, name ->
                val color = ExploreColors[(rowIndex * 2 + i) % ExploreColors.size]
                // clip comes before background so the colour is rounded. clickable comes before
                // padding so the whole tile, padding included, takes the tap.
                Box(
                    Modifier
                        .weight(1f)
                        .height(64.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(color)
                        .clickable { searchVm.search(name) }
                        .padding(14.dp),
                    contentAlignment = Alignment.BottomStart,
                ) {
                    Text(name, color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
            // An odd last tile keeps its half width.
            if (pair.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * While typing: a row that searches the text as typed, then the suggested searches (a tap searches
 * one, the arrow copies it into the field) and the suggested songs (a tap plays with radio).
 */
private fun LazyListScope.suggestionItems(searchVm: SearchViewModel, connection: PlayerConnection) {
    // The trimmed text is what gets searched and what suggestions are matched against, so " pop"
    // and "pop" behave the same.
    val typed = searchVm.query.trim()
    // Suggestions fetched for different text are ignored. Example: if the field reads "roc" but
    // the suggestions are for "ro", only the typed row shows until matching suggestions arrive.
    val suggestions = searchVm.suggestions?.takeIf { it.input == typed }
    // A suggestion equal to the typed text, ignoring case ("Rock" against "rock"), is dropped so
    // it is not listed twice next to the typed row.
    val queries = suggestions?.queries.orEmpty().filterNot { it.equals(typed, ignoreCase = true) }
    // The typed row always comes first, even when there are no suggestions.
    item(key = "typed") { SuggestionRow(typed, searchVm) }
    // Keys come from the suggestion text, so each suggestion must appear only once in the list.
    items(queries, key = { "suggestion:$it" }) { text -> SuggestionRow(text, searchVm) }
    val tracks = suggestions?.tracks.orEmpty()
    // The Songs header appears only when there are suggested songs to follow it.
    if (tracks.isNotEmpty()) {
        item(content = songsHeader)
        items(tracks, key = { "suggested:${it.id}" }) { track ->
            TrackRow(track, connection, onClick = { connection.startRadio(track) })
        }
    }
}

/** One suggested search: a tap searches it; "Use this search" puts it in the field to edit. */
@Composable
private fun SuggestionRow(text: String, searchVm: SearchViewModel) {
    Row(
        Modifier.fillMaxWidth().clickable { searchVm.search(text) }.padding(start = 20.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(AppIcons.search, contentDescription = null, modifier = Modifier.size(18.dp), tint = Muted)
        Text(
            text,
            Modifier.weight(1f).padding(horizontal = 12.dp),
            color = Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The trailing space lets the user keep typing the next word. Because the field is trimmed
        // before comparing, suggestions for the bare text still match.
        IconButton(onClick = { searchVm.onQueryChange("$text ") }, content = useSearchIcon)
    }
}

/**
 * A submitted search: the spinner while it loads, the failure, or the sections. Playlists and
 * albums lead when the words ask for them ("playlist", "mix", "best of"...), songs lead otherwise.
 */
private fun LazyListScope.resultItems(searchVm: SearchViewModel, connection: PlayerConnection) {
    val results = searchVm.results
    when {
        // Loading is checked first, so the spinner wins over any results or error that are still
        // held.
        searchVm.loading -> item(content = loadingIndicator)
        // A search with no results and no error message falls back to a generic failure line.
        results == null -> item { CenteredMessage(searchVm.error ?: "Couldn't search right now") }
        // Nothing found means all four lists are empty; the message quotes the submitted text, not
        // the live field.
        results.songs.isEmpty() && results.artists.isEmpty() && results.playlists.isEmpty() && results.albums.isEmpty() ->
            item { CenteredMessage("Nothing found for “${searchVm.submitted}”") }
        // Only the order of the sections changes here. Each section hides itself when its list is
        // empty.
        results.wantsPlaylists -> {
            playlistSections(results, searchVm)
            songSection(results, connection)
            artistSection(results, searchVm)
        }
        else -> {
            songSection(results, connection)
            artistSection(results, searchVm)
            playlistSections(results, searchVm)
        }
    }
}

/**
 * Lists the songs under a header; a tap starts radio from that track. Nothing is emitted when
 * there are no songs.
 */
private fun LazyListScope.songSection(results: SearchResults, connection: PlayerConnection) {
    if (results.songs.isEmpty()) return
    item(content = songsHeader)
    items(results.songs, key = { "song:${it.id}" }) { track ->
        TrackRow(track, connection, onClick = { connection.startRadio(track) })
    }
}

/**
 * Lists the artists; a tap pushes that artist's page onto the stack. Keys use the artist name, so
 * two artists with the same name would clash.
 */
private fun LazyListScope.artistSection(results: SearchResults, searchVm: SearchViewModel) {
    if (results.artists.isEmpty()) return
    item(content = artistsHeader)
    items(results.artists, key = { "artist:${it.name}" }) { artist ->
        ArtistRow(artist, onClick = { searchVm.open(SearchPage.OfArtist(artist)) })
    }
}

/**
 * Playlists come first, then albums, each with its own header. Both kinds open through
 * SearchPage.OfPlaylist, keyed by URL.
 */
private fun LazyListScope.playlistSections(results: SearchResults, searchVm: SearchViewModel) {
    if (results.playlists.isNotEmpty()) {
        item(content = playlistsHeader)
        items(results.playlists, key = { "playlist:${it.url}" }) { ref ->
            CollectionRow(ref, onClick = { searchVm.open(SearchPage.OfPlaylist(ref)) })
        }
    }
    if (results.albums.isNotEmpty()) {
        item(content = albumsHeader)
        items(results.albums, key = { "album:${it.url}" }) { ref ->
            CollectionRow(ref, onClick = { searchVm.open(SearchPage.OfPlaylist(ref)) })
        }
    }
}

/** An artist row: round picture, name and audience. */
@Composable
private fun ArtistRow(artist: Artist, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A circle crop marks the row as an artist; the name also serves as the artwork key.
        Artwork(artist.imageUrl, Modifier.size(48.dp), CircleShape, key = artist.name)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(artist.name, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // When the artist has no subtitle, the caption falls back to "Artist".
            Text(artist.subtitle ?: "Artist", color = Muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
    }
}

/** A playlist or album row: cover, name and owner. */
@Composable
private fun CollectionRow(ref: PlaylistRef, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The collection's URL serves as the artwork key, matching the list key used for the row.
        Artwork(ref.imageUrl, Modifier.size(52.dp), key = ref.url)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(ref.name, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The caption joins the kind and a non-blank owner, such as "Album · Owner", or shows
            // just "Playlist" when the owner is null or blank.
            val kind = if (ref.isAlbum) "Album" else "Playlist"
            Text(
                listOfNotNull(kind, ref.owner?.takeIf { it.isNotBlank() }).joinToString(" · "),
                color = Muted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * An artist's page: picture and name, "Artist radio" (top songs mixed with recommendations), the
 * top songs (a tap plays them from that song) and the albums (a tap opens the album).
 */
@Composable
private fun ArtistPageScreen(artist: Artist, connection: PlayerConnection, searchVm: SearchViewModel, onBack: () -> Unit) {
    // The state starts as null, meaning loading, and the load runs again when artist.name changes.
    // runCatching turns a failed load into a failed Result, so loading (null) and failure stay
    // distinct.
    val loaded by produceState<Result<ArtistPage>?>(null, artist.name) {
        value = runCatching { ArtistPageLoader(artist).load() }
    }
    Column(Modifier.fillMaxSize()) {
        PageBar(title = artist.name, onBack = onBack)
        // Copying the state into a local value lets the checks below smart-cast and read one
        // consistent value.
        val result = loaded
        val page = result?.getOrNull()
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            when {
                result == null -> item(content = loadingIndicator)
                // A failed Result gives a null page here, which shows the error item.
                page == null -> item(content = artistLoadError)
                else -> artistItems(page, connection, searchVm)
            }
        }
    }
}

private fun LazyListScope.artistItems(page: ArtistPage, connection: PlayerConnection, searchVm: SearchViewModel) {
    // The header uses the loaded page's artist, not the one passed in, so loaded details such as
    // the picture and subtitle are shown.
    val artist = page.artist
    item {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The page may have been opened by name only; a top song's cover stands in for a picture.
            Artwork(
                artist.imageUrl ?: page.topSongs.firstOrNull()?.artworkUrl,
                Modifier.size(160.dp),
                CircleShape,
                key = artist.name,
            )
            Spacer(Modifier.height(12.dp))
            Text(artist.name, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            artist.subtitle?.let { Text(it, color = Muted, style = MaterialTheme.typography.bodySmall) }
            Spacer(Modifier.height(12.dp))
            // Artist radio is seeded from the top songs, so the button is disabled when there are
            // none.
            Button(
                onClick = { connection.startArtistRadio(page.topSongs) },
                enabled = page.topSongs.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = Color.Black),
                content = artistRadioButton,
            )
        }
    }
    // The header above stays visible; only the sections are replaced by the message, and the
    // function returns before adding them.
    if (page.topSongs.isEmpty() && page.albums.isEmpty()) {
        item { CenteredMessage("No songs found for ${artist.name}") }
        return
    }
    if (page.topSongs.isNotEmpty()) {
        item(content = songsHeader)
        val songs: List<Track> = page.topSongs
        // The index is part of the key, so a track id that repeats in the top songs still gets a
        // unique key. A tap plays the whole list from that position; tapping the third song calls
        // play(songs, 2).
        itemsIndexed(songs, key = { index, track -> "top:$index:${track.id}" }) { index, track ->
            TrackRow(track, connection, onClick = { connection.play(songs, index) })
        }
    }
    if (page.albums.isNotEmpty()) {
        item(content = artistAlbumsHeader)
        // Album rows open the same playlist page as album search results, pushed onto the same
        // stack.
        items(page.albums, key = { "artist-album:${it.url}" }) { ref ->
            CollectionRow(ref, onClick = { searchVm.open(SearchPage.OfPlaylist(ref)) })
        }
    }
}
