package com.solrira.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.exoplayer.offline.Download
import com.solrira.app.Settings
import com.solrira.app.SolriRaApp
import com.solrira.app.data.Artist
import com.solrira.app.data.AutoUpdater
import com.solrira.app.data.MusicSearch
import com.solrira.app.playback.CarAudio
import com.solrira.app.playback.DownloadTracker
import com.solrira.app.playback.MediaButtons
import com.solrira.app.playback.PlayerConnection
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The app's root UI: a floating, glassy pill nav + mini player + full player + car cockpit. */
@Composable
fun SolriRaAppUi(connection: PlayerConnection) {
    // Hard block: nothing else is reachable until an update is installed.
    // Gates even onboarding.
    val updateBlocked by AutoUpdater.blocked.collectAsStateWithLifecycle()
    if (updateBlocked) {
        UpdateRequiredScreen()
        return
    }

    // Owned by the running app: if OS settings revoke "install unknown apps"
    // while SolriRa is in the foreground, warn and send the user back to grant
    // it again so in-app updates keep working.
    EnforceInstallPermission()

    // First launch (no saved history): show onboarding.
    // Once onboarded it's never shown again.
    var onboarding by rememberSaveable { mutableStateOf(!Settings.onboarded && SolriRaApp.history.history.value.isEmpty()) }
    // Onboarding is marked done only after the screen has been dismissed in this session, or when
    // it was skipped because history already existed. If this ran before the check above, a fresh
    // install would never see onboarding.
    if (!Settings.onboarded && !onboarding) Settings.onboarded = true

    if (onboarding) {
        OnboardingScreen(onDone = { onboarding = false })
        return
    }

    var selected by rememberSaveable { mutableStateOf(Tab.Home) }
    // `playerOpen` drives the full-player overlay and must survive
    // configuration changes — otherwise it snaps closed each time the screen
    // rotates.
    val playerOpenState = rememberSaveable { mutableStateOf(false) }
    var playerOpen by playerOpenState
    val stateHolder = rememberSaveableStateHolder()
    // Search state is shared (one ViewModel scoped here, not to the SearchScreen
    // composable) so other screens can open an artist's/playlist's page by pushing
    // it into the search nav stack — the same screens Search uses.
    val searchVm: SearchViewModel = viewModel()
    // Opening an album / playlist / artist switches to the Search tab and renders
    // the collection there — the same screen Search uses to open a playlist. We
    // close the player first, then seed the search stack with the target page so
    // SearchScreen shows it.
    val openRequest by Navigator.pending.collectAsStateWithLifecycle()
    LaunchedEffect(openRequest) {
        // A null request means nothing is pending. It is cleared once handled, not before, as the
        // clear restarts this effect and would cancel the album search below.
        val request = openRequest ?: return@LaunchedEffect
        playerOpen = false
        selected = Tab.Search
        when (request) {
            is Navigator.Request.Artist -> searchVm.open(SearchPage.OfArtist(Artist(request.name, null, null)))
            is Navigator.Request.Playlist -> searchVm.open(SearchPage.OfPlaylist(request.ref))
            // Albums are different from playlists — use the album search
            is Navigator.Request.Album -> {
                // The query is the album name, a space, then the artist, so "Blue" by "Joni"
                // searches for "Blue Joni".
                val query = request.name + " " + request.artist
                // Only the first album result is opened. If the search finds nothing, the tab has
                // already switched to Search but no page is pushed, so Search shows its root.
                MusicSearch.albums(query).firstOrNull()?.let { album ->
                    searchVm.open(SearchPage.OfPlaylist(album))
                }
            }
        }
        Navigator.pending.value = null
    }
    val snackbarHostState = remember { SnackbarHostState() }
    // App shortcuts from the launcher's long-press menu, consumed here once the
    // controller is connected.
    val appContext = LocalContext.current
    val shortcut by Navigator.shortcut.collectAsStateWithLifecycle()
    val controller = connection.controller
    // The controller is a key so a shortcut that arrives before the player connects stays pending
    // and is handled once it connects. The shortcut is cleared only after that, so an early
    // shortcut is not lost. Its message is shown from a scope of its own, as the clear restarts
    // this effect.
    val messages = rememberCoroutineScope()
    LaunchedEffect(shortcut, controller) {
        val id = shortcut ?: return@LaunchedEffect
        val activeController = connection.controller ?: return@LaunchedEffect
        Navigator.shortcut.value = null
        when (id) {
            "search" -> { playerOpen = false; selected = Tab.Search }
            "shuffle" -> {
                val liked = SolriRaApp.liked.liked.value
                // Shuffle needs at least one liked song, so an empty list shows a message instead
                // of starting empty playback.
                if (liked.isEmpty()) messages.launch { snackbarHostState.showSnackbar("You haven't liked any songs yet") }
                else connection.play(liked, shuffled = true)
            }
            "resume" -> {
                // With an empty queue, play() on the controller would have nothing to start, so
                // resume goes through the media-button intent instead. Any failure from send() is
                // swallowed by runCatching.
                if (activeController.mediaItemCount > 0) {
                    activeController.play()
                } else {
                    // Nothing loaded — resume through the same media-button
                    // path a headset uses (MediaButtons).
                    runCatching { MediaButtons.pendingIntent(appContext, KeyEvent.KEYCODE_MEDIA_PLAY).send() }
                }
            }
        }
    }
    // Multi-select state shared by the tabs; cleared on tab change.
    val selection = remember { SelectionState() }
    // Whether the full-screen car cockpit overlay is open.
    val carMode by Navigator.carMode.collectAsStateWithLifecycle()
    // Change tab → drop any in-progress selection.
    LaunchedEffect(selected) { selection.clear() }

    // Auto-open the car cockpit when playback starts while a car is connected
    // and the user has enabled automatic car mode.
    val playing = connection.isPlaying // re-check trigger
    // The key is the playing flag, so this runs on every start or stop of playback. It only ever
    // turns car mode on and never off, and it does nothing if car mode is already open.
    LaunchedEffect(playing) {
        if (connection.isPlaying && Settings.autoCarMode &&
            !Navigator.carMode.value &&
            CarAudio.isCarConnected(appContext)
        ) {
            Navigator.carMode.value = true
        }
    }

    // Ask for the notification permission so the media controls can show.
    RequestNotificationPermission()

    // Refresh download progress once a second while a download is in flight.
    PollDownloadProgress()

    // Global in-app error message — shown once in the snackbar, then cleared so
    // it never repeats.
    val appError = connection.error
    // The effect reads connection.error again instead of appError. It clears the error only after
    // showSnackbar returns, which happens when the snackbar is dismissed or times out.
    LaunchedEffect(appError) {
        val msg = connection.error ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(msg)
        connection.error = null
    }

    // Adaptive layout: a side NavigationRail on medium/expanded widths (landscape
    // on phones, unfolded foldables, tablets), the floating bottom pill on phones.
    // On the widest layouts the player is a permanent right-hand panel.
    val windowWidth = LocalConfiguration.current.screenWidthDp
    // At 600dp and above the side rail replaces the bottom pill. At 900dp and above, with an item
    // loaded, the player is docked as a 400dp panel instead of the mini player and overlay.
    val wide = windowWidth >= 600
    // This falls back to the overlay layout as soon as currentItem becomes null, even on a wide
    // screen.
    val panelPlayer = windowWidth >= 900 && connection.currentItem != null

    // Tab content, each tab keeping its own saved state.
    val tabContent: @Composable () -> Unit = {
        AnimatedContent(
            targetState = selected,
            transitionSpec = {
                (fadeIn(tween(220, easing = LinearOutSlowInEasing)) +
                    scaleIn(tween(220, easing = LinearOutSlowInEasing), initialScale = 0.98f)) togetherWith
                    (fadeOut(tween(150, easing = FastOutLinearInEasing)) +
                        scaleOut(tween(150, easing = FastOutLinearInEasing), targetScale = 1.01f))
            },
            label = "tabContentTransition",
        ) { currentTab ->
            stateHolder.SaveableStateProvider(currentTab.name) {
                // Each tab is wrapped in a SaveableStateProvider keyed by its enum name, so scroll
                // and other saved state survive switching away and back. Renaming a Tab entry
                // drops its saved state.
                when (currentTab) {
                    Tab.Home -> HomeScreen(connection)
                    // On Search, back goes to Home. The search ViewModel is scoped to this
                    // composable, not to the screen, so its page stack survives tab switches.
                    Tab.Search -> SearchScreen(connection, searchVm, onBack = { selected = Tab.Home })
                    Tab.Library -> LibraryScreen(connection)
                    Tab.Settings -> SettingsScreen()
                }
            }
        }
    }

    CompositionLocalProvider(LocalSelection provides selection) {
        Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            bottomBar = {
                Column(modifier = Modifier.navigationBarsPadding()) {
                    ListenTogetherBanner()
                    if (selection.active) SelectionBar(selection, connection)
                    // Mini player only when the player isn't docked as a side panel.
                    if (!panelPlayer) {
                        MiniPlayer(connection = connection, onOpen = { playerOpen = true })
                    }
                    if (!wide) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, top = 2.dp, end = 24.dp, bottom = 8.dp)
                    .shadow(24.dp, RoundedCornerShape(32.dp), ambientColor = Color.Black, spotColor = Color.Black),
                shape = RoundedCornerShape(32.dp),
                color = Color(0xF2121520),
                border = BorderStroke(1.dp, AppGradients.SpecularBorder),
            ) {
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .padding(horizontal = 6.dp, vertical = 6.dp)
                ) {
                    // The slots are equal widths. On a 360dp-wide pill, after 6dp of padding on
                    // each side, the 348dp inner width gives 116dp per tab across three tabs.
                    val tabWidth = maxWidth / NavTabs.size

                    // Sliding active-tab indicator
                    val indicatorOffset by animateDpAsState(
                        targetValue = tabWidth * NavTabs.indexOf(selected).coerceAtLeast(0),
                        animationSpec = spring(dampingRatio = 0.78f, stiffness = 400f),
                        label = "tabIndicatorOffset"
                    )

                    // The indicator is drawn before the Row, so it sits underneath the icons and
                    // labels. A tab with no slot here (Search) shows none.
                    if (selected in NavTabs) Box(
                        modifier = Modifier
                            .offset(x = indicatorOffset)
                            .width(tabWidth)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(22.dp))
                            .background(Color(0x28FFFFFF))
                            .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(22.dp))
                    )

                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Search has no slot here. It is reached through Navigator requests and
                        // the "search" shortcut.
                        NavTabs.forEach { tab ->
                            val sel = selected == tab
                            val iconTintColor by animateColorAsState(
                                targetValue = if (sel) Color.White else Color(0xFF94A3B8),
                                animationSpec = tween(220),
                                label = "iconTint"
                            )
                            val textColor by animateColorAsState(
                                targetValue = if (sel) Color.White else Color(0xFF94A3B8),
                                animationSpec = tween(220),
                                label = "textColor"
                            )
                            val iconScale by animateFloatAsState(
                                targetValue = if (sel) 1.08f else 1.0f,
                                animationSpec = spring(dampingRatio = 0.6f, stiffness = 1500f),
                                label = "iconScale"
                            )
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .bounceClick(0.92f) { selected = tab },
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center,
                            ) {
                                Icon(
                                    tab.icon,
                                    contentDescription = tab.label,
                                    modifier = Modifier
                                        .size(20.dp)
                                        .scale(iconScale),
                                    tint = iconTintColor,
                                )
                                Spacer(Modifier.height(3.dp))
                                Text(
                                    tab.label,
                                    color = textColor,
                                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium,
                                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                                )
                            }
                        }
                    }
                }
            }
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
                // A Row hosts the side NavigationRail (wide) or just the main
                // content (narrow, where the nav is the bottom bar above).
                Row(
                    modifier = Modifier
                        .padding(padding)
                        .consumeWindowInsets(padding),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    if (wide) {
                        NavigationRail(
                            modifier = Modifier
                                .padding(horizontal = 8.dp, vertical = 12.dp)
                                .clip(RoundedCornerShape(28.dp))
                                .border(1.dp, Color(0x18FFFFFF), RoundedCornerShape(28.dp)),
                            containerColor = Color(0xF20D0E15),
                            contentColor = MaterialTheme.colorScheme.onSurface,
                        ) {
                            NavTabs.forEach { tab ->
                            val sel = selected == tab
                                NavigationRailItem(
                                    selected = sel,
                                    onClick = { selected = tab },
                                    icon = { Icon(tab.icon, contentDescription = null) },
                                    label = {
                                        Text(tab.label, fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium)
                                    },
                                    colors = NavigationRailItemDefaults.colors(
                                        selectedIconColor = Color.White,
                                        selectedTextColor = Color.White,
                                        indicatorColor = Color(0x28FFFFFF),
                                        unselectedIconColor = Color(0xFF94A3B8),
                                        unselectedTextColor = Color(0xFF94A3B8),
                                    ),
                                )
                            }
                        }
                    }
                    Box(modifier = Modifier.weight(1f)) {
                        tabContent()
                    }
                    if (panelPlayer) {
                        Box(modifier = Modifier.width(400.dp).fillMaxHeight()) {
                            // The docked panel's close action does nothing, because the panel
                            // stays open as long as the wide layout and a current item last.
                            PlayerScreen(connection, onClose = {}, panel = true)
                        }
                    }
                }
        }
        // Full player, sliding up from the bottom (only when the player isn't
        // docked as a side panel). Slides in like a modal sheet.
        AnimatedVisibility(
            visible = !panelPlayer && playerOpen && connection.currentItem != null,
            enter = slideInVertically(tween(340, easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f))) { it } +
                fadeIn(tween(220)),
            exit = slideOutVertically(tween(300, easing = CubicBezierEasing(0.2f, 0f, 0f, 1f))) { it } +
                fadeOut(tween(180)),
        ) {
            PlayerScreen(connection, onClose = { playerOpen = false })
        }
        // Car cockpit full-screen overlay.
        AnimatedVisibility(
            visible = carMode,
            enter = fadeIn(tween(250)) + scaleIn(tween(250), initialScale = 0.95f),
            exit = fadeOut(tween(200)) + scaleOut(tween(200), targetScale = 0.95f),
        ) {
            CarModeScreen(connection = connection, onClose = { Navigator.carMode.value = false })
        }
        }
    }

    // Back on the Search root returns to Home.
    BackHandler(
        enabled = selected == Tab.Search && searchVm.pages.isEmpty() && !selection.active && !playerOpen && !carMode
    ) { selected = Tab.Home }
    // Back drops an active multi-selection.
    BackHandler(enabled = selection.active && !playerOpen && !carMode) { selection.clear() }
    // Back closes the full player overlay. Opening it registers this handler anew, so it comes
    // before the handlers of the screen under the player.
    key(playerOpen) { BackHandler(enabled = playerOpen && !panelPlayer && !carMode) { playerOpen = false } }
    SharedLinkHandler(connection, snackbarHostState)
}

// The three primary destinations — order drives both the bottom pill's slots
// and the landscape rail.
private val NavTabs = listOf(Tab.Home, Tab.Library, Tab.Settings)

/**
 * While SolriRa is in the foreground, make sure it still holds the "install
 * unknown apps" grant. It's re-checked on every resume: if missing, a dialog
 * points the user at the settings page.
 */
@Composable
private fun EnforceInstallPermission() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // This is checked once when first composed, and the dialog shows right away if the permission
    // is missing.
    var granted by remember { mutableStateOf(!AutoUpdater.needsPermission(context)) }
    var showDialog by remember { mutableStateOf(!granted) }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                granted = !AutoUpdater.needsPermission(context)
                // Each resume without the grant shows the dialog again, even after "Later", so
                // returning from settings without granting asks again.
                if (!granted) showDialog = true
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Dismissing only hides the dialog until the next resume. Granting hides it for good, because
    // granted then stays true.
    if (showDialog && !granted) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        showDialog = false
                        SolriRaApp.updater.openInstallPermissionSettings(context)
                    },
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF38BDF8),
                        contentColor = Color.Black,
                    ),
                ) { Text("OK") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDialog = false },
                    colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFF94A3B8)),
                ) { Text("Later") }
            },
            icon = { Icon(Icons.Filled.Warning, contentDescription = null) },
            title = { Text("Install permission needed") },
            text = { Text("Allow installing apps from this source so in-app updates keep working.") },
            shape = RoundedCornerShape(26.dp),
            containerColor = Color(0xFF13151D),
            tonalElevation = 8.dp,
        )
    }
}

/**
 * Request POST_NOTIFICATIONS (API 33+) if it isn't granted yet, so the media
 * controls can show.
 */
@Composable
private fun RequestNotificationPermission() {
    // Before API 33 notifications need no runtime permission, so this returns before any launcher
    // is registered.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // The check runs once per composition of this function. The result callback is empty, so a
    // denial is not retried until the next time this is composed.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/**
 * Refresh download progress once a second while any download is in flight.
 */
@Composable
private fun PollDownloadProgress() {
    val downloads by DownloadTracker.downloads.collectAsStateWithLifecycle()
    val inFlight = downloads.values.any { it.state == Download.STATE_DOWNLOADING }
    LaunchedEffect(inFlight) {
        // Tick ~1Hz only while something is actually downloading.
        while (inFlight) {
            delay(1000)
            DownloadTracker.refreshProgress()
        }
    }
}
