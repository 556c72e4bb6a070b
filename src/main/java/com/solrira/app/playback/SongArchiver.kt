package com.solrira.app.playback

import android.content.Context
import android.content.SharedPreferences
import com.solrira.app.data.Track
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The archive of songs played on this device: every song that starts playing is kept once, newest
 * first, in its own preferences file. The file of the older format ("song_archiver_v4") is cleared
 * by SolriRaApp's migration.
 */
object SongArchiver {
    private const val PREFS = "song_archiver_v5"
    private const val KEY = "songs"
    /** The archive keeps at most this many songs; the oldest fall off. */
    private const val MAX_SONGS = 500

    /**
     * Unknown keys are skipped, so an archive written with extra Track fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private var prefs: SharedPreferences? = null

    /** Opens the archive's preferences; call once from Application.onCreate. */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Puts [track] at the front of the archive (an earlier entry with the same id is dropped).
     * Does nothing before [init] or for a blank id; an unreadable archive starts over empty.
     */
    @Synchronized
    fun archive(track: Track) {
        val p = prefs ?: return
        if (track.id.isBlank()) return
        // A decode failure becomes null and then an empty list, so a corrupt archive is
        // overwritten rather than blocking new entries.
        val songs = runCatching {
            p.getString(KEY, null)?.let { json.decodeFromString(ListSerializer(Track.serializer()), it) }
        }.getOrNull().orEmpty()
        // Example: archiving B over [A, B, C] gives [B, A, C]; with 500 songs stored, a new one
        // drops the oldest.
        val updated = (listOf(track) + songs.filterNot { it.id == track.id }).take(MAX_SONGS)
        p.edit().putString(KEY, json.encodeToString(ListSerializer(Track.serializer()), updated)).apply()
    }
}
