package com.solrira.app.data

import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Persists the user's listen history to a JSON file. */
class HistoryStore(private val file: File) {

    /**
     * Loaded synchronously at construction, so the file is read on the creating thread; an
     * unreadable or malformed file yields an empty history.
     */
    private val state = MutableStateFlow(load())
    val history: StateFlow<List<PlayRecord>> = state.asStateFlow()

    /**
     * One thread runs every write in submission order, so an older snapshot never lands after a
     * newer one.
     */
    private val writer = Executors.newSingleThreadExecutor()

    // Record a play: move the song to the front and bump its play count.
    fun record(track: Track) {
        // Poisoned ids are dropped before touching state, and any already in the list are purged
        // on each record.
        if (YouTube.isPoisonedVideoId(track.id, track.title)) return
        state.update { list ->
            val existing = list.firstOrNull { s -> s.track.id == track.id }
            // Play count carries over from the previous entry for this id, so a first play counts
            // as 1.
            val entry = PlayRecord(
                track = track,
                lastPlayedAt = System.currentTimeMillis(),
                plays = (existing?.plays ?: 0) + 1,
            )
            (listOf(entry) + list.filterNot { s ->
                s.track.id == track.id || YouTube.isPoisonedVideoId(s.track.id, s.track.title)
            }).take(MAX_RECORDS)
        }
        persist()
    }

    // Replace everything without touching counters here.
    fun replaceAll(records: List<PlayRecord>) {
        // Sorted newest first before trimming, so the 300 most recent records survive regardless
        // of input order.
        state.value = records.filterNot { YouTube.isPoisonedVideoId(it.track.id, it.track.title) }
            .sortedByDescending { it.lastPlayedAt }.take(MAX_RECORDS)
        persist()
    }

    // Add freshly-imported songs to the end of history so they appear in
    // library browses without having actually been played. Already-existing ids
    // are skipped. Each gets a synthetic timestamp so the order is preserved
    // (earlier tracks get the more recent timestamps).
    fun seed(tracks: List<Track>) {
        val fresh = tracks.filterNot { YouTube.isPoisonedVideoId(it.id, it.title) }
        val now = System.currentTimeMillis()
        state.update { list ->
            val known = list.map { s -> s.track.id }.toSet()
            // Duplicates within the imported batch collapse to the first occurrence.
            val entries = fresh.filterNot { it.id in known }.distinctBy { it.id }
                .mapIndexed { idx, t ->
                    PlayRecord(
                        track = t,
                        lastPlayedAt = now - idx * 60_000L,
                        plays = 1,
                        true,
                    )
                }
            // Appended without the cap, so seeding can grow the list past MAX_RECORDS until the
            // next record or replaceAll.
            list + entries
        }
        persist()
    }

    fun clear() { state.value = emptyList(); persist() }

    private fun load(): List<PlayRecord> = runCatching {
        json.decodeFromString<List<PlayRecord>>(file.readText())
            // Hide records whose titles match known unwanted entries, and
            // repair poisoned ids up front.
            .filter { r ->
                val t = r.track.title.lowercase()
                !t.contains("buzeira") && !t.contains("tipo insta") &&
                    !(t.contains("andaaz") && t.contains("karam"))
            }
            .map { r ->
                if (YouTube.isPoisonedVideoId(r.track.id, r.track.title)) {
                    // Replacement id is derived from title and artist, so the same song always
                    // maps to the same id across loads.
                    val fixedId = "sp:fixed_" +
                        (r.track.title.trim() + "_" + r.track.artist.trim()).hashCode().toString(16)
                    r.copy(track = r.track.copy(id = fixedId))
                } else {
                    r
                }
            }
    }.getOrDefault(emptyList())

    private fun persist() {
        // Captured before queuing so the write holds the state at call time, not whatever state is
        // when the executor runs.
        val snapshot = state.value
        writer.execute {
            // Written to a sibling temp file first so a crash mid-write leaves the previous file
            // in place.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(json.encodeToString(snapshot))
            tmp.renameTo(file)
        }
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
        const val MAX_RECORDS = 300
    }
}
