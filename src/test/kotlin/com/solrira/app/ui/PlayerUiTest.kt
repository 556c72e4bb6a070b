package com.solrira.app.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.solrira.app.AppTestRunner
import com.solrira.app.Settings
import com.solrira.app.SolriRaApp
import com.solrira.app.StandIn
import com.solrira.app.data.ListenTogether
import com.solrira.app.playback.SleepTimer
import com.solrira.app.playback.SolriRaDownloadService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The player issue: the full player, its menu and queue, car mode and multi-selection, through the app's screens. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class PlayerUiTest {
    init {
        StandIn.ensureStarted()
    }

    @get:Rule
    val rule = appRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The sleep timer and the listening session are process-wide; none outlives its test. */
    @After
    fun endSessions() {
        SleepTimer.cancel()
        ListenTogether.leave()
    }

    /** On the album's page: it plays, the mini player opens the full player, then the player is paused. */
    private fun openPausedPlayer() = rule.playerState().also { player ->
        rule.playAlbum(player)
        rule.tap(miniPlayer())
        // The mini player also has a Pause, so the match is narrowed to the list.
        rule.tap(inList(hasContentDescription("Pause")))
        rule.until { !player.isPlaying }
    }

    /** "More options" of the full player, then [item] of its menu. */
    private fun menu(item: String) {
        rule.tap(inList(hasContentDescription("More options")))
        rule.tap(item)
    }

    /** Pause, skip, seek and resume from the full player; in car mode pause and skip again. */
    @Test
    fun fullPlayerAndCarModeControlThePlayback() {
        rule.openAlbum()
        val player = openPausedPlayer()
        val first = player.currentMediaItemIndex
        rule.tap(inList(hasContentDescription("Next")))
        // Waiting for READY on the next song makes the seek below apply to it and not to the song
        // left behind.
        rule.until { player.currentMediaItemIndex == first + 1 && player.playbackState == Player.STATE_READY }
        // The stand-in's songs last 4 s whatever their listed length, which the paused player shows
        // until it plays again: a short way in stays inside the song either way.
        rule.slide(inList(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)), 0, 0.01f)
        // A position above zero shows the seek has reached the player.
        rule.until { player.currentPosition > 0 }
        rule.tap(inList(hasContentDescription("Play")))
        rule.until { player.isPlaying }

        menu("Car mode")
        // Car mode's buttons share their names with the full player's; being a sibling of Close
        // car mode tells them apart.
        val inCar = { description: String -> hasContentDescription(description) and hasAnySibling(hasContentDescription("Close car mode")) }
        rule.tap(inCar("Pause"))
        rule.until { !player.isPlaying }
        val second = player.currentMediaItemIndex
        rule.tap(inCar("Next"))
        rule.until { player.currentMediaItemIndex == second + 1 }
    }

    /** Speed and pitch reach the player and Reset restores them; the timer shows its badge; a lyric nudge is kept. */
    @Test
    fun speedPitchSleepTimerAndLyricOffset() {
        rule.openAlbum()
        val player = openPausedPlayer()
        menu("Speed & pitch")
        // Only the dialog's sliders count: 0 is speed, 1 is pitch, as the PlaybackParameters below
        // show.
        val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress) and hasAnyAncestor(isDialog())
        rule.slide(slider, 0, 1.5f)
        rule.slide(slider, 1, 0.8f)
        rule.awaitText("Speed  1.50x")
        rule.until { player.playbackParameters == PlaybackParameters(1.5f, 0.8f) }
        rule.tap("Reset")
        // DEFAULT is speed 1 and pitch 1.
        rule.until { player.playbackParameters == PlaybackParameters.DEFAULT }
        rule.tap("Done")

        menu("Sleep timer")
        rule.tap("Start timer")
        // 30m is the timer's default length.
        rule.awaitText("30m")
        rule.awaitIcon("Sleep timer")

        // Matches the player's scrolling list as the one holding "Lyrics".
        val list = hasAnyDescendant(hasText("Lyrics"))
        rule.scrollTo(list, "lyrics")
        // The button label uses a minus sign (−), while the shown offset uses a hyphen.
        rule.tap("−0.5s")
        rule.awaitText("-0.5s")
        // Scrolled back to the top to reach Close player.
        rule.scrollTo(list, "top")
        rule.tap(hasContentDescription("Close player"))
        rule.tap(miniPlayer())
        rule.scrollTo(list, "lyrics")
        rule.awaitText("-0.5s")
        // −0.5 s is stored as −500 ms against the song's media id.
        assertEquals(-500L, Settings.lyricsOffset(player.currentMediaItem!!.mediaId))
    }

    /** Two songs picked on the album page go to a new playlist; the queue is reordered, trimmed, played next from and saved as a playlist. */
    @Test
    fun selectionAndQueueEditsBecomePlaylists() {
        rule.openAlbum()
        rule.awaitText("Chrome Horizon")
        rule.longPress("Chrome Horizon")
        rule.longPress("Afterglow Drive")
        rule.tap(hasContentDescription("Add selected to playlist"))
        rule.tap("New playlist")
        rule.type(hasText("Name"), "Picks")
        rule.tap("Create")
        assertEquals(listOf("Chrome Horizon", "Afterglow Drive"), saved("Picks").map { it.title })

        val player = openPausedPlayer()
        rule.scrollTo(hasAnyDescendant(hasContentDescription("Close player")), "queueHeader")
        // Four rows are needed, so that index 3 below exists.
        rule.until { rule.onAllNodes(hasContentDescription("Remove from queue")).fetchSemanticsNodes().size >= 4 }
        rule.tap(hasContentDescription("Move down"), index = 1)
        // Checking the count first keeps getMediaItemAt(2) in range.
        rule.until { player.mediaItemCount > 2 && player.getMediaItemAt(2).mediaMetadata.title == "Chrome Horizon" }
        rule.tap(hasContentDescription("Remove from queue"), index = 3)
        rule.until { (0 until player.mediaItemCount).none { player.getMediaItemAt(it).mediaMetadata.title == "Pulse City" } }
        rule.tap(hasContentDescription("Play next"), index = 2)
        // Play next puts the song at index 1, right after the current one.
        rule.until { player.getMediaItemAt(1).mediaMetadata.title == "Chrome Horizon" }
        rule.tap("Save as playlist")
        rule.type(hasText("Name"), "Queue mix")
        rule.tap("Save")
        // Read after the save, so the playlist is compared with the queue as it was saved.
        val queue = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaMetadata.title.toString() }
        assertEquals(queue, saved("Queue mix").map { it.title })
        assertEquals(listOf("Midnight Arcade", "Chrome Horizon", "Afterglow Drive"), queue.take(3))
    }

    /** A song with Korean lyrics: Romanize and Translate each show the lines they return, and the original again when turned off. */
    @Test
    fun lyricsRomanizedAndTranslated() {
        val player = rule.playerState()
        rule.search("Neon Kiss")
        rule.tap("Lumi Park · 3:46", substring = true)
        // Both conditions must hold, since playback may start before the searched song is current.
        rule.until { player.isPlaying && player.currentMediaItem?.mediaMetadata?.title == "Neon Kiss" }
        player.pause()
        // The mini player, found by the artist's name outside the list.
        rule.tap(hasText("Lumi Park") and hasClickAction() and !hasAnyAncestor(hasScrollToIndexAction()))
        rule.scrollTo(hasAnyDescendant(hasText("Lyrics")), "lyrics")
        val original = "네온 불빛 아래서"
        val romanized = "ne-on bulbich alaeseo"
        rule.awaitText(original)
        rule.tap("Romanize")
        rule.awaitText(romanized)
        // The translate stand-in sends back the lines it was sent: the original, where the romanized lines were.
        rule.tap("Translate")
        rule.awaitText(original)
        rule.tap("Translate")
        rule.awaitText(romanized)
        rule.tap("Romanize")
        rule.awaitText(original)
    }

    /** The current song is downloaded, then its download removed; listen together shares an invite link and hosts. */
    @Test
    fun downloadAndListenTogether() {
        rule.openAlbum()
        openPausedPlayer()
        // Robolectric only records started services, so this instance is created here, and deliver
        // hands the recorded intents to it.
        val downloads = Robolectric.buildService(SolriRaDownloadService::class.java).create()
        // The host's part: the download commands the app sends reach the running download service.
        val deliver = {
            generateSequence { shadowOf(app).nextStartedService }
                .filter { it.component?.className == SolriRaDownloadService::class.java.name }
                .forEach { downloads.withIntent(it).startCommand(0, 1) }
        }
        rule.tap(inList(hasContentDescription("Download")))
        deliver()
        rule.tap(inList(hasContentDescription("Remove download")))
        deliver()
        // Download reappears once the removal has gone through.
        rule.await(inList(hasContentDescription("Download")))

        menu("Listen together")
        rule.tap("Start & invite")
        // Takes the first chooser started, and throws if there is none.
        val chooser = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val hosting = ListenTogether.session.value as ListenTogether.Session.Hosting
        // The shared text ends with the session's own link.
        assertTrue(text, text.endsWith(hosting.link) && hosting.link.startsWith("https://invite.example/zero-music/listen?r="))
        rule.awaitText("Hosting a listening session")
    }

    private fun saved(name: String) = SolriRaApp.playlists.playlists.value.single { it.name == name }.tracks
}
