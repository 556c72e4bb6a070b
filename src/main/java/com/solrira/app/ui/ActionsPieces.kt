/*
 * Holds prebuilt composable lambdas for fixed labels, a sleep timer title and an end-of-song
 * status row. Each value is created once, when the object is first used, so callers share one
 * lambda instance instead of building a new one on every recomposition. Most labels take a
 * RowScope receiver and so can only be invoked inside a row scope, such as a button's content
 * slot.
 */
package com.solrira.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ActionsPieces {
  /**
   * With no receiver, this label, unlike the others, can be invoked outside a row.
   */
  val addToPlaylistLabel: @Composable () -> Unit = { Text(text = "Add to playlist") }

  val songActionsCancelLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }

  val goToArtistLabel: @Composable RowScope.() -> Unit = { Text(text = "Go to artist") }

  val stopAtEndOfSongLabel: @Composable RowScope.() -> Unit = { Text(text = "Stop at end of this song") }

  val sleepTimerCloseLabel: @Composable RowScope.() -> Unit = { Text(text = "Close") }

  val nameDialogCancelLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }

  val goToAlbumLabel: @Composable RowScope.() -> Unit = { Text(text = "Go to album") }

  /**
   * Uses the theme's error color, while every other label keeps the surrounding text color.
   */
  val turnOffTimerLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Turn off",
      color = MaterialTheme.colorScheme.error,
    )
  }

  val sleepTimerTitle: @Composable () -> Unit = {
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // A null description marks the icon as decorative, so accessibility services read only the
      // text beside it.
      Icon(
        imageVector = AppIcons.timer,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary,
      )
      Text(text = "Sleep timer")
    }
  }

  val endOfSongStatus: @Composable () -> Unit = {
    Row(
      modifier =
        Modifier.padding(
          horizontal = 12.dp,
          vertical = 8.dp,
        ),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Shrunk to 16dp to suit the bodySmall text, whereas the title icon keeps the default size.
      Icon(
        imageVector = AppIcons.timer,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.primary,
      )

      // The text is fixed and reads no timer state, so callers decide when this row is shown.
      Text(
        text = "Active: Stops at end of current song",
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        style = MaterialTheme.typography.bodySmall,
        fontWeight = FontWeight.SemiBold,
      )
    }
  }
}
