package com.solrira.app.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.solrira.app.SolriRaApp
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Collaborative playlists synced through encrypted relay rooms. Every track is
 * an entry with its own add and remove timestamps, and entries merge by taking
 * the later of each, so the same ops can be applied twice or in any order and
 * still converge to the same set.
 */
object CollabPlaylists {
    private val json = Json { ignoreUnknownKeys = true }
    private val rooms = mutableMapOf<String, Room>()
    private val subscriptions = mutableMapOf<String, Job>()
    private lateinit var file: File
    private lateinit var blendPrefs: SharedPreferences

    @Serializable data class Entry(val track: Track, val addedAt: Long, val removedAt: Long = 0) {
        /**
         * A re-add must carry a later timestamp than the last removal to show again; equal
         * timestamps leave the track hidden.
         */
        val visible get() = addedAt > removedAt
    }

    @Serializable data class Room(
        val room: String,
        val key: String,
        val name: String,
        val nameAt: Long,
        val entries: Map<String, Entry> = emptyMap(),
        /** A Blend fills itself from each member's favourites and keeps a fixed shuffled order. */
        val blend: Boolean = false,
    ) {
        /** Visible tracks, ordered by insertion time, or by a per-room hash for a Blend. */
        val tracks: List<Track> get() {
            val live = entries.values.filter { it.visible }
            // Regular collaboration keeps insertion order; a Blend's order is
            // a stable shuffle derived from track id and room id.
            val ordered = if (blend) {
                // hashCode of the track id plus room id gives every member the same order for a
                // room, while differing between rooms.
                live.sortedWith(compareBy { (it.track.id + room).hashCode() })
            } else {
                live.sortedBy { it.addedAt }
            }
            return ordered.map { it.track }
        }

        val playlistId: String get() = "collab:$room"

        /** The join key travels in the URL fragment. */
        val link: String get() =
            "https://share.example/music/listen?t=collab&r=$room" +
                "${if (blend) "&b=1" else ""}#k=$key&n=${Uri.encode(name)}"
    }

    @Serializable private data class Message(
        val kind: String,
        val track: Track? = null,
        val id: String? = null,
        val at: Long = 0,
        val name: String? = null,
        val room: Room? = null,
    )

    fun init(context: Context) {
        blendPrefs = context.getSharedPreferences("blends", Context.MODE_PRIVATE)
        file = File(context.filesDir, "collab.json")
        runCatching { json.decodeFromString<List<Room>>(file.readText()) }
            .onSuccess { loaded -> loaded.forEach { rooms[it.room] = it } }
        val scope = SolriRaApp.appScope
        rooms.values.forEach { start(it) }
        // Local playlist edits on a shared playlist become regular CRDT ops.
        scope.launch {
            // drop(1) skips the current value the flow replays on collection, so startup state is
            // not diffed as a local edit.
            SolriRaApp.playlists.playlists.drop(1).collect { onLocalChange(it) }
        }
        // Refreshes this member's contribution to each Blend at most once a day.
        scope.launch {
            // The delay keeps the Blend refresh off the startup path; a room that has never been
            // refreshed reads 0 and so always qualifies.
            delay(8000L)
            rooms.values.filter { it.blend }.forEach { room ->
                val now = System.currentTimeMillis()
                if (now - blendPrefs.getLong("at:${room.room}", 0) > BLEND_REFRESH_MS) {
                    contribute(room.room)
                }
            }
        }
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private const val BLEND_REFRESH_MS = 24L * 60 * 60 * 1000
    private const val BLEND_SHARE = 25

    /** Creates a Blend room seeded with this member's favourites and returns its join link. */
    fun createBlend(): String {
        val room = Room(Relay.newRoom(), Relay.encode(Relay.newKey()), "Blend", System.currentTimeMillis(), blend = true)
        rooms[room.room] = room
        persist()
        writePlaylist(room)
        start(room)
        contribute(room.room)
        return room.link
    }

    fun isBlend(playlistId: String): Boolean = rooms[playlistId.removePrefix("collab:")]?.blend == true

    /** The member's own favourites to seed a Blend with. */
    private fun blendPicks(): List<Track> {
        val own = SolriRaApp.history.history.value.filterNot { it.seed }
        val picked = Recommender.favourites(own, BLEND_SHARE)
        // Without usable play history, fall back to liked tracks.
        if (picked.isNotEmpty()) return picked
        return SolriRaApp.liked.liked.value.take(BLEND_SHARE)
    }

    /**
     * Adds this member's current picks to a Blend where they are missing or
     * removed, and withdraws their earlier picks that are no longer among them.
     */
    internal fun contribute(roomId: String) {
        val room = rooms[roomId] ?: return
        val picks = blendPicks()
        // With no picks at all the stored set and timestamp stay untouched, so earlier picks are
        // not withdrawn and the refresh is retried next start.
        if (picks.isEmpty()) return
        val now = System.currentTimeMillis()
        val pickIds = picks.map { it.id }.toSet()
        val last = blendPrefs.getStringSet("mine:$roomId", emptySet()) ?: emptySet()
        picks.forEachIndexed { i, track ->
            val entry = room.entries[track.id]
            if (entry == null || !entry.visible) {
                // Each pick gets its own millisecond offset so insertion order, and therefore the
                // non-Blend ordering, stays stable among tracks added in the same call.
                merge(roomId, mapOf(track.id to Entry(track, now + i)))
                publish(room, Message("add", track = track, at = now + i))
            }
        }
        (last - pickIds).forEach { id ->
            rooms[roomId]?.entries?.get(id)?.let { entry ->
                if (entry.visible) {
                    // Only picks this member recorded earlier are withdrawn, so another member's
                    // entries for the same Blend are never removed here.
                    merge(roomId, mapOf(id to entry.copy(removedAt = now)))
                    publish(room, Message("remove", id = id, at = now))
                }
            }
        }
        // Records which picks this member owns, so the next call can withdraw only those that
        // dropped out of the favourites.
        blendPrefs.edit().putStringSet("mine:$roomId", pickIds).putLong("at:$roomId", now).apply()
    }

    fun isCollabLink(link: String) =
        link.contains("share.example/music/listen") && link.contains("t=collab")

    /** Turns a local playlist into a shared one and returns its join link. */
    fun share(playlist: SavedPlaylist): String {
        val now = System.currentTimeMillis()
        val room = Room(
            room = Relay.newRoom(), key = Relay.encode(Relay.newKey()),
            name = playlist.name, nameAt = now,
            entries = playlist.tracks.mapIndexed { i, track ->
                track.id to Entry(track, addedAt = now + i)
            }.toMap(),
        )
        rooms[room.room] = room
        persist()
        // The local playlist is removed and replaced by the one written under the collab id, so
        // the same songs do not appear twice.
        SolriRaApp.playlists.delete(playlist.id) // same songs, now under the collab id
        writePlaylist(room)
        start(room)
        publish(room, Message("snapshot", room = room))
        return room.link
    }

    /** Joins from a link; safe to call with the same link twice. */
    fun join(link: String): Boolean {
        val uri = Uri.parse(link)
        val room = uri.getQueryParameter("r") ?: return false
        // A fragment segment without "=" maps to an empty value; query parameters are only a
        // fallback for k and n.
        val params = (uri.encodedFragment ?: "").split("&").associate {
            it.substringBefore("=") to Uri.decode(it.substringAfter("=", ""))
        }
        val key = params["k"] ?: uri.getQueryParameter("k") ?: return false
        // A key that is not Base64 of an AES key's length rejects the link before the room is kept.
        Relay.aesKeyOrNull(key) ?: return false
        val name = params["n"] ?: uri.getQueryParameter("n") ?: "Shared playlist"
        val blend = uri.getQueryParameter("b") == "1"
        // Checked before getOrPut so a rejoin does not contribute picks a second time.
        val existed = rooms.containsKey(room)
        // getOrPut keeps an existing room's key, name and entries, so joining the same link twice
        // changes nothing but re-subscribing and greeting.
        val saved = rooms.getOrPut(room) { Room(room, key, name, nameAt = 0, blend = blend) }
        persist()
        writePlaylist(saved)
        start(saved)
        // Peers answer "hello" with a snapshot, which brings a new member the full state.
        publish(saved, Message("hello"))
        // A newly joined Blend gets this member's picks right away.
        if (saved.blend && !existed) contribute(room)
        return true
    }

    /** The shareable link for a collaborative playlist id, if it is one. */
    fun linkFor(playlistId: String): String? = rooms[playlistId.removePrefix("collab:")]?.link

    fun leave(playlistId: String) {
        val room = playlistId.removePrefix("collab:")
        blendPrefs.edit().remove("mine:$room").remove("at:$room").apply()
        subscriptions.remove(room)?.cancel()
        rooms.remove(room)
        persist()
    }

    /** Backlog first, then live. Operations are timestamped, so re-applying them is safe. */
    private fun start(room: Room) {
        // Prevents a second polling job for the same room when start runs from init, join and
        // share.
        if (subscriptions[room.room]?.isActive == true) return
        val key = Relay.decodeKey(room.key)
        subscriptions[room.room] = SolriRaApp.appScope.launch {
            Relay.poll(topic(room.room), key).forEach { handle(room.room, it) }
            // Once the backlog is in, share the current state, then follow live ops.
            rooms[room.room]?.let { publish(it, Message("snapshot", room = rooms[room.room])) }
            Relay.subscribe(topic(room.room), key) { handle(room.room, it) }
        }
    }

    private fun handle(roomId: String, payload: String) {
        val message = runCatching { json.decodeFromString<Message>(payload) }.getOrNull() ?: return
        val room = rooms[roomId] ?: return
        when (message.kind) {
            "add" -> message.track?.let { merge(roomId, mapOf(it.id to Entry(it, message.at))) }
            "remove" -> message.id?.let { id ->
                room.entries[id]?.let { merge(roomId, mapOf(id to it.copy(removedAt = message.at))) }
            }
            "rename" -> if (message.at > room.nameAt)
                message.name?.let { update(room.copy(name = it, nameAt = message.at)) }
            "snapshot" -> message.room?.let { other ->
                val newer = if (other.nameAt > room.nameAt) room.copy(name = other.name, nameAt = other.nameAt) else room
                // The Blend flag is sticky: a snapshot never clears it.
                val labelled = if (other.blend && !newer.blend) newer.copy(blend = true) else newer
                update(labelled)
                // Done after update so the merge starts from the room carrying the snapshot's name
                // and Blend flag.
                merge(roomId, other.entries)
            }
            "hello" -> publish(room, Message("snapshot", room = room))
        }
    }

    /** Per entry, the later add and the later remove timestamp win. */
    private fun merge(roomId: String, incoming: Map<String, Entry>) {
        val room = rooms[roomId] ?: return
        val merged = room.entries.toMutableMap()
        incoming.forEach { (id, new) ->
            val old = merged[id]
            // Taking maxima is commutative and idempotent, which is what lets ops repeat or arrive
            // out of order.
            merged[id] = if (old == null) new else old.copy(
                addedAt = maxOf(old.addedAt, new.addedAt),
                removedAt = maxOf(old.removedAt, new.removedAt),
            )
        }
        update(room.copy(entries = merged))
    }

    private fun update(room: Room) {
        rooms[room.room] = room
        persist()
        writePlaylist(room)
    }

    /** Diffs a local edit against the CRDT state and emits the missing ops. */
    internal fun onLocalChange(playlists: List<SavedPlaylist>) {
        for (room in rooms.values.toList()) {
            val local = playlists.firstOrNull { it.id == room.playlistId } ?: continue
            val now = System.currentTimeMillis()
            // Only visible ids count as known, so a track re-added locally after removal gets a
            // fresh add with a later timestamp.
            val known = room.tracks.map { it.id }.toSet()
            var next = room
            local.tracks.filter { it.id !in known }.forEach { track ->
                next = next.copy(entries = next.entries + (track.id to Entry(track, now)))
                publish(room, Message("add", track = track, at = now))
            }
            val present = local.tracks.map { it.id }.toSet()
            room.tracks.filter { it.id !in present }.forEach { track ->
                next.entries[track.id]?.let { old ->
                    next = next.copy(entries = next.entries + (track.id to old.copy(removedAt = now)))
                }
                publish(room, Message("remove", id = track.id, at = now))
            }
            if (local.name != room.name) {
                next = next.copy(name = local.name, nameAt = now)
                publish(room, Message("rename", at = now, name = local.name))
            }
            // Only persisted, not rewritten to the playlist store, since this change came from
            // that store and rewriting would feed it back through the collector.
            if (next != room) {
                rooms[room.room] = next
                persist()
            }
        }
    }

    private fun writePlaylist(room: Room) {
        val first = room.tracks.firstOrNull()
        SolriRaApp.playlists.upsert(SavedPlaylist(
            id = room.playlistId, name = room.name,
            source = "Shared playlist", url = room.playlistId,
            imageUrl = first?.artworkUrl, tracks = room.tracks,
        ))
    }

    /** Publishes one op in the background; the relay's result is ignored. */
    private fun publish(room: Room, message: Message) {
        SolriRaApp.appScope.launch {
            Relay.publish(topic(room.room), Relay.decodeKey(room.key), json.encodeToString(message))
        }
    }

    /**
     * Synchronized because persist is reached from several coroutines; it serializes file writes,
     * not access to rooms.
     */
    @Synchronized
    private fun persist() {
        // Write failures are ignored; the in-memory rooms remain authoritative until the next
        // successful persist.
        runCatching { file.writeText(json.encodeToString(rooms.values.toList())) }
    }

    // Relay topic for a room.
    internal fun topic(room: String) = "solrira-collab-$room"
}
