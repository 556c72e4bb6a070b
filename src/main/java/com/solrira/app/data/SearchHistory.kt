/*
 * Keeps recent queries as one JSON string list in SharedPreferences. Each change reads the list
 * through all(), rebuilds it and writes it back through save, which applies the cap.
 */
package com.solrira.app.data

import android.content.SharedPreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Last submitted queries, newest first, kept on-device. */
class SearchHistory(private val prefs: SharedPreferences) {

    /**
     * Missing or unparsable JSON gives an empty list instead of an error.
     */
    fun all(): List<String> =
        prefs.getString(KEY, null)
            ?.let { raw -> runCatching { Json.decodeFromString<List<String>>(raw) }.getOrNull() }
            ?: emptyList()

    /** Records [query], moving it to the top (de-duplicated case-insensitively, capped at [MAX]). */
    fun add(query: String) {
        val q = query.trim().takeIf { it.isNotEmpty() } ?: return
        // Adding "Jazz" when "jazz" is stored drops the old entry and puts "Jazz" first.
        val updated = listOf(q) + all().filterNot { it.equals(q, ignoreCase = true) }
        save(updated)
    }

    /**
     * Unlike add, this matches case exactly.
     */
    fun remove(query: String) = save(all() - query)

    fun clear() = save(emptyList())

    private fun save(queries: List<String>) {
        // Dropping from the tail keeps the newest 30.
        val capped = queries.take(MAX)
        prefs.edit().putString(KEY, Json.encodeToString(capped)).apply()
    }

    private companion object {
        const val KEY = "search_history"
        const val MAX = 30
    }
}
