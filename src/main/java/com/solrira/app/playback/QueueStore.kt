package com.solrira.app.playback

import android.content.Context
import java.io.File
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json

/**
 * Persists the active queue to disk. Writes go to a temp file that is then renamed over
 * the real one, and run off the main thread.
 */
class QueueStore(context: Context) {
    private val file = File(context.filesDir, "queue.json")
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * One writer thread keeps saves in submission order, so a later queue is never overwritten by
     * an earlier one.
     */
    private val writer = Executors.newSingleThreadExecutor()

    fun save(queue: SavedQueue) {
        // Empty queues are not saved, leaving the last non-empty queue on disk.
        if (queue.tracks.isEmpty()) return
        writer.execute {
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(json.encodeToString(SavedQueue.serializer(), queue))
            // The rename replaces the file in one step, so a reader never sees a half-written
            // queue.
            tmp.renameTo(file)
        }
    }

    /**
     * A missing, unreadable or malformed file yields null rather than an exception.
     */
    fun load(): SavedQueue? = runCatching {
        json.decodeFromString<SavedQueue>(file.readText())
    }.getOrNull()
}
