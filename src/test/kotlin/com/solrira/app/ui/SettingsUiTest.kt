package com.solrira.app.ui

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.Lifecycle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.solrira.app.AppTestRunner
import com.solrira.app.Settings
import com.solrira.app.SolriRaApp
import com.solrira.app.StandIn
import com.solrira.app.StandInIdentity
import com.solrira.app.data.AutoUpdater
import com.solrira.app.data.InstallResultReceiver
import com.solrira.app.playback.StreamQuality
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The settings issue: updates, cloud sync, the YouTube Music and Spotify imports, hidden songs, alerts, quality. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class SettingsUiTest {
    init {
        StandIn.ensureStarted()
    }

    @get:Rule
    val rule = appRule()

    /** From a first launch: the Settings tab. */
    private fun openSettings() {
        rule.skipToHome()
        rule.tap("Settings")
    }

    private fun names() = SolriRaApp.playlists.playlists.value.map { it.name }

    /** "Check for updates" asks the update server again and says the app is up to date. */
    @Test
    fun updateCheckShowsItsResult() {
        openSettings()
        // The check the app makes when it comes to the front ends first.
        rule.until { AutoUpdater.getLastCheckedAt() > 0 && AutoUpdater.status.value != AutoUpdater.Status.Checking }
        val before = AutoUpdater.getLastCheckedAt()
        rule.tap("Check for updates")
        // A strictly later time shows a new check ran, not the one at launch.
        rule.until { AutoUpdater.getLastCheckedAt() > before && AutoUpdater.status.value != AutoUpdater.Status.Checking }
        rule.awaitText("You're up to date.")
    }

    /** Google sign-in of an app signed with a key Google Cloud doesn't know fails, and the error has the app's package and SHA-1 under it. */
    @Test
    @Config(shadows = [StandInIdentity::class], instrumentedPackages = ["com.google.android.gms.auth.api.identity"])
    fun googleSignInErrorShowsTheAppIdentity() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Set before the activity launches. The SHA-1 awaited below comes from these bytes, so
        // changing one means changing the other.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("308201a2a0030201020204536f6c52"))) }
        openSettings()
        // Index 0: the first of the sign-in buttons with that text.
        rule.tap(hasText("Sign in with Google"), index = 0)
        rule.awaitText("this app's SHA-1 below", substring = true)
        rule.awaitText("Package: com.solrira.app\nSHA-1: 66:05:FC:FE:88:C0:F5:35:FD:C5:09:60:48:35:8A:27:83:C4:78:9B")
    }

    /** An install started in the background that the system wants confirmed is offered once the app is back; the tap opens the system's confirmation. */
    @Test
    fun installConfirmationIsOffered() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        openSettings()
        // The system's part: the background install's session ends waiting for the listener.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // In the background, so the receiver sees the app away from the front.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // The receiver is called directly with a status that asks for the user's confirmation.
        InstallResultReceiver().onReceive(app, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        // Brought back to the front, where the confirmation is offered.
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        try {
            rule.tap("Confirm install")
            assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.any { it.action == confirm.action })
        } finally {
            // The pending install is process-wide and is cleared even when the test fails.
            AutoUpdater.clearReady()
        }
    }

    /** "Sync with Email" (Enter email) refuses an address without "@" and signs a valid one in, syncing the library. */
    @Test
    fun syncWithEmailSignsIn() {
        openSettings()
        // The dialog's field, not one on the settings page.
        val field = hasSetTextAction() and hasAnyAncestor(isDialog())
        rule.tap("Enter email")
        // Has no "@", so it is refused.
        rule.type(field, "listener")
        rule.tap("Sync")
        rule.awaitText("Please enter a valid email address")
        rule.tap("Enter email")
        rule.type(field, "listener@example.com")
        rule.tap("Sync")
        rule.awaitText("Signed in as listener@example.com. Your library is synced.")
    }

    /** The sign-in sheet hands the account's cookie on, as its browser does once signed in; the library is imported. */
    @Test
    fun youTubeMusicSignInThroughTheSheetImportsTheLibrary() {
        openSettings()
        rule.tap("Connect YouTube Music")
        // The sign-in sheet's WebView is in a dialog window, found through the window roots.
        rule.until { windowViews<WebView>().isNotEmpty() }
        val web = windowViews<WebView>().single()
        // The cookie is set before the page is reported finished, which is when the sheet reads
        // it.
        CookieManager.getInstance().setCookie("https://music.youtube.com", "SAPISID=nC7xQ2pL9vRt/AmK4sWd8hYb")
        // The sheet's own client is called by hand with the page finished.
        shadowOf(web).webViewClient.onPageFinished(web, "https://music.youtube.com/")
        rule.awaitText("They're in your Library.", substring = true)
        assertTrue(names().toString(), "Road Trip Mix" in names())
    }

    /** A public Spotify playlist link is imported; a cookie sign-in imports only the playlists left selected. */
    @Test
    fun spotifyLinkAndCookieSignInImportPlaylists() {
        openSettings()
        // Matched by the field's placeholder text.
        rule.type(hasText("https://open.spotify.com/playlist/…") and hasSetTextAction(), "https://open.spotify.com/playlist/7pLs3QwE9rTy2UiO5aSd8f")
        rule.tap("Import")
        rule.awaitText("Imported \"Sunday Soul\"", substring = true)

        rule.tap("sp_dc cookie")
        rule.type(hasText("sp_dc") and hasSetTextAction(), "AQDninaC4st3llW3bS3ssi0nK3y7x2Lm9")
        rule.tap("Sign in")
        // Tapping a listed playlist turns it off; only the ones left selected are imported, as the
        // last assertion shows.
        rule.tap("Gym Rotation")
        // The dialog's Import, not the link field's.
        rule.tap(hasText("Import") and hasAnyAncestor(isDialog()))
        rule.awaitText("They're in your Library.", substring = true)
        assertTrue(names().toString(), "Road Trip Mix" in names() && "Gym Rotation" !in names())
    }

    /**
     * A song, then its artist, hidden from the song actions leave the playing queue, and Settings
     * lists and restores them; release alerts schedule their check; the Wi-Fi quality is kept.
     */
    @Test
    fun hiddenSongReleaseAlertsAndWifiQuality() {
        val player = rule.playerState()
        rule.openAlbum()
        rule.tap("Play")
        rule.until { player.isPlaying }
        player.pause()
        fun queue() = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaMetadata }
        // The More options button inside the row that shows [title].
        val actions = { title: String -> hasContentDescription("More options") and hasAnyAncestor(hasText(title)) }
        rule.tap(actions("Pulse City"))
        rule.tap("Hide song")
        // Other Nightglass songs remaining shows that Hide song took only the one song.
        rule.until { queue().none { it.title == "Pulse City" } && queue().any { it.artist == "Nightglass" } }
        rule.tap(actions("Chrome Horizon"))
        rule.tap("Hide artist")
        rule.until { queue().none { it.artist == "Nightglass" } }

        rule.tap("Settings")
        rule.awaitText("1 songs, 1 artists")
        rule.tap("Manage")
        rule.await(hasText("Pulse City") and hasAnySibling(hasText("Nightglass")))
        // Restores the first hidden entry, then waits for one Restore to be left.
        rule.tap(hasText("Restore"), index = 0)
        rule.until { rule.onAllNodes(hasText("Restore")).fetchSemanticsNodes().size == 1 }
        rule.tap("Restore")
        rule.awaitText("Nothing is hidden.")
        assertTrue(SolriRaApp.taste.current.let { it.hiddenSongs.isEmpty() && it.hiddenArtists.isEmpty() })
        rule.tap("Done")

        rule.tap("New release alerts")
        val work = WorkManager.getInstance(ApplicationProvider.getApplicationContext())
        // The check is scheduled as unique work named "release-alerts".
        rule.until { work.getWorkInfosForUniqueWork("release-alerts").get().any { it.state == WorkInfo.State.ENQUEUED } }

        // Index 0 is taken as the Wi-Fi row, which the last assertion checks.
        rule.tap(hasText("Balanced"), index = 0)
        // Recreated, so the selection must come back from what was saved.
        rule.activityRule.scenario.recreate()
        rule.await(hasText("Balanced") and isSelected())
        assertEquals(StreamQuality.Level.Balanced, Settings.wifiQuality)
    }
}
