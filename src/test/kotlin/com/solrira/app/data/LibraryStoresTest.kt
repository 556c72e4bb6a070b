/*
 * Each library store is tested by writing through one instance and then reading back through a
 * fresh instance over the same file, which checks both its in-memory flow and its JSON on disk.
 * Stores write off the calling thread, so a test that reads a file directly first polls it with
 * awaitWritten. The history, liked, playlist and taste stores are driven call by call, while
 * ListenLog and SmartPlaylists are checked for the numbers they derive.
 */
package com.solrira.app.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The listener's library stores over their JSON files, as SolriRaApp builds them in filesDir. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryStoresTest {
    /**
     * Set in setUp to the app's filesDir; each test names its own file inside it.
     */
    private lateinit var dir: File

    /**
     * Every track is 200,000 ms long, with a title and artist built from the id, so track("a") is
     * "Song a" by "Artist a".
     */
    private fun track(id: String, title: String = "Song $id", artist: String = "Artist $id") =
        Track(id = id, title = title, artist = artist, durationMs = 200_000)

    /** Stores write on a background thread: wait until [file]'s text passes [done]. */
    private fun awaitWritten(file: File, done: (String) -> Boolean) {
        // Polls every 10 ms for at most 5 s and returns quietly on timeout, leaving the test's
        // next assertion to fail.
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end && !(file.exists() && done(file.readText()))) Thread.sleep(10)
    }

    @Before
    fun setUp() {
        dir = ApplicationProvider.getApplicationContext<Context>().filesDir
        // Emptying the directory means a new store finds no file left behind by an earlier test.
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }

    @Test
    fun historyRecordsPlaysNewestFirstCappedAndSkipsPoisonedIds() {
        val file = File(dir, "history.json")
        val history = HistoryStore(file)
        history.record(track("aaaaaaaaaaa"))
        history.record(track("bbbbbbbbbbb"))
        history.record(track("aaaaaaaaaaa"))
        // This fourth id is left out, and the repeated aaaaaaaaaaa moves to the front with two
        // plays instead of getting a second entry.
        history.record(track("jWlBU7AijDE"))
        assertEquals(listOf("aaaaaaaaaaa" to 2, "bbbbbbbbbbb" to 1), history.history.value.map { it.track.id to it.plays })

        // A second store over the file loads the same two records only once the file holds
        // bbbbbbbbbbb.
        awaitWritten(file) { it.contains("bbbbbbbbbbb") }
        assertEquals(2, HistoryStore(file).history.value.size)

        // The 310 records have lastPlayedAt 1..310 and trim to 300, newest first, so id310 leads.
        history.replaceAll((1..310).map { PlayRecord(track("id$it"), lastPlayedAt = it.toLong()) })
        assertEquals(300, history.history.value.size)
        assertEquals("id310", history.history.value.first().track.id)

        // id310 already has a record, so only new is added as a seed.
        history.seed(listOf(track("id310"), track("new")))
        assertEquals(listOf("new"), history.history.value.filter { it.seed }.map { it.track.id })
    }

    @Test
    fun likedSongsToggleAndPersistAcrossANewStore() {
        val file = File(dir, "liked.json")
        val liked = LikedStore(file)
        // toggle returns the new liked state: true here, false on the second toggle below.
        assertTrue(liked.toggle(track("a")))
        // a is already liked and is not added again, while b goes in front.
        liked.addAll(listOf(track("a"), track("b")))
        assertEquals(listOf("b", "a"), liked.liked.value.map { it.id })
        assertFalse(liked.toggle(track("a")))
        liked.updateTrackId("b", "c")

        val again = LikedStore(file)
        assertEquals(listOf("c"), again.liked.value.map { it.id })
        assertTrue(again.isLiked("c"))
        assertFalse(again.isLiked("a"))
    }

    @Test
    fun savedPlaylistsCreateAddRenameRemoveAndDedupe() {
        val file = File(dir, "playlists.json")
        val store = PlaylistStore(file)
        // The name is trimmed.
        val pl = store.create("  Road trip ", listOf(track("a")))
        assertEquals("Road trip", pl.name)
        assertTrue(store.playlists.value.single().isMine)

        // Same id, or same title and artist under another id, is not added twice.
        store.addTracks(pl.id, listOf(track("a"), track("x", title = "Song a", artist = "Artist a"), track("b"), track("c")))
        // x matches a by title and artist ("Song a" by "Artist a"), so only b and c join a.
        assertEquals(listOf("a", "b", "c"), store.playlists.value.single().tracks.map { it.id })

        // A blank name is ignored, which keeps "Road trip".
        store.rename(pl.id, "   ")
        // The move turns [a, b, c] into [b, c, a], and removing index 0 then leaves [c, a].
        store.moveTrack(pl.id, 0, 2)
        store.removeTrack(pl.id, 0)
        val after = PlaylistStore(file).playlists.value.single()
        assertEquals("Road trip", after.name)
        assertEquals(listOf("c", "a"), after.tracks.map { it.id })

        store.upsert(after.copy(tracks = after.tracks + track("a")))
        // [c, a, a] holds one duplicate.
        assertEquals(1, store.removeDuplicates(pl.id))
        // Untitled songs by one artist are told apart by their ids, when duplicates go and on load.
        store.upsert(after.copy(tracks = listOf(track("u1", "", "Untitled"), track("u2", "", "Untitled"))))
        assertEquals(0, store.removeDuplicates(pl.id))
        assertEquals(listOf("u1", "u2"), PlaylistStore(file).playlists.value.single().tracks.map { it.id })
        store.delete(pl.id)
        assertTrue(store.playlists.value.isEmpty())
    }

    @Test
    fun tasteHidesSongsAndMainArtistsAndCountsSkips() {
        val file = File(dir, "taste.json")
        val taste = TasteStore(file)
        taste.hideSong(track("a"))
        // Only the main artist, the part before the comma, is hidden.
        taste.hideArtist("Gracie Abrams, Taylor Swift")
        // s reaches the skip count and is hidden; t is skipped once and then finished, and it
        // appears in neither skippedIds nor the reloaded skips.
        repeat(TasteStore.SKIPS_TO_HIDE) { taste.onSkipped("s") }
        taste.onSkipped("t")
        taste.onFinished("t")

        val current = taste.current
        assertEquals(listOf("Gracie Abrams"), current.hiddenArtists)
        assertEquals(setOf("s"), current.skippedIds)
        // a is a hidden song, s a skipped id, and g is credited to "Gracie Abrams & Friend", so
        // only ok passes.
        assertEquals(
            listOf("ok"),
            current.filter(listOf(track("a"), track("s"), track("g", artist = "Gracie Abrams & Friend"), track("ok"))).map { it.id },
        )
        // The artist check ignores case.
        assertTrue(current.isHiddenArtist("gracie abrams"))

        taste.unhideSong("a")
        taste.unhideArtist("Gracie Abrams")
        // Waits for the write that follows both unhides before reloading.
        awaitWritten(file) { it.contains("\"s\"") && !it.contains("Gracie") && !it.contains("Song a") }
        val reloaded = TasteStore(file).current
        assertTrue(reloaded.hiddenSongs.isEmpty() && reloaded.hiddenArtists.isEmpty())
        assertEquals(mapOf("s" to 3), reloaded.skips)
    }

    @Test
    fun listenLogSummarisesASongsPlays() {
        val log = ListenLog(File(dir, "listens.jsonl"))
        log.add(Listen(1_000L, "a", "A", "X", 90_000))
        log.add(Listen(5_000L, "b", "B", "Y", 10_000))
        log.add(Listen(9_000L, "a", "A", "X", 150_000))
        // For a: two listens, 4 for 90,000 + 150,000 = 240,000 ms counted in minutes, and 1,000 as
        // the time of its first listen.
        assertEquals(Triple(2, 4L, 1_000L), kotlinx.coroutines.runBlocking { log.songSummary("a") })
        assertEquals(Triple(0, 0L, null), kotlinx.coroutines.runBlocking { log.songSummary("zzz") })
    }

    @Test
    fun smartPlaylistsComeFromHistoryAndTheCollection() {
        val day = 86_400_000L
        // now is day 100, so old was last played 40 days before it.
        val now = 100 * day
        val history = listOf(
            PlayRecord(track("hot"), lastPlayedAt = now - day, plays = 5),
            PlayRecord(track("old"), lastPlayedAt = now - 40 * day, plays = 4),
            PlayRecord(track("seeded"), lastPlayedAt = now, plays = 9, seed = true),
        )
        val lists = SmartPlaylists.build(
            liked = listOf(track("hot"), track("fresh")),
            playlists = emptyList(),
            history = history,
            downloaded = listOf(track("dl")),
            playedIds = setOf("hot", "old"),
            now = now,
        ).associate { it.name to it.tracks.map { t -> t.id } }
        // The seeded record stays out despite its 9 plays; hot (5) ranks above old (4).
        assertEquals(listOf("hot", "old"), lists["Most played"])
        assertEquals(listOf("hot", "dl", "fresh"), lists["Recently added"])
        assertEquals(listOf("old"), lists["Forgotten favourites"])
        // fresh is liked but not in playedIds.
        assertEquals(listOf("fresh"), lists["Never played"])
    }
}
