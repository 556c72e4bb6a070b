package com.solrira.app.data

import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** JSON-file persistence for saved playlists, exposed as a StateFlow. */
class PlaylistStore(private val file: File) {
    private val state = MutableStateFlow(load())
    val playlists: StateFlow<List<SavedPlaylist>> = state.asStateFlow()

    fun save(playlist: SavedPlaylist) {
        // Saving moves the playlist to the front and drops any other entry with the same url, even
        // when its id differs.
        state.update { listOf(playlist) + it.filterNot { p -> p.url == playlist.url } }
        persist()
    }

    /** Creates or updates by stable internal id. Unlike save(), this never removes another playlist. */
    fun upsert(playlist: SavedPlaylist) {
        state.update { current ->
            if (current.any { it.id == playlist.id }) current.map { if (it.id == playlist.id) playlist else it }
            else listOf(playlist) + current
        }
        persist()
    }

    fun delete(id: String) {
        state.update { list -> list.filterNot { it.id == id } }
        persist()
    }

    fun updateTrackId(oldId: String, newId: String) {
        // Blank or identical ids would rewrite nothing useful, so they return before any persist.
        if (oldId.isBlank() || newId.isBlank() || oldId == newId) return
        state.update { list ->
            list.map { playlist ->
                if (playlist.tracks.none { it.id == oldId }) playlist
                else playlist.copy(tracks = playlist.tracks.map { track ->
                    if (track.id == oldId) track.copy(id = newId) else track
                })
            }
        }
        persist()
    }

    /** Creates a user-owned local playlist, saves it and returns it. */
    fun create(name: String, tracks: List<Track> = emptyList()): SavedPlaylist {
        val id = UUID.randomUUID().toString()
        return SavedPlaylist(
            id, name.trim().ifEmpty { "My playlist" }, "Your playlist",
            "local:$id", null, tracks,
        ).also { save(it) }
    }

    fun rename(id: String, name: String) = edit(id) {
        it.copy(name = name.trim().ifEmpty { it.name })
    }

    fun addTracks(id: String, tracks: List<Track>) = edit(id) { playlist ->
        val ids = playlist.tracks.map { it.id }.toMutableSet()
        // Tracks with an empty title are left out of the key set and matched by id alone.
        val keys = playlist.tracks.map(::titleKey).filter { it.isNotEmpty() }.toMutableSet()
        val added = mutableListOf<Track>()
        for (track in tracks) {
            val titleKey = titleKey(track)
            // A track counts as a duplicate if either its non-blank id or its title-and-artist key
            // is already present. An empty title gives a blank key, which never matches.
            val duplicate = (track.id.isNotBlank() && track.id in ids) || (titleKey.isNotBlank() && titleKey in keys)
            if (duplicate) continue
            if (track.id.isNotBlank()) ids += track.id
            if (titleKey.isNotBlank()) keys += titleKey
            added += track
        }
        playlist.copy(tracks = playlist.tracks + added)
    }

    fun removeTrack(id: String, index: Int) = edit(id) { playlist ->
        playlist.copy(tracks = playlist.tracks.filterIndexed { i, _ -> i != index })
    }

    fun moveTrack(id: String, from: Int, to: Int) = edit(id) { playlist ->
        if (from !in playlist.tracks.indices || to !in playlist.tracks.indices) return@edit playlist
        val tracks = playlist.tracks.toMutableList()
        // The item is removed before inserting, so "to" indexes the shortened list. Moving 0 to 2
        // in [a,b,c] gives [b,c,a].
        tracks.add(to, tracks.removeAt(from))
        playlist.copy(tracks = tracks)
    }

    fun removeDuplicates(id: String): Int {
        var removed = 0
        edit(id) { playlist ->
            // Counted afresh on each run, as the state update may run this again.
            removed = 0
            val ids = mutableSetOf<String>(); val keys = mutableSetOf<String>(); val kept = mutableListOf<Track>()
            playlist.tracks.forEach { track ->
                val titleKey = titleKey(track)
                val duplicate = (track.id.isNotBlank() && track.id in ids) || (titleKey.isNotBlank() && titleKey in keys)
                if (duplicate) removed++ else {
                    if (track.id.isNotBlank()) ids += track.id
                    if (titleKey.isNotBlank()) keys += titleKey
                    kept += track
                }
            }
            // The playlist is left as is when nothing was removed. The count is set inside the
            // edit lambda and read after edit returns.
            if (removed == 0) playlist else playlist.copy(tracks = kept)
        }
        return removed
    }

    /**
     * Unknown ids leave the list unchanged but still trigger a write.
     */
    private fun edit(id: String, change: (SavedPlaylist) -> SavedPlaylist) {
        state.update { list -> list.map { if (it.id == id) change(it) else it } }
        persist()
    }

    private fun load(): List<SavedPlaylist> {
        // A missing or unreadable file yields an empty list instead of failing construction.
        val list = runCatching {
            json.decodeFromString(ListSerializer(SavedPlaylist.serializer()), file.readText())
        }.getOrDefault(emptyList())
        var repaired = false
        // Replace poisoned video ids with stable local ids and drop duplicate tracks.
        val cleaned = list.map { playlist ->
            val ids = mutableSetOf<String>(); val keys = mutableSetOf<String>(); val tracks = mutableListOf<Track>()
            playlist.tracks.forEach { original ->
                val track = if (YouTube.isPoisonedVideoId(original.id, original.title)) {
                    repaired = true
                    // The hash is derived from title and artist only, so the same poisoned track
                    // gets the same replacement id on every load, and two tracks with equal title
                    // and artist collapse into one.
                    val stable = "${original.title.trim()}_${original.artist.trim()}".hashCode().toString(16)
                    original.copy(id = "sp:fixed_$stable")
                } else original
                val titleKey = titleKey(track)
                val duplicate = (track.id.isNotBlank() && track.id in ids) || (titleKey.isNotBlank() && titleKey in keys)
                if (duplicate) repaired = true else {
                    if (track.id.isNotBlank()) ids += track.id
                    if (titleKey.isNotBlank()) keys += titleKey
                    tracks += track
                }
            }
            // The original instance is kept when nothing changed, so unchanged playlists compare
            // identical.
            if (tracks.size == playlist.tracks.size && tracks == playlist.tracks) playlist else playlist.copy(tracks = tracks)
        }
        // Write the repaired list back to disk.
        if (repaired && file.exists()) runCatching {
            val temp = File(file.parentFile, "${file.name}.tmp")
            temp.writeText(json.encodeToString(ListSerializer(SavedPlaylist.serializer()), cleaned))
            temp.renameTo(file)
        }
        return cleaned
    }

    /**
     * Writes are serialized so two saves never interleave on the shared temp file.
     */
    @Synchronized
    private fun persist() {
        // Write to a temp file, then rename it over the real one.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json.encodeToString(ListSerializer(SavedPlaylist.serializer()), state.value))
        tmp.renameTo(file)
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }

        /** "title|artist", lowercased and trimmed; blank for an untitled track, which is matched by id alone. */
        fun titleKey(track: Track) =
            track.title.trim().lowercase().let { if (it.isEmpty()) "" else "$it|${track.artist.trim().lowercase()}" }
    }
}
