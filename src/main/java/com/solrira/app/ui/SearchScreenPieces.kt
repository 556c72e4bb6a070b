/*
 * Holds ready-made composable lambdas for the search screen's icons, labels, section headers,
 * loading spinner and artist error message. Screen code passes one shared object from a top-level
 * val instead of building a lambda at each call site. Each receiver type follows the slot the
 * piece fills: plain lambdas for icon slots, RowScope for button content, and LazyItemScope for
 * lazy list item blocks. The section headers delegate to SectionHeader and the error to
 * CenteredMessage, so their styling lives in one place.
 */
package com.solrira.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal val searchBackIcon: @Composable () -> Unit = @Composable {
  Icon(
    AppIcons.back,
    contentDescription = "Back",
    tint = Color.White,
  )
}

internal val clearQueryIcon: @Composable () -> Unit = @Composable {
  // The voice icon uses the same colour so the two trailing icons match.
  Icon(AppIcons.close, contentDescription = "Clear", modifier = Modifier.size(17.dp), tint = Color(0xFF94A3B8))
}

internal val voiceSearchIcon: @Composable () -> Unit = @Composable {
  Icon(AppIcons.mic, contentDescription = "Search by voice", modifier = Modifier.size(17.dp), tint = Color(0xFF94A3B8))
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
 * straight to a text button.
 */
internal val clearRecentLabel: @Composable RowScope.() -> Unit = @Composable {
  Text(text = "Clear all", color = Color(0xFF64748B), style = MaterialTheme.typography.labelSmall)
}

internal val removeRecentIcon: @Composable () -> Unit = @Composable {
  Icon(AppIcons.close, contentDescription = "Remove", modifier = Modifier.size(14.dp), tint = Color(0xFF64748B))
}

internal val exploreHeader: @Composable LazyItemScope.() -> Unit = @Composable {
  Text(
    text = "Explore",
    modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 10.dp),
    color = Color.White,
    fontWeight = FontWeight.Bold,
    style = MaterialTheme.typography.titleMedium,
  )
}

/**
 * No tint is set, so the icon takes LocalContentColor from its surroundings, unlike the fixed grey
 * trailing icons above.
 */
internal val useSearchIcon: @Composable () -> Unit = @Composable {
  Icon(
    AppIcons.fill,
    contentDescription = "Use this search",
    modifier = Modifier.size(18.dp),
  )
}

internal val songsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
  SectionHeader("Songs")
}

internal val playlistsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
  SectionHeader("Playlists")
}

internal val artistsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
  SectionHeader("Artists")
}

internal val albumsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
  SectionHeader("Albums")
}

/**
 * fillMaxWidth with centred alignment keeps the spinner in the middle of the row, and the 32dp
 * padding on every side gives the item height while results load.
 */
internal val loadingIndicator: @Composable LazyItemScope.() -> Unit = @Composable {
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .padding(32.dp),
    contentAlignment = Alignment.Center,
  ) {
    CircularProgressIndicator()
  }
}

internal val artistLoadError: @Composable LazyItemScope.() -> Unit = @Composable {
  CenteredMessage("Couldn't load this artist")
}

/**
 * The icon has a null description because the adjacent text already labels the button; the two
 * leading spaces in the text are its only gap from the icon.
 */
internal val artistRadioButton: @Composable RowScope.() -> Unit = @Composable {
  Icon(AppIcons.playlist, contentDescription = null, modifier = Modifier.size(18.dp))
  Text("  Artist radio")
}

internal val artistAlbumsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
  SectionHeader("Albums")
}
