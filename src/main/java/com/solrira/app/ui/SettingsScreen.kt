/*
 * Builds the Settings tab as one scrolling column of titled cards, each filled by its own
 * composable. The account cards get their state and actions from view models obtained with
 * viewModel(). The other cards read app-wide objects (Settings, OfflineBackup, AutoUpdater and the
 * SolriRaApp stores) in one of two ways: they copy a value into remembered local state and write
 * both on every change, or they collect a flow with the lifecycle. Slow work runs off the main
 * thread, either through withContext(Dispatchers.IO) in a composition-bound scope or, for update
 * downloads, through the app-wide scope so it can outlive the screen.
 */
package com.solrira.app.ui

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solrira.app.Settings
import com.solrira.app.SolriRaApp
import com.solrira.app.data.AutoUpdater
import com.solrira.app.data.CloudSync
import com.solrira.app.data.ReleaseAlerts
import com.solrira.app.playback.DownloadTracker
import com.solrira.app.playback.OfflineBackup
import com.solrira.app.playback.StreamQuality
import com.solrira.app.ui.SettingsScreenPieces as Pieces
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Background of every settings card, drawn by SettingsGroup.
 */
private val SettingsCardColor = Color(0xFF13151D)
/**
 * Grey used for group headings, row subtitles and ordinary notes.
 */
private val SettingsMuted = Color(0xFF94A3B8)
/**
 * Only SettingsNote uses this, when it is asked to show an error.
 */
private val SettingsErrorRed = Color(0xFFF87171)

/** Same fallback page the forced-update screen opens when no release link is known. */
private const val SETTINGS_RELEASES_URL = "https://downloads.example/solrira-releases/releases/latest"

/**
 * The Settings tab: the app header, the accounts (cloud sync, YouTube Music, Spotify), playlist
 * link import, playback and streaming settings, offline backup, data, the hidden-from-
 * recommendations manager and app updates, in one scrolling column.
 */
@Composable
fun SettingsScreen() {
    // The scroll state is remembered, so the scroll position survives recompositions; the bottom
    // padding keeps the last card clear of the screen edge.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
    ) {
        // The header is not wrapped in a SettingsGroup, so it gets no heading or card.
        Pieces.appHeader()
        SettingsGroup("Account", content = { CloudSyncCard() })
        SettingsGroup("YouTube Music", content = { YouTubeMusicCard() })
        SettingsGroup("Spotify", content = { SpotifyCard() })
        SettingsGroup("Import a playlist link", content = { PlaylistLinkImport() })
        SettingsGroup("Playback", content = { PlaybackSettings() })
        SettingsGroup("Streaming quality", content = { QualitySettings() })
        // These three groups receive their content as ready-made composable values rather than as
        // lambdas written here.
        SettingsGroup("Offline backup", content = Pieces.offlineBackupSection)
        SettingsGroup("Your data", content = Pieces.dataSection)
        SettingsGroup("Recommendations", content = { HiddenManager() })
        SettingsGroup("Updates", content = Pieces.updateSection)
    }
}

/** A titled settings card: a small grey heading above a rounded dark card holding [content]. */
@Composable
private fun SettingsGroup(title: String, content: @Composable () -> Unit) {
    // Each group is padded on its own, so the vertical padding of neighbouring groups adds up to
    // the gap between cards.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(
            title,
            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
            color = SettingsMuted,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
        // The card is a Surface filling the group's width, so every card lines up regardless of
        // its content.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = SettingsCardColor,
            border = BorderStroke(1.dp, AppGradients.GlassBorder),
        ) {
            // Every direct child that content() emits is separated by 10 dp, so the cards need no
            // spacers between their rows.
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                content()
            }
        }
    }
}

/** A setting with a title, a one-line explanation and a switch; tapping the row flips it. */
@Composable
private fun SettingsSwitchRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row carries the toggleable modifier with the Switch role, so a tap anywhere flips
    // the setting and accessibility services read the row as one switch.
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes all width left after the switch, so long subtitles wrap instead of
        // pushing the switch off the card.
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(title, color = Color.White, fontWeight = FontWeight.Medium)
            Text(subtitle, color = SettingsMuted, style = MaterialTheme.typography.bodySmall)
        }
        // onCheckedChange is null so the Switch does not consume taps itself; every tap goes to
        // the row's toggleable and onChange runs only once per tap.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** A radio choice row; tapping anywhere on it selects it. */
@Composable
private fun SettingsChoiceRow(title: String, subtitle: String?, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first and selectable is added to it, so a weight from the caller
    // (as in the sizes row) still applies to the clickable area.
    Row(
        modifier.selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With onClick set to null, the radio button only draws the state, and the row's
        // selectable handles clicks and semantics.
        RadioButton(selected = selected, onClick = null)
        Column(Modifier.padding(start = 8.dp)) {
            Text(title, color = Color.White)
            // A null subtitle omits the second line entirely rather than showing an empty one.
            if (subtitle != null) Text(subtitle, color = SettingsMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A secondary line of text (status, result message); red when [error]. */
@Composable
private fun SettingsNote(text: String, error: Boolean = false) {
    // Used for status lines and results throughout the screen; only error = true switches the
    // colour.
    Text(text, color = if (error) SettingsErrorRed else SettingsMuted, style = MaterialTheme.typography.bodySmall)
}

/** "3 hours ago"-style age of [time], or [never] when it is 0. */
private fun settingsAgo(time: Long, never: String): String =
    if (time <= 0L) never else DateUtils.getRelativeTimeSpanString(time).toString()

/** Opens [url] in the browser. */
private fun openSettingsLink(context: Context, url: String) {
    // runCatching swallows a failure to start the activity, for instance when no app can open the
    // link, so a tap never crashes the screen.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets this start even when the context is not an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** The system's Google-account chooser; the chosen name comes back as KEY_ACCOUNT_NAME. */
private fun chooseGoogleAccount(): Intent =
    AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)

/**
 * Cloud sync account: signed out it offers Google sign-in (the consent screen CloudSync asks for
 * is launched and its result handed back), another Google account from the system chooser, or a
 * plain email; signed in it syncs, switches account or signs out.
 */
@Composable
private fun CloudSyncCard() {
    // The context is captured for the view model calls and for looking up the app identity;
    // launchers use their own registration.
    val context = LocalContext.current
    // viewModel() scopes the AccountViewModel to the current owner, so its email, busy flag and
    // message survive recomposition and configuration changes.
    val vm: AccountViewModel = viewModel()
    // The dialog flag uses plain remember, so a configuration change closes the dialog, while the
    // typed email is kept through rememberSaveable.
    var emailDialog by remember { mutableStateOf(false) }
    var typed by rememberSaveable { mutableStateOf("") }

    // This launcher receives the result of the consent screen; the result data, which may be null,
    // is handed to the view model to finish sign-in.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        vm.onUiResult(context, it.data)
    }
    // Receives the system chooser's result; a cancelled chooser returns no data or no account
    // name, and nothing is signed in.
    val chooser = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)?.let { vm.signIn(context, it) }
    }
    // The trailing Unit makes the lambda's type () -> Unit so it fits onClick; runCatching stops a
    // failed chooser launch from crashing.
    val pickAccount = { runCatching { chooser.launch(chooseGoogleAccount()) }; Unit }
    // The view model clears pendingUi once the result arrives, so each intent is launched once.
    val pending = vm.pendingUi
    // Keyed on pending, so the effect reruns only when the view model publishes a different
    // pending value; a null value launches nothing.
    LaunchedEffect(pending) {
        // IntentSenderRequest wraps the pending value so the StartIntentSenderForResult contract
        // can launch it.
        pending?.let { consent.launch(IntentSenderRequest.Builder(it).build()) }
    }

    // Confirming closes the dialog before setManualEmail runs; the confirm button stays disabled
    // until something other than whitespace is typed.
    if (emailDialog) {
        AlertDialog(
            onDismissRequest = { emailDialog = false },
            confirmButton = {
                TextButton(
                    onClick = { emailDialog = false; vm.setManualEmail(context, typed) },
                    enabled = typed.isNotBlank(),
                    content = Pieces.emailSyncLabel,
                )
            },
            dismissButton = { TextButton(onClick = { emailDialog = false }, content = Pieces.emailCancelLabel) },
            title = Pieces.emailDialogTitle,
            text = {
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    placeholder = Pieces.emailPlaceholder,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
            },
        )
    }

    // The card's title is drawn here instead of by SettingsGroup.
    Text("Cloud sync", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    // Reading the email into a local val lets the branch below use it as non-null.
    val email = vm.email
    if (email != null) {
        // With lastSyncedAt at 0 or below the note reads "Last synced never."
        SettingsNote("Signed in as $email. Last synced ${settingsAgo(CloudSync.lastSyncedAt, "never")}.")
        // The button stays disabled while busy, so a second sync cannot start until the first
        // finishes.
        Button(onClick = { vm.syncNow(context) }, enabled = !vm.busy) {
            Text(if (vm.busy) "Syncing…" else "Sync now")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching account goes through the same chooser as picking another account when
            // signed out; the chosen name is passed to signIn.
            OutlinedButton(onClick = pickAccount, modifier = Modifier.weight(1f), content = Pieces.cloudSwitchAccountLabel)
            OutlinedButton(onClick = { vm.signOut(context) }, modifier = Modifier.weight(1f), content = Pieces.cloudSignOutLabel)
        }
    } else {
        // Every signed-out action is disabled while busy, so only one sign-in attempt runs at a
        // time.
        SettingsNote("Keep your likes, playlists and history safe and the same on every device.")
        Button(
            onClick = { vm.signIn(context) },
            enabled = !vm.busy,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
            content = Pieces.cloudGoogleSignInLabel,
        )
        // The two alternatives share the row equally, each weighted 1f.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = pickAccount, enabled = !vm.busy, modifier = Modifier.weight(1f), content = Pieces.cloudOtherAccountLabel)
            OutlinedButton(onClick = { emailDialog = true }, enabled = !vm.busy, modifier = Modifier.weight(1f), content = Pieces.enterEmailLabel)
        }
    }
    // The progress bar shows for any busy state, whether signed in or signed out.
    if (vm.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    vm.message?.let { message ->
        SettingsNote(message)
        // The Google sign-in error that points at "this app's SHA-1 below" has the app's identity under it.
        if ("SHA-1" in message) {
            // appIdentity is computed once and remembered while the message keeps this branch in
            // the composition; a missing SHA-1 prints "unknown".
            val (packageName, sha1) = remember { CloudSync.appIdentity(context) }
            SettingsNote("Package: $packageName\nSHA-1: ${sha1 ?: "unknown"}")
        }
    }
}

/**
 * YouTube Music account: connect through the sign-in sheet (its cookies go to the view model,
 * which imports the library), follow an import with Cancel, and re-import, switch account or
 * sign out once connected.
 */
@Composable
private fun YouTubeMusicCard() {
    // The sign-in sheet is drawn in addition to the card body, not instead of it, whenever
    // signingIn is true.
    val vm: YouTubeMusicViewModel = viewModel()
    // vm.chosenEmail, onSignedIn and cancelSignIn are passed as-is, so the sheet reports its
    // result straight to the view model.
    if (vm.signingIn) {
        YouTubeMusicSignIn(email = vm.chosenEmail, onSignedIn = vm::onSignedIn, onCancel = vm::cancelSignIn)
    }
    when {
        // busy is checked first, so during an import the connected-state buttons are hidden even
        // when the account is signed in.
        vm.busy -> {
            // progress is a pair: items done first, total second.
            val progress = vm.progress
            // A total of 0 or less would make the fraction undefined, so the indeterminate bar is
            // shown instead; for example, 3 of 12 gives a bar at 0.25 and "Importing 3 of 12…".
            if (progress != null && progress.second > 0) {
                LinearProgressIndicator(progress = { progress.first.toFloat() / progress.second }, modifier = Modifier.fillMaxWidth())
                SettingsNote("Importing ${progress.first} of ${progress.second}…")
            } else {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                SettingsNote("Importing your library…")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Cancel and sign out are both available while importing.
                OutlinedButton(onClick = vm::cancel, modifier = Modifier.weight(1f), content = Pieces.youTubeMusicCancelImportLabel)
                OutlinedButton(onClick = vm::signOut, modifier = Modifier.weight(1f), content = Pieces.youTubeMusicImportingSignOutLabel)
            }
        }
        // Reached only when not busy.
        vm.signedIn -> {
            // A null account name falls back to a generic label.
            SettingsNote("Connected as ${vm.accountName ?: "YouTube Music account"}.")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = vm::reimport, modifier = Modifier.weight(1f), content = Pieces.youTubeMusicReimportLabel)
                // forceNew = true asks for a fresh sign-in rather than reusing the current
                // account.
                OutlinedButton(onClick = { vm.startSignIn(forceNew = true) }, modifier = Modifier.weight(1f), content = Pieces.youTubeMusicSwitchAccountLabel)
                OutlinedButton(onClick = vm::signOut, modifier = Modifier.weight(1f), content = Pieces.youTubeMusicSignOutLabel)
            }
        }
        else -> {
            // Reached when neither busy nor signed in; startSignIn is called with its defaults.
            SettingsNote("Bring your liked songs and playlists over from YouTube Music.")
            Button(onClick = { vm.startSignIn() }, modifier = Modifier.fillMaxWidth()) { Text("Connect YouTube Music") }
        }
    }
    // The message is shown under every state, red only when vm.failed is set.
    vm.message?.let { SettingsNote(it, error = vm.failed) }
}

/**
 * Spotify account: sign in through the sheet (with the Google account CloudSync knows, or with a
 * Spotify password) or with a pasted sp_dc cookie; the discovered library is reviewed in the
 * selection dialog before anything is imported.
 */
@Composable
private fun SpotifyCard() {
    // Each card gets its own view model, so the Spotify state is independent of the YouTube Music
    // state.
    val vm: SpotifyViewModel = viewModel()
    // Neither the cookie text nor the dialog flag is saveable, so a configuration change drops
    // both.
    var cookieDialog by remember { mutableStateOf(false) }
    var cookie by remember { mutableStateOf("") }

    // The sheet overlays the card while signingIn is true, as in the YouTube Music card.
    if (vm.signingIn) {
        SpotifySignIn(email = vm.chosenEmail, onSignedIn = vm::onSignedIn, onCancel = vm::cancelSignIn)
    }
    // The selection dialog itself returns early when there is no discovery yet.
    if (vm.showSelectionDialog) SpotifySelectionDialog(vm)
    // Sign in closes the dialog, passes the cookie, then clears the field; Cancel keeps the typed
    // cookie for the next opening.
    if (cookieDialog) {
        AlertDialog(
            onDismissRequest = { cookieDialog = false },
            confirmButton = {
                TextButton(
                    onClick = { cookieDialog = false; vm.signInWithCookie(cookie); cookie = "" },
                    enabled = cookie.isNotBlank(),
                ) { Text("Sign in") }
            },
            dismissButton = { TextButton(onClick = { cookieDialog = false }, content = Pieces.spotifyCookieCancelLabel) },
            title = { Text("Sign in with a cookie") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // These are the instructions shown to the listener.
                    Text("Paste the sp_dc cookie of open.spotify.com from a browser where you're signed in.")
                    // A single-line field; its text is sent exactly as pasted, including
                    // surrounding spaces.
                    OutlinedTextField(
                        value = cookie,
                        onValueChange = { cookie = it },
                        placeholder = { Text("sp_dc") },
                        singleLine = true,
                    )
                }
            },
        )
    }

    // The card title comes from Pieces, unlike the other cards here, which draw their own.
    Pieces.spotifyCardTitle()
    when {
        // While busy, the same two-pair progress rule applies: a total of 0 or less falls back to
        // the indeterminate bar.
        vm.busy -> {
            val progress = vm.progress
            if (progress != null && progress.second > 0) {
                // For example, 5 of 20 draws a quarter-filled bar; unlike the YouTube card, the
                // text comes from progressStatus instead of the counts.
                LinearProgressIndicator(progress = { progress.first.toFloat() / progress.second }, modifier = Modifier.fillMaxWidth())
            } else {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // The status line is skipped when the view model has no status text.
            vm.progressStatus?.let { SettingsNote(it) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = vm::cancel, modifier = Modifier.weight(1f), content = Pieces.spotifyCancelImportLabel)
                OutlinedButton(onClick = vm::signOut, modifier = Modifier.weight(1f), content = Pieces.spotifyImportingSignOutLabel)
            }
        }
        // Reached only when no import is running.
        vm.signedIn -> {
            SettingsNote("Connected as ${vm.accountName ?: "Spotify account"}.")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = vm::reimport, modifier = Modifier.weight(1f), content = Pieces.spotifyReimportLabel)
                // Switching account starts a fresh sign-in, as in the YouTube Music card.
                OutlinedButton(onClick = { vm.startSignIn(forceNew = true) }, modifier = Modifier.weight(1f), content = Pieces.spotifySwitchAccountLabel)
                OutlinedButton(onClick = vm::signOut, modifier = Modifier.weight(1f), content = Pieces.spotifySignOutLabel)
            }
        }
        else -> {
            // Three sign-in routes follow: the Google button, the password button and the cookie
            // dialog.
            SettingsNote("Bring your liked songs and playlists over from Spotify.")
            // The cloud-sync email, which may be null, is offered to the Spotify sign-in.
            Button(
                onClick = { vm.startSignIn(email = CloudSync.email) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
                content = Pieces.spotifyGoogleSignInLabel,
            )
            // The password route calls startSignIn with no email.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { vm.startSignIn() }, modifier = Modifier.weight(1f), content = Pieces.spotifyPasswordLabel)
                // softWrap is off and maxLines is 1 so the label stays on one line in its
                // half-width button.
                OutlinedButton(onClick = { cookieDialog = true }, modifier = Modifier.weight(1f)) {
                    Text("sp_dc cookie", softWrap = false, maxLines = 1)
                }
            }
        }
    }
    // Shown under every state; red only when vm.failed.
    vm.message?.let { SettingsNote(it, error = vm.failed) }
}

/**
 * Lets the listener pick what of the discovered Spotify library to import: liked songs and each
 * playlist, with one row to select or clear everything.
 */
@Composable
private fun SpotifySelectionDialog(vm: SpotifyViewModel) {
    // Nothing is drawn until the view model has a discovery result, even if the dialog is
    // requested.
    val found = vm.discovery ?: return
    // "Everything" counts as selected when liked songs are either absent or chosen and every
    // playlist id maps to true; a playlist missing from the map counts as unselected. With no
    // liked songs and no playlists, all() on an empty list makes this true.
    val everything = (!found.hasLikedSongs || vm.selectedLiked) &&
        found.playlists.all { vm.selectedPlaylistIds[it.id] == true }
    // Dismissing and "Not now" both call dismissSelection; only Import calls confirmImport.
    AlertDialog(
        onDismissRequest = vm::dismissSelection,
        confirmButton = { Button(onClick = vm::confirmImport) { Text("Import") } },
        dismissButton = { TextButton(onClick = vm::dismissSelection) { Text("Not now") } },
        title = { Text("Choose what to import") },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // The select-all row shows the derived value and hands the new value to
                // toggleSelectAll to apply.
                item { SettingsCheckRow("Select all", everything) { vm.toggleSelectAll(it) } }
                // The liked-songs row exists only when the discovery reports liked songs, matching
                // the check in "everything".
                if (found.hasLikedSongs) {
                    // The selection state lives in the view model, so ticking a box writes to it
                    // directly and the dialog recomposes from there.
                    item { SettingsCheckRow("Liked songs", vm.selectedLiked) { vm.selectedLiked = it } }
                }
                // Keys are playlist ids, so rows keep their state when the list changes; ids must
                // be unique within the list.
                items(found.playlists, key = { it.id }) { playlist ->
                    SettingsCheckRow(playlist.name ?: "", vm.selectedPlaylistIds[playlist.id] == true) {
                        // Writing into selectedPlaylistIds also changes "everything" on the next
                        // composition.
                        vm.selectedPlaylistIds[playlist.id] = it
                    }
                }
            }
        },
    )
}

/** A checkbox row; tapping anywhere on it flips the box. */
@Composable
private fun SettingsCheckRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Same pattern as the switch row: the row is toggleable with the Checkbox role, and the box
    // only draws.
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onCheckedChange keeps the checkbox from taking taps, so each tap flips the value
        // once.
        Checkbox(checked = checked, onCheckedChange = null)
        // Long playlist names are cut to one line with an ellipsis.
        Text(title, modifier = Modifier.padding(start = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A playlist link (Spotify or YouTube) typed or pasted in, imported into the Library. */
@Composable
private fun PlaylistLinkImport() {
    // The scope is cancelled when this card leaves the composition, and with it any running
    // import.
    val scope = rememberCoroutineScope()
    // The link survives configuration changes; the busy flag, message and failed flag do not.
    var link by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }
    // KeyboardType.Uri offers a keyboard suited to typing links.
    OutlinedTextField(
        value = link,
        onValueChange = { link = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = Pieces.playlistLinkPlaceholder,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
    )
    // The button is enabled only when not busy and the link is not blank, so imports never overlap
    // and empty input never starts one.
    Button(
        onClick = {
            val url = link.trim()
            scope.launch {
                // An earlier result message is cleared as the new import starts.
                busy = true; message = null
                try {
                    // The import runs on the IO dispatcher; the save and the state updates that
                    // follow run back on the scope's own dispatcher.
                    val playlist = withContext(Dispatchers.IO) { SolriRaApp.importer.import(url) }
                    // The link is read once, before launch, so edits made during the import do not
                    // change what is imported.
                    SolriRaApp.playlists.save(playlist)
                    // The field is cleared only on success; after a failure the link stays for
                    // editing.
                    link = ""
                    failed = false
                    message = "Imported \"${playlist.name}\" (${playlist.tracks.size} songs). It's in your Library."
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Any other exception becomes a red message using the exception's text.
                    failed = true
                    message = "Couldn't import that link: ${e.message ?: "unknown error"}"
                } finally {
                    // busy is cleared on success, failure and cancellation alike.
                    busy = false
                }
            }
        },
        enabled = !busy && link.isNotBlank(),
        content = Pieces.importLinkLabel,
    )
    // The indeterminate bar shows only while an import runs.
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    // The message stays until the next import starts.
    message?.let { SettingsNote(it, error = failed) }
}

/** The playback switches: autoplay, smart shuffle, lock-screen lyrics, downloads only, visualizer,
 *  release alerts (which schedules or cancels their job), car mode and the download notification. */
@Composable
private fun PlaybackSettings() {
    // applicationContext is taken from this context for the release-alert job.
    val context = LocalContext.current
    // Each switch reads its setting once when first composed, then mirrors it locally so a tap
    // updates the switch at once while the new value is written to Settings.
    var autoplay by remember { mutableStateOf(Settings.autoplay) }
    var smartShuffle by remember { mutableStateOf(Settings.smartShuffle) }
    var lockScreenLyrics by remember { mutableStateOf(Settings.lockScreenLyrics) }
    var downloadsOnly by remember { mutableStateOf(Settings.downloadsOnly) }
    var visualizer by remember { mutableStateOf(Settings.visualizer) }
    var releaseAlerts by remember { mutableStateOf(Settings.releaseAlerts) }
    var carMode by remember { mutableStateOf(Settings.autoCarMode) }
    var downloadNotification by remember { mutableStateOf(Settings.showDownloadNotification) }

    // Each handler sets the local state first, then writes the setting.
    SettingsSwitchRow("Autoplay", "Keep playing similar songs when the queue ends", autoplay) {
        autoplay = it; Settings.autoplay = it
    }
    SettingsSwitchRow("Smart shuffle", "Shuffle mixes in songs you might like", smartShuffle) {
        smartShuffle = it; Settings.smartShuffle = it
    }
    SettingsSwitchRow("Lyrics on the lock screen", "Show the current line with the media controls", lockScreenLyrics) {
        lockScreenLyrics = it; Settings.lockScreenLyrics = it
    }
    SettingsSwitchRow("Downloads only", "Play only songs saved on this device", downloadsOnly) {
        downloadsOnly = it; Settings.downloadsOnly = it
    }
    SettingsSwitchRow("Visualizer", "Animate the player with the music", visualizer) {
        visualizer = it; Settings.visualizer = it
    }
    // The setting is written before ReleaseAlerts.schedule is called, so the call runs after the
    // new value is stored.
    SettingsSwitchRow("New release alerts", "Get notified when artists you play release something", releaseAlerts) {
        releaseAlerts = it; Settings.releaseAlerts = it
        // The application context is passed so the call does not hold on to the screen's context.
        ReleaseAlerts.schedule(context.applicationContext)
    }
    // This writes Settings.autoCarMode, whose name differs from the local variable.
    SettingsSwitchRow("Car mode", "Open the car screen when music starts in the car", carMode) {
        carMode = it; Settings.autoCarMode = it
    }
    // This writes Settings.showDownloadNotification.
    SettingsSwitchRow("Download notification", "Show progress while songs download", downloadNotification) {
        downloadNotification = it; Settings.showDownloadNotification = it
    }
}

/** The stream quality used on Wi-Fi and on mobile data, one radio group each. */
@Composable
private fun QualitySettings() {
    // The two qualities are separate settings, each read once and mirrored locally.
    var wifi by remember { mutableStateOf(Settings.wifiQuality) }
    var mobile by remember { mutableStateOf(Settings.mobileQuality) }
    // The Wi-Fi group lists every StreamQuality level in declaration order; a tap selects that
    // level and stores it.
    Text("On Wi-Fi", color = Color.White, fontWeight = FontWeight.Medium)
    // Exactly one row in the group is selected, the one equal to the mirrored value.
    StreamQuality.Level.entries.forEach { level ->
        SettingsChoiceRow(level.label, level.detail, wifi == level, onClick = { wifi = level; Settings.wifiQuality = level })
    }
    // The mobile group repeats the same rows but reads and writes mobileQuality only.
    Text("On mobile data", color = Color.White, fontWeight = FontWeight.Medium)
    // Selecting here leaves the Wi-Fi choice unchanged.
    StreamQuality.Level.entries.forEach { level ->
        SettingsChoiceRow(level.label, level.detail, mobile == level, onClick = { mobile = level; Settings.mobileQuality = level })
    }
}

/**
 * "Save recommendations for offline": on/off (scheduling or cancelling the backup job), how many
 * songs to keep, Wi-Fi only, smart cleanup, what the last run did, and a refresh right now.
 */
@Composable
fun OfflineBackupSection() {
    // The application context is passed to the scheduling and sync calls.
    val context = LocalContext.current
    // The refresh coroutine runs in this scope, so it is cancelled when the section leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // Every option is read once from OfflineBackup and mirrored into local state.
    var enabled by remember { mutableStateOf(OfflineBackup.enabled) }
    var size by remember { mutableIntStateOf(OfflineBackup.size) }
    var wifiOnly by remember { mutableStateOf(OfflineBackup.wifiOnly) }
    var smartCleanup by remember { mutableStateOf(OfflineBackup.smartCleanup) }
    // lastRunAt is mirrored so that both the note and the saved count update after a refresh.
    var lastRunAt by remember { mutableLongStateOf(OfflineBackup.lastRunAt) }
    var refreshing by remember { mutableStateOf(false) }
    // Collecting the downloads flow makes the saved count recompute whenever a download changes.
    val downloads by DownloadTracker.downloads.collectAsStateWithLifecycle()
    // readyTracks() is re-read only when downloads or lastRunAt change; otherwise the cached size
    // is used.
    val saved = remember(downloads, lastRunAt) { OfflineBackup.readyTracks().size }

    // Turning the backup on or off stores the flag, then calls schedule with the new value in
    // place.
    SettingsSwitchRow("Save recommendations for offline", "Keep your library and mixes on this device", enabled) {
        // The local state is set before OfflineBackup.enabled is written.
        enabled = it; OfflineBackup.enabled = it
        // schedule runs for both values, on and off.
        OfflineBackup.schedule(context.applicationContext)
    }
    // When the backup is off, only the switch is shown and the rest of the section is not
    // composed.
    if (!enabled) return
    // The heading for the size choices.
    Text("Songs to keep", color = Color.White, fontWeight = FontWeight.Medium)
    // Each size option is weighted 1f, so the SIZES entries share the row equally.
    Row(Modifier.fillMaxWidth()) {
        // The selected option is the one equal to the mirrored size; a tap stores the new size
        // without rescheduling.
        OfflineBackup.SIZES.forEach { n ->
            SettingsChoiceRow("$n", null, size == n, onClick = { size = n; OfflineBackup.size = n }, modifier = Modifier.weight(1f))
        }
    }
    // Changing the network rule also calls schedule, after the new value is stored.
    SettingsSwitchRow("Wi-Fi only", "Download only on unmetered networks", wifiOnly) {
        wifiOnly = it; OfflineBackup.wifiOnly = it
        OfflineBackup.schedule(context.applicationContext)
    }
    // Smart cleanup only stores the flag; it does not reschedule.
    SettingsSwitchRow("Smart cleanup", "Leave out songs you keep skipping", smartCleanup) {
        smartCleanup = it; OfflineBackup.smartCleanup = it
    }
    // A lastRunAt of 0 or below reads as "never".
    SettingsNote("$saved songs saved. Last refreshed ${settingsAgo(lastRunAt, "never")}.")
    // lastCleanedUp is read directly rather than through state, so this note changes only when
    // something else recomposes the section.
    if (OfflineBackup.lastCleanedUp > 0) SettingsNote("The last refresh left out ${OfflineBackup.lastCleanedUp} skipped songs.")
    // While refreshing, the button is disabled and its label changes, so only one refresh runs at
    // a time.
    OutlinedButton(
        onClick = {
            scope.launch {
                // refreshing is set inside the coroutine, before the IO work begins.
                refreshing = true
                // runCatching swallows sync failures, and the code then carries on to the
                // following lines.
                runCatching { withContext(Dispatchers.IO) { OfflineBackup.sync(context.applicationContext, fromUi = true) } }
                // lastRunAt is read again even after a failure; a changed value re-keys the saved
                // count.
                lastRunAt = OfflineBackup.lastRunAt
                // If the scope is cancelled during the sync, this line is not reached; the section
                // that owned the flag has left the composition by then.
                refreshing = false
            }
        },
        enabled = !refreshing,
    ) { Text(if (refreshing) "Refreshing…" else "Refresh now") }
}

/**
 * The listener's own data: forget skip counts, clear the search history, and (after a
 * confirmation) clear the listening history.
 */
@Composable
fun DataSection() {
    // The confirmation flag and the message are local to this composition.
    var confirmClear by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // The collected history drives both the song count and whether Clear history is enabled.
    val history by SolriRaApp.history.history.collectAsStateWithLifecycle()

    // Only the confirm button clears the history; Keep and outside taps just close the dialog.
    if (confirmClear) {
        // The message is set after clear(), and the count below follows the history flow.
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmClear = false
                        SolriRaApp.history.clear()
                        message = "Listening history cleared."
                    },
                    content = Pieces.clearHistoryConfirmLabel,
                )
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Keep") } },
            title = { Text("Clear listening history?") },
            text = { Text("Your mixes and recommendations start over from what you play next.") },
        )
    }
    // The count and the clear button share one row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Listening history", color = Color.White, fontWeight = FontWeight.Medium)
            // For an empty history this reads "0 songs".
            SettingsNote("${history.size} songs")
        }
        // The button is disabled when there is no history, so the dialog never opens for nothing.
        OutlinedButton(onClick = { confirmClear = true }, enabled = history.isNotEmpty()) { Text("Clear history") }
    }
    // These two actions run at once, without confirmation, and each replaces the message.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // This clears the stored search history.
        OutlinedButton(
            onClick = { SolriRaApp.searchHistory.clear(); message = "Search history cleared." },
            modifier = Modifier.weight(1f),
        ) { Text("Clear searches", softWrap = false, maxLines = 1) }
        // forgetSkips acts on the taste store, which is the same store the Recommendations card
        // reads.
        OutlinedButton(
            onClick = { SolriRaApp.taste.forgetSkips(); message = "Skips forgotten." },
            modifier = Modifier.weight(1f),
        ) { Text("Forget skips", softWrap = false, maxLines = 1) }
    }
    // Only the most recent action's message is shown.
    message?.let { SettingsNote(it) }
}

/**
 * The app's version and updates, following [AutoUpdater.status]: check, follow a download (cancel
 * or fetch it in the browser), install a ready update, or retry a failed one. An install waiting
 * for the listener's confirmation (one started in the background too) offers the system's
 * confirmation again.
 */
@Composable
fun UpdateSection() {
    // The application context is taken from this context for the download, and the context itself
    // for install and links.
    val context = LocalContext.current
    // The status flow drives the text, the progress and the buttons below.
    val status by AutoUpdater.status.collectAsStateWithLifecycle()
    // The install result arrives while the app is away, so the confirmation is read again each time it comes back.
    val lifecycle by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Recomputed whenever the lifecycle state or the status changes; the intent is offered only
    // while needsConfirmation is true.
    val confirm = remember(lifecycle, status) { AutoUpdater.pendingConfirmationIntent?.takeIf { AutoUpdater.needsConfirmation } }
    // Opens the current update's APK link, or the fixed releases page when no update info or link
    // is known.
    val browser = { openSettingsLink(context, AutoUpdater.currentUpdateInfo?.apkUrl ?: SETTINGS_RELEASES_URL) }
    // Both the Retry and the Check buttons use this action.
    val check = {
        // The app scope keeps a started download going when the screen is left.
        SolriRaApp.appScope.launch(Dispatchers.IO) {
            // manual = true marks this as a check the listener asked for.
            AutoUpdater.checkAndDownload(context.applicationContext, manual = true)
        }
        Unit
    }

    // The version row: a status note on the left and the version badge on the right.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("SolriRa", color = Color.White, fontWeight = FontWeight.Medium)
            // Up to date and checking get their own text; every other status shows when the last
            // check ran, or "never".
            SettingsNote(
                when (status) {
                    AutoUpdater.Status.UpToDate -> "You're up to date."
                    AutoUpdater.Status.Checking -> "Checking for updates…"
                    else -> "Last checked ${settingsAgo(AutoUpdater.getLastCheckedAt(), "never")}."
                },
            )
        }
        // RoundedCornerShape(50) is a percentage, so the badge's ends are fully round.
        Surface(
            shape = RoundedCornerShape(50),
            color = Color(0x2238BDF8),
            content = Pieces.versionBadge,
        )
    }
    // This block is independent of the status branches, so a pending confirmation shows alongside
    // them.
    if (confirm != null) {
        SettingsNote("The update is waiting for you to confirm its install.")
        // runCatching keeps a stale or unresolvable intent from crashing the screen.
        Button(onClick = { runCatching { context.startActivity(confirm) } }) { Text("Confirm install") }
    }
    // Binding status to a local val lets each branch smart-cast it to the matching subtype.
    when (val s = status) {
        is AutoUpdater.Status.Downloading -> {
            // A total of 0 or less means the size is unknown, so the bar is indeterminate.
            if (s.totalBytes > 0) {
                // The progress fraction is shown directly; for example, 0.437 reads as 43%, since
                // toInt() truncates.
                LinearProgressIndicator(progress = { s.progress }, modifier = Modifier.fillMaxWidth())
                // The sizes are formatted to one decimal place.
                SettingsNote("Downloading ${s.version}: ${(s.progress * 100).toInt()}% (${"%.1f".format(s.downloadedMb)} MB / ${"%.1f".format(s.totalMb)} MB)")
            } else {
                // With an unknown total, only the version is shown.
                LinearProgressIndicator(Modifier.fillMaxWidth())
                SettingsNote("Downloading ${s.version}…")
            }
            // Cancel stops the in-app download; the browser button fetches the same update outside
            // the app.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // cancelUpdateDownloadLabel supplies this button's label.
                OutlinedButton(onClick = { AutoUpdater.cancelDownload() }, content = Pieces.cancelUpdateDownloadLabel)
                OutlinedButton(onClick = browser, content = Pieces.downloadInBrowserLabel)
            }
        }
        // Only a bar is shown here, because the note above already says a check is running.
        AutoUpdater.Status.Checking -> LinearProgressIndicator(Modifier.fillMaxWidth())
        is AutoUpdater.Status.Ready -> {
            SettingsNote("Version ${s.version} is ready.")
            // The version appears in both the note and the button.
            Button(onClick = { AutoUpdater.installNow(context) }) { Text("Install ${s.version}") }
        }
        // lastError is shown when it is set; otherwise a generic message appears, always in red.
        AutoUpdater.Status.Failed -> {
            // Retry reruns the same manual check-and-download as Check for updates.
            SettingsNote(AutoUpdater.lastError ?: "Couldn't check for updates.", error = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Retry and the browser fallback sit side by side.
                OutlinedButton(onClick = check, content = Pieces.retryUpdateLabel)
                // The browser link is the same one offered during a download.
                OutlinedButton(onClick = browser, content = Pieces.failedDownloadInBrowserLabel)
            }
        }
        else -> Button(
            onClick = check,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E293B)),
            content = Pieces.checkForUpdatesLabel,
        )
    }
}

/**
 * Songs and artists hidden from recommendations: a count and Manage, which opens a list where
 * each can be restored.
 */
@Composable
private fun HiddenManager() {
    // The taste flow keeps the counts and the dialog list current as items are restored.
    val taste by SolriRaApp.taste.taste.collectAsStateWithLifecycle()
    // The dialog flag is not saved, so it closes on a configuration change.
    var open by remember { mutableStateOf(false) }
    // The counts and the Manage button share one row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Hidden songs and artists", color = Color.White, fontWeight = FontWeight.Medium)
            // Songs and artists are counted separately, for example "2 songs, 1 artists".
            SettingsNote("${taste.hiddenSongs.size} songs, ${taste.hiddenArtists.size} artists")
        }
        // Manage is always enabled; with nothing hidden, the dialog shows a single placeholder
        // item.
        OutlinedButton(onClick = { open = true }, content = Pieces.manageHiddenLabel)
    }
    // Done and outside taps both close the dialog.
    if (open) {
        // Restoring an item updates the taste flow, which removes its row while the dialog stays
        // open.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }, content = Pieces.hiddenDoneLabel) },
            title = Pieces.hiddenDialogTitle,
            text = {
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    // The placeholder appears only when both lists are empty.
                    if (taste.hiddenSongs.isEmpty() && taste.hiddenArtists.isEmpty()) {
                        // Pieces supplies the placeholder's content.
                        item(content = Pieces.nothingHiddenItem)
                    }
                    // The "artist:" and "song:" prefixes keep keys from the two lists from
                    // colliding, since LazyColumn keys must be unique across the whole list.
                    items(taste.hiddenArtists, key = { "artist:$it" }) { artist ->
                        HiddenSongRow(artist, "Artist") { SolriRaApp.taste.unhideArtist(artist) }
                    }
                    // Song rows show the title over the artist and restore by track id.
                    items(taste.hiddenSongs, key = { "song:" + it.id }) { track ->
                        HiddenSongRow(track.title, track.artist) { SolriRaApp.taste.unhideSong(track.id) }
                    }
                }
            },
        )
    }
}

/** One hidden song or artist with its Restore button. */
@Composable
private fun HiddenSongRow(title: String, subtitle: String, onRestore: () -> Unit) {
    // The restore button sits at the end of the row, with the text column taking the remaining
    // width.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The text column is weighted, so the restore button keeps its size.
        Column(Modifier.weight(1f)) {
            // Both lines are cut to one line with an ellipsis, so long titles never push out the
            // button.
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // For an artist row, the subtitle is the fixed word "Artist".
            Text(subtitle, color = SettingsMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // onRestore is the only action a row has.
        TextButton(onClick = onRestore, content = Pieces.restoreLabel)
    }
}
