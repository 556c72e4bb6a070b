package com.solrira.app.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import com.solrira.app.AppTestRunner
import com.solrira.app.SolriRaApp
import com.solrira.app.StandIn
import com.solrira.app.data.CollabPlaylists
import com.solrira.app.data.Relay
import com.solrira.app.data.Track
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Library: saved playlists shared to edit together, Blends, and a saved playlist's own edits. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class LibraryUiTest {
    /**
     * Init blocks and property initialisers run in declaration order, so the backend is up before
     * the rule below is created.
     */
    init {
        StandIn.ensureStarted()
    }

    /**
     * JUnit only sees rules on a getter or a public field, hence get:.
     */
    @get:Rule
    val rule = appRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val corazon = Track("imkMU_BKQu7", "Corazon Valiente", "Marisol Vega", durationMs = 200_000)
    private val bailando = Track("3_3iqnMLWIr", "Bailando Sola", "Marisol Vega", durationMs = 200_000)
    private val arcade = Track("WYG5GdS9RDl", "Midnight Arcade", "Nightglass", durationMs = 154_000)
    private val slowBurn = Track("gewCxWayFh4", "Slow Burn", "Odessa Grey", durationMs = 200_000)

    /**
     * Throws if no playlist, or more than one, has that name.
     */
    private fun playlist(name: String) = SolriRaApp.playlists.playlists.value.single { it.name == name }

    /** The link the last share sheet carried (the last line of its text). */
    private fun sharedLink(): String {
        // Drains every activity started so far and keeps the last chooser, so a later call sees
        // only later shares. It throws if there is no chooser.
        val chooser = generateSequence { shadowOf(app).nextStartedActivity }.last { it.action == Intent.ACTION_CHOOSER }
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!.substringAfterLast("\n")
    }

    /**
     * A saved playlist shared from its menu ("Edit together") shares its link, and its menu shares
     * the same link again; a second app state joining by that link gets the same songs. A created
     * Blend shows as a Blend and holds the listener's picks (the liked songs, with nothing played).
     */
    @Test
    fun aSharedPlaylistIsJoinedByItsLinkAndABlendHoldsThePicks() {
        // Set up before launch, so the Library lists them on first sight. The liked songs are what
        // the Blend picks up.
        SolriRaApp.playlists.create("Road trip", listOf(corazon, bailando))
        listOf(arcade, slowBurn).forEach { SolriRaApp.liked.toggle(it) }
        rule.skipToHome()
        rule.tap("Library")
        rule.tap(hasContentDescription("More for Road trip"))
        rule.tap("Edit together")
        val link = sharedLink()
        assertTrue(link, CollabPlaylists.isCollabLink(link))
        // The subtitle changes once the playlist is shared.
        rule.await(hasText("Shared playlist • 2 songs"))
        rule.tap(hasContentDescription("More for Road trip"))
        rule.tap("Share link")
        assertEquals(link, sharedLink())

        // The second state: this one's room and playlist gone once the relay holds the shared state.
        val uri = Uri.parse(link)
        // The key is the "k=" parameter of the fragment, up to the next '&'; the room is the "r"
        // query parameter.
        val key = Relay.decodeKey(uri.fragment!!.substringAfter("k=").substringBefore('&'))
        val topic = CollabPlaylists.topic(uri.getQueryParameter("r")!!)
        // Leaving before the snapshot reaches the relay would leave the join nothing to fetch.
        rule.until { runBlocking { Relay.poll(topic, key) }.any { "snapshot" in it } }
        val id = playlist("Road trip").id
        // The room is left first, then the local copy is deleted, so the join below cannot match
        // the old playlist.
        CollabPlaylists.leave(id)
        SolriRaApp.playlists.delete(id)
        rule.gone(hasText("Road trip"))
        // The link opened, as MainActivity hands it on.
        SharedLinks.pending.value = link
        rule.await(hasText("Shared playlist • 2 songs"))
        // The join keeps the songs in the order they were saved.
        assertEquals(listOf(corazon.id, bailando.id), playlist("Road trip").tracks.map { it.id })

        rule.tap("Create a Blend")
        // A Blend's link carries "&b=1".
        assertTrue(sharedLink().contains("&b=1"))
        rule.await(hasText("Blend • 2 songs"))
        val blend = SolriRaApp.playlists.playlists.value.single { CollabPlaylists.isBlend(it.id) }
        assertEquals(setOf(arcade.id, slowBurn.id), blend.tracks.map { it.id }.toSet())
        // Both rooms are left so no shared state reaches the next test.
        CollabPlaylists.leave(id)
        CollabPlaylists.leave(blend.id)
    }

    /** On a saved playlist's page: duplicates go (with their count said), songs move down and up and are removed. */
    @Test
    fun aSavedPlaylistsPageRemovesDuplicatesMovesAndRemovesSongs() {
        // Corazon twice: removing duplicates keeps the first, giving the three titles awaited
        // below.
        SolriRaApp.playlists.create("Edits", listOf(corazon, bailando, corazon, arcade))
        fun titles() = playlist("Edits").tracks.map { it.title }
        rule.skipToHome()
        rule.tap("Library")
        rule.tap("Edits")
        rule.tap(hasContentDescription("Remove duplicates"))
        rule.awaitText("Removed 1 duplicate")
        rule.until { titles() == listOf("Corazon Valiente", "Bailando Sola", "Midnight Arcade") }
        // Only enabled buttons count: the first row has no Move up, the last no Move down.
        rule.tap(hasContentDescription("Move down"), index = 0)
        rule.until { titles() == listOf("Bailando Sola", "Corazon Valiente", "Midnight Arcade") }
        // Enabled Move up buttons are on rows 1 and 2, so index 1 moves Midnight Arcade above
        // Corazon Valiente.
        rule.tap(hasContentDescription("Move up"), index = 1)
        rule.until { titles() == listOf("Bailando Sola", "Midnight Arcade", "Corazon Valiente") }
        // Removes the first row, Bailando Sola.
        rule.tap(hasContentDescription("Remove from playlist"), index = 0)
        rule.until { titles() == listOf("Midnight Arcade", "Corazon Valiente") }
        // A substring, because the count sits inside a longer subtitle.
        rule.awaitText("2 songs", substring = true)
    }
}
