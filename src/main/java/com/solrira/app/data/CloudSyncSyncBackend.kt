/*
 * Sends the stored profile, liked tracks and saved playlists, plus counts of liked, playlists and
 * history, to the backend on the IO dispatcher, then merges the returned library into the app
 * stores on the main thread. Any thrown exception or non-success response becomes false.
 */
package com.solrira.app.data

import com.solrira.app.SolriRaApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Backend path. POST /api/music-auth with profile, library and stats; the library sent back
 * is merged once, additions only (never a removal).
 * Invalid email or error → false (fail-soft).
 */
suspend fun CloudSync.syncBackend(email: String): Boolean {
    // Only checks for an "@": "a@" passes, while "alice" returns false before any request is made.
    if (!email.contains("@")) return false
    return withContext(Dispatchers.IO) { runCatching {
        val name = prefs.getString("name", "") ?: ""
        val avatar = prefs.getString("avatar", "") ?: ""
        // These are snapshots of the current store values; history is sent only as a count in
        // stats.
        val liked = SolriRaApp.liked.liked.value
        val saved = SolriRaApp.playlists.playlists.value
        val played = SolriRaApp.history.history.value
        val payload = buildJsonObject {
            put("email", email); put("name", name)
            put("avatar", avatar); put("device", "android")
            putJsonObject("library") { put("liked", json.encodeToJsonElement(liked)); put("playlists", json.encodeToJsonElement(saved)) }
            putJsonObject("stats") { put("likedCount", liked.size); put("playlistsCount", saved.size); put("historyCount", played.size) }
        }
        val req = Request.Builder().url("https://sync.example/api/music-auth").post(payload.toString().toRequestBody(CloudSync.JSON)).build()
        SolriRaApp.http.newCall(req).execute().use { auth ->
            if (!auth.isSuccessful) return@runCatching false
            val body = auth.body.string()
            // A body that fails to decode counts as no library, so the call still returns true.
            val merged = runCatching { json.decodeFromString<SyncLibraryResponse>(body) }.getOrNull()?.library
            if (merged != null) withContext(Dispatchers.Main) {
                if (merged.liked.isNotEmpty()) SolriRaApp.liked.addAll(merged.liked)
                // Playlists are matched by url, and only those whose url is missing locally are
                // saved.
                val have = SolriRaApp.playlists.playlists.value.map { it.url }.toSet()
                merged.playlists.filter { it.url !in have }.reversed().forEach { SolriRaApp.playlists.save(it) }
            }
            true
        }
    }.getOrDefault(false) }
}
