/*
 * Holds fixed composable slot contents for the settings screen as ready-made lambda values, so
 * callers can pass them straight into the slot parameters of buttons, dialogs, text fields, lazy
 * lists and cards instead of writing new lambdas inline. Each value is created once, when the
 * object is first used, and every caller shares that same instance. None of them reads app state;
 * only the theme lookups can change what they draw. The receiver type follows the slot: RowScope
 * for button-style content, LazyItemScope for a list item, and no receiver for titles,
 * placeholders and sections. The header reuses the badge lambda as a Surface's content.
 */
package com.solrira.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * As a Kotlin object, its properties are set up once on first access and live for the rest of the
 * process, so every lambda here is one shared instance.
 */
internal object SettingsScreenPieces {
    /**
     * The RowScope receiver lets this value go directly into slots typed as RowScope content, such
     * as a Material3 button's content parameter.
     */
    internal val clearHistoryConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Clear", fontWeight = FontWeight.Bold)
    }

    /**
     * Uses a fixed grey colour rather than a theme colour, so it looks the same whatever colour
     * scheme is active.
     */
    internal val playlistLinkPlaceholder: @Composable () -> Unit = {
        Text("https://open.spotify.com/playlist/\u2026", color = Color(0xFF64748B))
    }

    internal val importLinkLabel: @Composable RowScope.() -> Unit = {
        Text("Import", fontWeight = FontWeight.Bold)
    }

    /**
     * Wraps the section call so it composes only when the host slot invokes the lambda, not when
     * this object is created.
     */
    internal val offlineBackupSection: @Composable () -> Unit = {
        OfflineBackupSection()
    }

    internal val dataSection: @Composable () -> Unit = {
        DataSection()
    }

    internal val updateSection: @Composable () -> Unit = {
        UpdateSection()
    }

    // Version badge
    internal val versionBadge: @Composable () -> Unit = {
        Text(
            "v4.7.1",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium,
        )
    }

    /**
     * The typography is read from MaterialTheme each time the lambda composes, so the label
     * follows whatever theme encloses the call site.
     */
    internal val cancelUpdateDownloadLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color.White, style = MaterialTheme.typography.labelMedium)
    }

    internal val downloadInBrowserLabel: @Composable RowScope.() -> Unit = {
        Text("Download in browser", color = Color.White, style = MaterialTheme.typography.labelMedium)
    }

    internal val retryUpdateLabel: @Composable RowScope.() -> Unit = {
        Text("Retry", color = Color.White, style = MaterialTheme.typography.labelMedium)
    }

    internal val failedDownloadInBrowserLabel: @Composable RowScope.() -> Unit = {
        Text("Download in browser", color = Color.White, style = MaterialTheme.typography.labelMedium)
    }

    internal val checkForUpdatesLabel: @Composable RowScope.() -> Unit = {
        Text("Check for updates", color = Color.White, fontWeight = FontWeight.SemiBold)
    }

    internal val emailSyncLabel: @Composable RowScope.() -> Unit = {
        Text("Sync")
    }

    internal val emailCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val emailDialogTitle: @Composable () -> Unit = {
        Text("Sync with Email")
    }

    internal val emailPlaceholder: @Composable () -> Unit = {
        Text("you@gmail.com")
    }

    internal val enterEmailLabel: @Composable RowScope.() -> Unit = {
        Text("Enter email")
    }

    /**
     * With softWrap off and maxLines set to 1, a narrow button clips this text instead of wrapping
     * it, so the button keeps its one-line height.
     */
    internal val cloudSwitchAccountLabel: @Composable RowScope.() -> Unit = {
        Text("Switch account", softWrap = false, maxLines = 1)
    }

    internal val cloudSignOutLabel: @Composable RowScope.() -> Unit = {
        Text("Sign out", softWrap = false, maxLines = 1)
    }

    /**
     * Inside RowScope the icon and text sit side by side, and the 6dp end padding spaces them
     * apart. The null contentDescription means accessibility services read only the text.
     */
    internal val cloudGoogleSignInLabel: @Composable RowScope.() -> Unit = {
        Icon(
            AppIcons.Person,
            contentDescription = null,
            modifier = Modifier.padding(end = 6.dp),
            tint = Color.Black,
        )
        Text("Sign in with Google", color = Color.Black, fontWeight = FontWeight.SemiBold)
    }

    internal val cloudOtherAccountLabel: @Composable RowScope.() -> Unit = {
        Text("Other account")
    }

    internal val youTubeMusicCancelImportLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", softWrap = false, maxLines = 1)
    }

    internal val youTubeMusicImportingSignOutLabel: @Composable RowScope.() -> Unit = {
        Text("Sign out", softWrap = false, maxLines = 1)
    }

    internal val youTubeMusicReimportLabel: @Composable RowScope.() -> Unit = {
        Text("Re-import library", softWrap = false, maxLines = 1)
    }

    internal val youTubeMusicSwitchAccountLabel: @Composable RowScope.() -> Unit = {
        Text("Switch account", softWrap = false, maxLines = 1)
    }

    internal val youTubeMusicSignOutLabel: @Composable RowScope.() -> Unit = {
        Text("Sign out", softWrap = false, maxLines = 1)
    }

    // Title row of the Spotify import card
    internal val spotifyCardTitle: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Modifier order matters here: size fixes the outer box at 24dp, and padding then
            // takes 8dp from inside it. The icon therefore draws in 16dp of width, and the gap to
            // the title falls within the 24dp.
            Icon(
                AppIcons.Playlist,
                contentDescription = null,
                modifier = Modifier.size(24.dp).padding(end = 8.dp),
                tint = Color(0xFF1DB954),
            )
            Text(
                "Import Spotify Library",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }

    /**
     * At 0.7 alpha this label is dimmer than the full-white labels around it.
     */
    internal val spotifyCookieCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color.White.copy(alpha = 0.7f))
    }

    internal val spotifyGoogleSignInLabel: @Composable RowScope.() -> Unit = {
        Icon(
            AppIcons.Person,
            contentDescription = null,
            modifier = Modifier.padding(end = 6.dp),
            tint = Color.Black,
        )
        Text("Sign in with Google", color = Color.Black, fontWeight = FontWeight.SemiBold)
    }

    internal val spotifyPasswordLabel: @Composable RowScope.() -> Unit = {
        Text("Spotify password")
    }

    internal val spotifyCancelImportLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", softWrap = false, maxLines = 1)
    }

    internal val spotifyImportingSignOutLabel: @Composable RowScope.() -> Unit = {
        Text("Sign out", softWrap = false, maxLines = 1)
    }

    internal val spotifyReimportLabel: @Composable RowScope.() -> Unit = {
        Text("Re-import library", softWrap = false, maxLines = 1)
    }

    internal val spotifySwitchAccountLabel: @Composable RowScope.() -> Unit = {
        Text("Switch account", softWrap = false, maxLines = 1)
    }

    internal val spotifySignOutLabel: @Composable RowScope.() -> Unit = {
        Text("Sign out", softWrap = false, maxLines = 1)
    }

    internal val manageHiddenLabel: @Composable RowScope.() -> Unit = {
        Text("Manage")
    }

    internal val hiddenDoneLabel: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    internal val hiddenDialogTitle: @Composable () -> Unit = {
        Text("Hidden from recommendations")
    }

    /**
     * The LazyItemScope receiver lets this be passed as an item's content in a lazy list, for
     * example when the hidden list is empty.
     */
    internal val nothingHiddenItem: @Composable LazyItemScope.() -> Unit = {
        Text("Nothing is hidden.")
    }

    internal val restoreLabel: @Composable RowScope.() -> Unit = {
        Text("Restore")
    }

    // Round white badge with the sparkle icon
    internal val appBadgeIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // Surface passes its 44dp minimum size down to its content, so this Box fills the
            // circle and centres the 22dp icon, leaving 11dp on each side.
            Icon(
                AppIcons.Sparkle,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color.Black,
            )
        }
    }

    // App header: badge, app name and version line
    internal val appHeader: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // CircleShape clips the white 44dp surface to a circle. Passing appBadgeIcon
                // reuses the single shared lambda rather than building a new one on each
                // composition.
                Surface(
                    modifier = Modifier.size(44.dp),
                    shape = CircleShape,
                    color = Color.White,
                    content = appBadgeIcon,
                )
                // Sets a fixed 14dp gap between the badge and the text column.
                Spacer(Modifier.width(14.dp))
                Column {
                    // The app name and the version line stack vertically, and the inner Row
                    // centres the column against the 44dp badge.
                    Text(
                        "SolriRa",
                        color = Color.White,
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        "v4.7.1 \u2022 Premium Lossless",
                        color = Color(0xFF94A3B8),
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
