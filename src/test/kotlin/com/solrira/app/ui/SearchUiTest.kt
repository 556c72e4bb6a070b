package com.solrira.app.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import com.solrira.app.AppTestRunner
import com.solrira.app.SolriRaApp
import com.solrira.app.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The search issue: search, suggestions, recent searches, artist and album pages, through the app's screens. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class SearchUiTest {
    init {
        StandIn.ensureStarted()
    }

    @get:Rule
    val rule = appRule()

    /**
     * "Use this search" on a suggestion fills the field with it; its search lists the song, a tap
     * plays it, and its actions put it in a new playlist.
     */
    @Test
    fun suggestionFillsTheFieldAndTheFoundSongPlaysAndGoesToANewPlaylist() {
        // Connected before the search, so playback can be watched from the tap.
        val player = rule.playerState()
        rule.typeSearch("midnight")
        rule.awaitText("midnight arcade nightglass")
        // The second "Use this search". The field then holds the suggestion with a trailing space.
        rule.tap(hasContentDescription("Use this search"), index = 1)
        rule.await(hasSetTextAction() and hasText("midnight arcade "))
        // Submits what the field now holds.
        rule.act(hasSetTextAction(), SemanticsActions.OnImeAction) { it() }
        // 2:34 is Midnight Arcade's 154 s; a substring, because the row's text has more around it.
        rule.tap("Nightglass · 2:34", substring = true)
        rule.until { player.isPlaying && player.currentMediaItem?.mediaMetadata?.title == "Midnight Arcade" }
        rule.await(miniPlayer())
        player.pause()

        rule.tap(hasContentDescription("More options"), index = 0)
        rule.tap("Add to playlist")
        rule.tap("New playlist")
        rule.type(hasText("Name"), "Night drive")
        rule.tap("Create")
        val saved = SolriRaApp.playlists.playlists.value.single { it.name == "Night drive" }
        assertEquals(listOf("Midnight Arcade"), saved.tracks.map { it.title })
    }

    /** An artist found by genre opens its page and its radio plays; its album is saved and listed in the Library. */
    @Test
    fun artistRadioPlaysAndASavedAlbumIsInTheLibrary() {
        val player = rule.playerState()
        rule.search("synthwave")
        rule.tap("Nightglass")
        rule.tap("Artist radio", substring = true)
        // The song may sit anywhere in the radio's queue.
        rule.until { player.isPlaying && (0 until player.mediaItemCount).any { player.getMediaItemAt(it).mediaMetadata.title == "Midnight Arcade" } }
        player.pause()

        rule.tap("Neon Meridian")
        rule.tap("Save")
        rule.awaitText("Saved")
        rule.tap("Library")
        // Both texts must be on one node.
        rule.await(hasText("Neon Meridian") and hasText("YouTube Music • 4 songs"))
    }

    /** A search that finds nothing says so; it is kept among the recent searches until "Clear all". */
    @Test
    fun noResultsShowTheEmptyStateAndRecentSearchesAreKeptUntilCleared() {
        rule.search("qqzx")
        // The message wraps the query in curly quotes.
        rule.awaitText("Nothing found for “qqzx”")
        rule.tap(hasContentDescription("Clear"))
        rule.awaitText("Recent searches")
        rule.awaitText("qqzx")
        // The history holds exactly the one query.
        assertEquals(listOf("qqzx"), SolriRaApp.searchHistory.all())
        rule.tap("Clear all")
        rule.gone(hasText("Recent searches"))
        assertTrue(SolriRaApp.searchHistory.all().isEmpty())
    }
}
