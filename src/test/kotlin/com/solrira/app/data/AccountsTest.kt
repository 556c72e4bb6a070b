package com.solrira.app.data

import android.content.Context
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.solrira.app.AppTestRunner
import com.solrira.app.Settings
import com.solrira.app.SolriRaApp
import com.solrira.app.StandIn
import com.solrira.app.StandInIdentity
import com.solrira.app.ui.AccountViewModel
import com.solrira.app.ui.SpotifyViewModel
import com.solrira.app.ui.YouTubeMusicViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Cloud sync, YouTube Music and Spotify accounts and link imports, against the stand-in server. */
@RunWith(AppTestRunner::class)
@Config(shadows = [StandInIdentity::class], instrumentedPackages = ["com.google.android.gms.auth.api.identity"])
class AccountsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val arcade = Track(id = "WYG5GdS9RDl", title = "Midnight Arcade", artist = "Nightglass", durationMs = 154_000)
    private val boats = Track(id = "zdPK2pNqv7V", title = "Wooden Boats", artist = "The Copper Lanterns", durationMs = 164_000)
    private val burn = Track(id = "gewCxWayFh4", title = "Slow Burn", artist = "Odessa Grey", durationMs = 269_000)

    /**
     * This is static so that JUnit runs it once before any test. ensureStarted reuses a server
     * that already answers.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIn() = StandIn.ensureStarted()
    }

    /** Runs the main looper until [done] holds (at most 60 s). */
    private fun until(done: () -> Boolean) = waitFor(60, done)

    /** Waits until no background cloud upload is running. */
    private fun settle() = until {
        // get() blocks on the work query. none is true for an empty list, so settle returns at
        // once when no upload was ever enqueued.
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("cloud-upload").get().none { it.state == WorkInfo.State.RUNNING }
    }

    /**
     * The liked ids are read as a set, so checks after a merge ignore order.
     */
    private fun likedIds() = SolriRaApp.liked.liked.value.map { it.id }.toSet()
    private fun playlistNames() = SolriRaApp.playlists.playlists.value.map { it.name }

    /** Clears the library, as on another device. */
    private fun otherDevice(liked: Track) {
        // One liked track and one history record are kept so that a later restore shows a merge
        // rather than a replacement: the result holds both the backup's entries and this one.
        SolriRaApp.liked.replaceAll(listOf(liked))
        SolriRaApp.playlists.playlists.value.forEach { SolriRaApp.playlists.delete(it.id) }
        SolriRaApp.history.replaceAll(listOf(PlayRecord(liked, lastPlayedAt = 1)))
    }

    @Test
    fun googleSignInSyncsToDriveAndASecondDeviceRestoresAndMergesIt() {
        SolriRaApp.liked.addAll(listOf(arcade))
        SolriRaApp.playlists.create("Road trip", listOf(arcade, boats))
        SolriRaApp.history.record(boats)
        Settings.autoplay = false
        val first = AccountViewModel()
        // An account Google doesn't grant is refused, and its email is neither kept nor synced.
        first.signIn(context, "stranger@example.com")
        until { !first.busy }
        assertEquals(null, CloudSync.email)
        assertTrue(first.message!!, first.message!!.startsWith("Google sign-in failed (SIGN_IN_REQUIRED"))
        first.signIn(context)
        until { !first.busy }
        assertEquals("nina.castell@example.com" to "Signed in. Your library is synced.", first.email to first.message)
        // The upload has to finish before sign-out, or the second device would restore an
        // incomplete backup.
        settle()
        // A consent screen cancelled later says so, and the account stays signed in.
        first.onUiResult(context, null)
        until { !first.busy }
        assertEquals("nina.castell@example.com" to "Sign-in cancelled", CloudSync.email to first.message)

        first.signOut(context)
        assertNull(CloudSync.email)
        otherDevice(burn)
        // The setting is flipped locally so that the check after sign-in shows that the first
        // device's value (false) came back with the first sync.
        Settings.autoplay = true
        val second = AccountViewModel()
        second.signIn(context)
        until { !second.busy }
        settle()
        // The backup's arcade is added to the local burn and nothing is dropped: {arcade, burn}.
        assertEquals(setOf(arcade.id, burn.id), likedIds())
        assertEquals(listOf("Road trip"), playlistNames())
        // History travels only in the Drive backup; settings come with an account's first sync.
        assertEquals(setOf(boats.id, burn.id), SolriRaApp.history.history.value.map { it.track.id }.toSet())
        assertFalse(Settings.autoplay)

        second.signOut(context)
        // After sign-out there is no account, so syncing fails with a prompt instead of reaching
        // the server.
        second.syncNow(context)
        until { !second.busy }
        assertEquals(null to "Sign in again to sync", second.email to second.message)
    }

    @Test
    fun manualEmailSyncsThroughTheBackendWhichAddsAndNeverRemoves() {
        val vm = AccountViewModel()
        // An address without "@domain" is refused at once, with no background work, so the message
        // can be read without waiting.
        vm.setManualEmail(context, "listener")
        assertEquals("Please enter a valid email address", vm.message)
        SolriRaApp.liked.addAll(listOf(arcade))
        SolriRaApp.playlists.create("Gym", listOf(boats))
        // Surrounding spaces are trimmed and the address is lowercased, as the message checked
        // next shows.
        vm.setManualEmail(context, " Listener@Example.com ")
        until { !vm.busy }
        assertEquals("Signed in as listener@example.com. Your library is synced.", vm.message)

        otherDevice(burn)
        // The backend returns the union, so the cleared playlists and arcade come back next to
        // burn.
        vm.syncNow(context)
        until { !vm.busy }
        assertEquals("Synced", vm.message)
        assertEquals(setOf(arcade.id, burn.id), likedIds())
        assertEquals(listOf("Gym"), playlistNames())
    }

    @Test
    fun youTubeMusicCookiesImportLikedMusicAndLibraryPlaylists() {
        val vm = YouTubeMusicViewModel()
        // Without any SAPISID cookie, the app cannot sign its requests, so sign-in stops there.
        vm.onSignedIn("SID=g.a000nina; HSID=AnHs")
        until { !vm.busy }
        assertEquals("Sign-in didn't finish. Please try again.", vm.message)

        // Only the third-party cookie: the app signs with SAPISID3PHASH.
        vm.onSignedIn("SID=g.a000nina; HSID=AnHs; __Secure-3PAPISID=nC7xQ2pL9vRt/AmK4sWd8hYb")
        until { !vm.busy }
        assertEquals("Nina Castell", vm.accountName)
        assertEquals("Imported 3 playlists (25 songs). They're in your Library.", vm.message)
        assertEquals(listOf("WYG5GdS9RDl", "gewCxWayFh4", "JrC67MLKaNE", "8fcQDrFC7xc", "twElzCPpwoq", "AQmS6Euqnd4", "RuvAoI3nJPf"),
            SolriRaApp.liked.liked.value.map { it.id })
        assertEquals(listOf("Late Night Drive", "Road Trip Mix", "Liked Music"), playlistNames())
        val trip = SolriRaApp.playlists.playlists.value[1]
        assertEquals("https://music.youtube.com/playlist?list=PLnc4Rk8TzQm2VdY7bWx1LsHj9pGe5aFu3", trip.url)
        // artworkUrl is taken from the actual track, so this checks every other field, including
        // the album.
        assertEquals(Track(boats.id, "Wooden Boats", "The Copper Lanterns", "Kindling", 164_000, trip.tracks[0].artworkUrl), trip.tracks[0])
        assertEquals(6, trip.tracks.size)

        // A sign-in finished while a re-import runs replaces it (this account's cookie has expired).
        vm.reimport()
        vm.onSignedIn("SID=g.a000theo; SAPISID=tB5mW8qZ1xKc/Rv3nYh6LpDe")
        until { !vm.busy }
        assertTrue(vm.failed)
        assertEquals("Your YouTube Music sign-in expired. Sign in again.", vm.message)
        vm.signOut()
        assertFalse(SolriRaApp.youTubeMusic.isSignedIn)
    }

    /** When the app starts, a signed-in YouTube Music library that is more than 6 hours old is imported again. */
    @Test
    fun theAppStartRefreshesASignedInLibrary() {
        // Signing in through the store directly, not the view model, imports nothing, which the
        // empty playlist check confirms.
        runBlocking { SolriRaApp.youTubeMusic.signIn("SID=g.a000nina; SAPISID=nC7xQ2pL9vRt/AmK4sWd8hYb") }
        assertEquals(emptyList<String>(), playlistNames())
        // The app starts again, as after its process was ended.
        SolriRaApp.instance.onCreate()
        // The refresh runs in the background, so the test waits for the three playlists instead of
        // checking at once.
        until { playlistNames().size == 3 }
        assertEquals(setOf("Late Night Drive", "Road Trip Mix", "Liked Music"), playlistNames().toSet())
    }

    @Test
    fun spotifyCookieDiscoversImportsTheSelectionWithProgressReimportsAndSignsOut() {
        val vm = SpotifyViewModel()
        vm.signInWithCookie("AQDth3oBr4ndtOldS3ssi0nK3y5p8Qw1")
        until { !vm.busy }
        assertEquals(false to "Spotify didn't accept that sign-in. Please try again.", vm.signedIn to vm.message)

        // Surrounding spaces, quotes and a trailing semicolon are accepted around the sp_dc value.
        vm.signInWithCookie(" sp_dc=\"AQDninaC4st3llW3bS3ssi0nK3y7x2Lm9\"; ")
        until { !vm.busy }
        assertEquals("Nina Castell", vm.accountName)
        val found = vm.discovery!!
        assertTrue(vm.showSelectionDialog)
        assertEquals(5, found.likedCount)
        assertEquals(listOf("Road Trip Mix", "Sunday Soul", "Gym Rotation"), found.playlists.map { it.name })
        // Gym Rotation is deselected, so three items are imported: Liked Songs and two playlists.
        vm.selectedPlaylistIds[found.playlists[2].id] = false
        val steps = mutableListOf<String>()
        // Every snapshot write checks progressStatus and keeps it only when it differs from the
        // last step recorded, which turns repeated writes into a list of distinct steps.
        val observer = Snapshot.registerGlobalWriteObserver { vm.progressStatus?.let { if (steps.lastOrNull() != it) steps += it } }
        vm.confirmImport()
        until { !vm.busy }
        observer.dispose()
        assertEquals(listOf("Importing Liked Songs (1 of 3)…", "Importing Road Trip Mix (2 of 3)…", "Importing Sunday Soul (3 of 3)…"), steps)
        // 12 songs = 5 liked + 3 in Sunday Soul + 4 in Road Trip Mix.
        assertEquals("Imported 3 playlists (12 songs). They're in your Library.", vm.message)
        // Imported playlists come out newest first, so Liked Songs, imported first, ends up last.
        assertEquals(listOf("Sunday Soul", "Road Trip Mix", "Liked Songs"), playlistNames())
        val soul = SolriRaApp.playlists.playlists.value[0].tracks
        assertEquals(listOf("Slow Burn", "Sunday Letter", "Hold the Light"), soul.map { it.title })
        assertEquals(5, SolriRaApp.liked.liked.value.count { it.id.startsWith(Track.SPOTIFY_PREFIX) })
        assertEquals(burn.id, YouTube.matchSpotify(soul[0].id.removePrefix(Track.SPOTIFY_PREFIX), soul[0].title, soul[0].artist, soul[0].durationMs))
        // The playlist's and the song's covers are images on Spotify's image host.
        val covers = listOf(SolriRaApp.playlists.playlists.value[0].imageUrl!!, soul[0].artworkUrl!!)
        assertTrue(covers.toString(), covers.all { it.startsWith("https://i.scdn.co/image/") })
        // Each cover is fetched through the app's own client. A failed response yields null, so
        // the comparison fails instead of throwing.
        assertEquals(listOf("image/png", "image/png"), covers.map { url ->
            SolriRaApp.http.newCall(Request.Builder().url(url).build()).execute().use { it.header("Content-Type").takeIf { _ -> it.isSuccessful } }
        })

        vm.reimport()
        // The re-import first discovers again and stops at the selection dialog, so the test waits
        // for both conditions.
        until { !vm.busy && vm.showSelectionDialog }
        vm.confirmImport()
        until { !vm.busy }
        // The second import includes Gym Rotation, which was left out before, and puts it first.
        assertEquals(listOf("Gym Rotation", "Sunday Soul", "Road Trip Mix", "Liked Songs"), playlistNames())

        vm.signOut()
        assertFalse(SolriRaApp.spotify.isSignedIn)
        // A session saved by an earlier run whose cookie Spotify no longer takes.
        context.getSharedPreferences("spotify_account", Context.MODE_PRIVATE).edit().putString("cookies", "sp_dc=AQDth3oBr4ndtOldS3ssi0nK3y5p8Qw1").commit()
        val later = SpotifyViewModel()
        later.reimport()
        until { !later.busy }
        assertEquals(false to "Your Spotify sign-in expired. Sign in again.", later.signedIn to later.message)
    }

    @Test
    fun sharedLinksImportYouTubeMusicAndSpotifyPlaylistsAndAlbums() = runBlocking {
        // The trailing si parameter is ignored and the list id alone picks the playlist.
        val youTube = SolriRaApp.importer.import("https://music.youtube.com/playlist?list=PLVClEwYZT7TNUb8fNSZkdSbxcLPAO3Cvn&si=x")
        assertEquals("Late Night Drive" to 12, youTube.name to youTube.tracks.size)
        // The locale segment in the path does not stop the playlist from being recognised.
        val playlist = SolriRaApp.importer.import("https://open.spotify.com/intl-de/playlist/7pLs3QwE9rTy2UiO5aSd8f?si=x")
        assertEquals("Sunday Soul" to listOf("Slow Burn", "Sunday Letter", "Hold the Light"), playlist.name to playlist.tracks.map { it.title })
        // The spotify: URI form is accepted as well as web links.
        val album = SolriRaApp.importer.import("spotify:album:45c5ea8fb7cc7fd3f908a7")
        assertEquals("Neon Meridian" to 4, album.name to album.tracks.size)
        assertTrue(album.tracks.all { it.album == "Neon Meridian" && it.artworkUrl == album.imageUrl })
        // Links from any other host are refused with a message meant for the user.
        val error = runCatching { SolriRaApp.importer.import("https://example.com/song") }.exceptionOrNull()
        assertEquals("Paste a playlist or album link from YouTube Music or Spotify", error?.message)
    }
}
