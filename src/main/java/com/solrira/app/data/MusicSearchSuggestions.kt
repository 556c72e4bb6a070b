package com.solrira.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Calls WEB_REMIX `music/get_search_suggestions` and parses the reply. */
internal suspend fun suggestionsFor(input: String): Suggestions {
    val body = buildJsonObject {
        putJsonObject("context") {
            putJsonObject("client") {
                put("clientName", "WEB_REMIX")
                put("clientVersion", "1.20260930.01.00")
                // A blank locale language or country falls back to "en" and "US", since the
                // request always sends some value.
                put("hl", YouTube.locale.language.ifBlank { "en" })
                put("gl", YouTube.locale.country.ifBlank { "US" })
            }
        }
        put("input", input)
    }
    val req = Request.Builder()
        .url("https://music.youtube.com/youtubei/v1/music/get_search_suggestions?prettyPrint=false")
        .header("Origin", "https://music.youtube.com")
        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0")
        .post(body.toString().toRequestBody("application/json".toMediaType()))
        .build()
    // The call runs on the IO dispatcher (callers ask from the main thread); use closes the
    // response even when reading the body throws.
    val text = withContext(Dispatchers.IO) { YouTube.http.newCall(req).execute().use { it.body.string() } }
    // The original input is passed along with the reply for parsing.
    return MusicSearch.parseSuggestions(MusicSearch.json.parseToJsonElement(text), input)
}
