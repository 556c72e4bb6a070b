package com.solrira.app.data

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The liked songs, newest first, persisted to a JSON file and exposed as a StateFlow. */
class LikedStore(private val file: File) {
    /**
     * The file is read once, on the constructing thread.
     */
    private val state = MutableStateFlow(load())
    val liked: StateFlow<List<Track>> = state.asStateFlow()

    /** True when a song with [id] is liked. */
    fun isLiked(id: String): Boolean = state.value.any { it.id == id }

    /** Likes [track] (at the top) or, when it is already liked, unlikes it. Returns whether it is liked now. */
    fun toggle(track: Track): Boolean {
        var nowLiked = false
        // update may run the lambda more than once under contention. nowLiked keeps the value from
        // the run that was stored.
        state.update { list ->
            nowLiked = list.none { it.id == track.id }
            if (nowLiked) listOf(track) + list else list.filterNot { it.id == track.id }
        }
        persist()
        return nowLiked
    }

    /** Likes every track of [tracks] not liked yet, keeping their order, ahead of the earlier likes. */
    fun addAll(tracks: List<Track>) {
        state.update { list ->
            val known = list.map { it.id }.toSet()
            // Repeats inside tracks are dropped too. With [a] liked and tracks [b, a, b], the
            // result is [b, a].
            tracks.filter { it.id !in known }.distinctBy { it.id } + list
        }
        persist()
    }

    /** Replaces the liked songs with [tracks], keeping the first copy of each id. */
    fun replaceAll(tracks: List<Track>) {
        // The first copy of each id wins: [a, b, a] becomes [a, b].
        state.value = tracks.distinctBy { it.id }
        persist()
    }

    /** Points a liked song at a new id (a better stream found for it); blank or equal ids change nothing. */
    fun updateTrackId(oldId: String, newId: String) {
        if (oldId.isBlank() || newId.isBlank() || oldId == newId) return
        state.update { list ->
            list.map { if (it.id == oldId) it.copy(id = newId) else it }.distinctBy { it.id }
        }
        persist()
    }

    /** A missing, unreadable or malformed file starts with no liked songs. */
    private fun load(): List<Track> = runCatching {
        json.decodeFromString(ListSerializer(Track.serializer()), file.readText())
    }.getOrDefault(emptyList())

    /** Writes through a temp file, one write at a time, so a crash leaves the previous file. */
    @Synchronized
    private fun persist() {
        // The temp file sits beside the target, so the rename stays within one directory.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        // This writes the state as it is now, which may already include a later change.
        tmp.writeText(json.encodeToString(ListSerializer(Track.serializer()), state.value))
        tmp.renameTo(file)
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
