package com.solrira.app.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** One listening session of a song: when it started and how long it was actually heard. */
@Serializable
data class Listen(
    val startedAt: Long,
    val mediaId: String,
    val title: String,
    val artist: String,
    val listenedMs: Long,
)

/** The listening log: every [Listen], one JSON record a line, appended to [file] (listens.jsonl). */
class ListenLog(private val file: File) {

    /** Appends [listen]; a write failure is ignored. */
    @Synchronized
    fun add(listen: Listen) {
        // One JSON object per line. The newline keeps records apart for all().
        runCatching { file.appendText(json.encodeToString(Listen.serializer(), listen) + "\n") }
    }

    /** Every listen logged, oldest first; malformed lines are skipped. */
    @Synchronized
    fun all(): List<Listen> = runCatching {
        // A missing or unreadable file gives an empty list through getOrDefault.
        file.readLines().mapNotNull { line ->
            runCatching { json.decodeFromString(Listen.serializer(), line) }.getOrNull()
        }
    }.getOrDefault(emptyList())

    /**
     * For the song [id]: how many times it was played, the whole minutes listened in all, and when
     * it was first played (null when never).
     */
    suspend fun songSummary(id: String): Triple<Int, Long, Long?> = withContext(Dispatchers.IO) {
        // Reads and parses the whole log on each call, which is why it runs on IO.
        val listens = all().filter { it.mediaId == id }
        // Minutes are rounded down: listens of 90_000 and 50_000 ms sum to 140_000 ms, which gives
        // 2.
        Triple(listens.size, listens.sumOf { it.listenedMs } / 60_000L, listens.minOfOrNull { it.startedAt })
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
