package com.solrira.app.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.solrira.app.AppTestRunner
import com.solrira.app.MainActivity
import com.solrira.app.SolriRaApp
import com.solrira.app.StandIn
import com.solrira.app.data.AutoUpdater
import com.solrira.app.data.ListenTogether
import com.solrira.app.data.ReleaseAlerts
import com.solrira.app.data.Track
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The shell issue: launches, onboarding, tabs, shortcuts, links and notifications reaching MainActivity, the update gate, back. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class ShellUiTest {
    /**
     * Runs for each test instance before the rule below is built, because it comes first in the
     * class.
     */
    init {
        StandIn.ensureStarted()
    }

    /** Effects run as [appRule]'s do; each test starts MainActivity itself, with its own intent. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * The activity that launch() started last, so close() can end it. A later launch replaces it
     * here.
     */
    private var launched: ActivityController<MainActivity>? = null

    /** Starts MainActivity as the launcher, a shortcut, a link or a notification does, with [intent]. */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched = it }

    /** The activity leaves as the system ends it; the listening session is process-wide. */
    @After
    fun close() {
        // Null when a test launched nothing. Only the latest launch is ended here, so a test that
        // relaunches ends the earlier activity itself.
        launched?.pause()?.stop()?.destroy()
        // Without this, a session joined by the invite test would still be open in the next test.
        ListenTogether.leave()
    }

    private fun shortcut(id: String) = Intent("com.solrira.app.SHORTCUT").putExtra("shortcut", id)

    /**
     * A first launch shows onboarding under the install-permission dialog; a picked artist seeds
     * Home, and the notification permission is asked for. A later launch opens Home with the mix.
     */
    @Test
    fun firstLaunchOnboardsAndALaterLaunchOpensHomeWithTheMix() {
        val first = launch()
        // The install-permission dialog sits over onboarding, so it is dismissed before the artist
        // search is used.
        rule.awaitText("Install permission needed")
        rule.tap("Later")
        rule.type(hasSetTextAction(), "Nightglass")
        // The text field also shows "Nightglass", so this picks the result and not the field.
        rule.tap(hasText("Nightglass") and !hasSetTextAction())
        rule.tap("Continue")
        rule.awaitText("Search songs, artists, albums")
        rule.awaitText("Your Mix")
        // Only the notification permission is requested, once onboarding is done.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(first.get()).lastRequestedPermission.requestedPermissions.toList())
        first.pause().stop().destroy()

        // The dialog comes back on the second launch, but onboarding does not, so "Skip" never
        // appears.
        launch()
        rule.tap("Later")
        rule.awaitText("Your Mix")
        assertTrue(rule.onAllNodes(hasText("Skip")).fetchSemanticsNodes().isEmpty())
    }

    /** Each tab keeps its place: the Library's open list is still open after Settings. */
    @Test
    fun tabsSwitchAndKeepTheirState() {
        launch()
        rule.skipToHome()
        rule.tap("Library")
        rule.tap("Liked songs", substring = true)
        rule.awaitText("No songs here yet")
        rule.tap("Settings")
        rule.awaitText("Streaming quality")
        rule.tap("Library")
        rule.awaitText("No songs here yet")
    }

    /** The shuffle shortcut says so when nothing is liked, and plays the liked songs once there are some. */
    @Test
    fun shuffleShortcutPlaysLikedSongsOrSaysThereAreNone() {
        val app = launch(shortcut("shuffle"))
        rule.skipToHome()
        // Nothing is liked yet, so the shortcut only shows this message.
        rule.awaitText("You haven't liked any songs yet")
        SolriRaApp.liked.toggle(Track("WYG5GdS9RDl", "Midnight Arcade", "Nightglass", "Neon Meridian", 154_000))
        val player = rule.playerState()
        // The same shortcut, sent to the running activity, now finds the liked song.
        app.newIntent(shortcut("shuffle"))
        rule.until { player.isPlaying && player.currentMediaItem?.mediaId == "WYG5GdS9RDl" }
        player.pause()
    }

    /** A shared YouTube Music playlist link is saved to the Library and plays. */
    @Test
    fun sharedPlaylistLinkIsImportedAndPlays() {
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Listen: https://music.youtube.com/playlist?list=PLVClEwYZT7TNUb8fNSZkdSbxcLPAO3Cvn"))
        val player = rule.playerState()
        rule.skipToHome()
        rule.awaitText("Saved \"Late Night Drive\" to your Library and started playing")
        // The message stays up for a snackbar's seconds, not just a moment.
        val shown = rule.mainClock.currentTime
        // Waits until the compose clock is more than 2,000 ms past the first sighting, then checks
        // that the message is still there.
        rule.until { rule.mainClock.currentTime > shown + 2_000 }
        rule.awaitText("Saved \"Late Night Drive\" to your Library and started playing")
        rule.until { player.isPlaying }
        player.pause()
        assertEquals(12, SolriRaApp.playlists.playlists.value.single { it.name == "Late Night Drive" }.tracks.size)
    }

    /** An opened listen-together invite joins the session; a release notification's tap opens the album's page. */
    @Test
    fun inviteLinkJoinsAndAReleaseNotificationOpensItsPage() {
        val app = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/zero-music/listen?r=standinroom#k=" + "A".repeat(43))))
        rule.skipToHome()
        rule.awaitText("Listening along. Your friend's music plays here.")
        rule.awaitText("Listening together")
        // The room is the link's r parameter.
        assertEquals("standinroom", ListenTogether.session.value?.room)

        // The tap of a release notification, as ReleaseAlerts builds it.
        app.newIntent(
            Intent(app.get(), MainActivity::class.java).setAction("com.solrira.app.OPEN_RELEASE")
                .putExtra(ReleaseAlerts.EXTRA_URL, "https://music.youtube.com/playlist?list=OLAK5uy_kf0p64ZB_Ct3xS_kOTk_77aPEit9JuGHR")
                .putExtra(ReleaseAlerts.EXTRA_NAME, "Neon Meridian")
                .putExtra(ReleaseAlerts.EXTRA_OWNER, "Nightglass"),
        )
        rule.awaitText("Neon Meridian")
        rule.awaitText("Afterglow Drive")
        // A song's "Album page" opens the album its search finds.
        Navigator.openAlbum("Kindling", "The Copper Lanterns")
        rule.awaitText("Harvest Moon Waltz")
    }

    /** With a feed whose minimum is newer than this version, the update screen covers everything, onboarding included. */
    @Test
    fun forcedUpdateGateCoversEverything() {
        // AutoUpdater lasts as long as the process: a check an earlier launch began ends first.
        rule.until { AutoUpdater.status.value != AutoUpdater.Status.Checking }
        // Set before launch, so the first screen is the gate.
        feed("required")
        try {
            launch()
            rule.awaitText("Update required")
            rule.awaitText("SolriRa 4.7.1 no longer works", substring = true)
            // Neither onboarding's "Skip" nor the dialog's "Later" can be reached under the gate.
            assertTrue(rule.onAllNodes(hasText("Skip") or hasText("Later")).fetchSemanticsNodes().isEmpty())
        } finally {
            // In finally, so a failed assertion still puts back the feed the other tests expect.
            feed("current")
            // The gate's own check and download end, and what they leave goes: the next test starts clean.
            rule.until { AutoUpdater.status.value.let { it != AutoUpdater.Status.Checking && it !is AutoUpdater.Status.Downloading } }
            AutoUpdater.cancelDownload()
        }
    }

    /** Makes the update stand-in's feed [name] the active one (its test-only control). */
    private fun feed(name: String) {
        // The feed name is posted as the plain-text body. Any non-2xx code fails the test and
        // reports that code.
        val request = Request.Builder().url("https://downloads.example/standin/feed")
            .post(name.toRequestBody("text/plain".toMediaType())).build()
        SolriRaApp.http.newCall(request).execute().use { check(it.isSuccessful) { "feed $name: ${it.code}" } }
    }

    /** Back closes the full player, then the album page, then leaves Search for Home. */
    @Test
    fun backClosesThePlayerThenTheSearchPageThenGoesHome() {
        val app = launch()
        val player = rule.playerState()
        rule.openAlbum()
        rule.tap("Play")
        rule.until { player.isPlaying }
        player.pause()
        rule.tap(miniPlayer())
        rule.awaitIcon("Close player")
        // Presses back as the system does, through the activity's dispatcher.
        val back = { app.get().onBackPressedDispatcher.onBackPressed() }
        back()
        // The first back closes only the player, and the album page's "Play" is still there.
        rule.gone(hasContentDescription("Close player"))
        rule.awaitText("Play")
        back()
        rule.gone(hasText("Play"))
        rule.awaitText("Albums")
        back()
        rule.awaitText("Search songs, artists, albums")
    }
}
