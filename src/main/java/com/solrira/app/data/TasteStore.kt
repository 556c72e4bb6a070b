package com.solrira.app.data

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Learns what the user hates. Two signals:
 *   - a manual hide ("this song" / "this artist") — permanent, instant
 *   - skipping a track — counted per song. Finishing it is forgiveness, and
 *     quietly clears its skips.
 *
 * Hidden artists are stored by their main artist (see [mainArtist]). The taste
 * is kept in a single JSON file so the choices survive restarts.
 */
class TasteStore(private val file: File) {

    private val state = MutableStateFlow(load())
    val taste: StateFlow<Taste> = state.asStateFlow()
    val current: Taste get() = state.value

    fun hideSong(track: Track) = change {
        // Newest hide goes first, and an earlier hide of the same id is removed so each song
        // appears once.
        it.copy(hiddenSongs = listOf(track) + it.hiddenSongs.filter { s -> s.id != track.id })
    }

    fun unhideSong(id: String) = change {
        it.copy(hiddenSongs = it.hiddenSongs.filter { s -> s.id != id }, skips = it.skips - id)
    }

    fun hideArtist(artist: String) {
        val main = mainArtist(artist)
        if (main.isBlank()) return
        // The main artist is stored, so hiding "A, B" and later "A & C" both keep a single "A"
        // entry.
        change {
            it.copy(
                hiddenArtists = listOf(main) +
                    it.hiddenArtists.filter { a -> !a.equals(main, ignoreCase = true) },
            )
        }
    }

    /**
     * Matching is case-insensitive but on the exact string, so callers should pass the stored main
     * artist.
     */
    fun unhideArtist(artist: String) = change {
        it.copy(hiddenArtists = it.hiddenArtists.filter { a -> !a.equals(artist, ignoreCase = true) })
    }

    /** A track was abandoned early. Bumps the skip count for that song. */
    fun onSkipped(id: String) = change {
        // A song's first skip stores 1; a third skip stores 3, matching SKIPS_TO_HIDE.
        val n = (it.skips[id] ?: 0) + 1
        var skips = it.skips + (id to n)
        if (skips.size > MAX_SKIPS) {
            // Drops the oldest-inserted entries, relying on Map insertion order; re-skipping an
            // existing id keeps its original position.
            skips = skips.entries.drop(skips.size - MAX_SKIPS)
                .associate { e -> e.key to e.value }
        }
        it.copy(skips = skips)
    }

    /** A track played through — forgive any earlier skips. Guarded so the common
     *  case (a song that was never skipped) doesn't rewrite the file. */
    fun onFinished(id: String) {
        if (state.value.skips.containsKey(id)) {
            change { it.copy(skips = it.skips - id) }
        }
    }

    /** Forget every song's skip count. */
    fun forgetSkips() = change { it.copy(skips = emptyMap()) }

    /** Union another taste in (never overwrites). A single update so concurrent
     *  changes are preserved. */
    fun merge(other: Taste) = change { mine ->
        mine.copy(
            hiddenSongs   = (mine.hiddenSongs + other.hiddenSongs).distinctBy { it.id },
            hiddenArtists = (mine.hiddenArtists + other.hiddenArtists).distinctBy { it.lowercase() },
            skips         = other.skips + mine.skips,
        )
    }

    /**
     * Retries the whole block if another thread changed the state in between, so block must be
     * free of side effects and may run more than once.
     */
    private fun change(block: (Taste) -> Taste) {
        while (true) {
            val old = state.value
            val new = block(old)
            if (state.compareAndSet(old, new)) break
        }
        // Reads the state again after the swap, so a write may carry a later change too; the
        // single writer keeps file order matching queue order.
        val snapshot = state.value
        writer.execute {
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(json.encodeToString(snapshot))
            tmp.renameTo(file)
        }
    }

    /** Single writer thread: writes are serialized so tmp+rename never race. */
    private val writer = java.util.concurrent.Executors.newSingleThreadExecutor()

    /**
     * A missing, unreadable or malformed file starts from an empty taste rather than failing.
     */
    private fun load(): Taste = runCatching {
        json.decodeFromString<Taste>(file.readText())
    }.getOrDefault(Taste())

    companion object {
        const val SKIPS_TO_HIDE = 3

        /** Hard cap so the skip map can't grow without bound. */
        private const val MAX_SKIPS = 2000
        private val json = Json { ignoreUnknownKeys = true }

        /** The headline artist from a full credit: "Gracie Abrams, Taylor Swift" →
         *  "Gracie Abrams", and splits on either comma or " & ". */
        fun mainArtist(artist: String): String =
            artist.substringBefore(",").substringBefore(" & ").trim()

    }
}
