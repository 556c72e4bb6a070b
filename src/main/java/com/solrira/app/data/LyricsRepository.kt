/*
 * Looks up lyrics for a track and caches them in memory and, when a directory is given, as one
 * JSON file per media id. find checks the memory map, then the saved file, then LRCLIB's
 * exact-match and search endpoints, and falls back to YouTube Music text when no synced result is
 * found; each found result is stored in both caches. The companion's parseSynced turns LRC text
 * into timed lines, and resolveTrackInfo trims titles and artists before querying. translate
 * separately sends lines in size-limited chunks to a Google translate endpoint and keeps results
 * per media id and language.
 */
package com.solrira.app.data

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Both maps are keyed by media id and live only as long as this instance; dir is optional, and
 * when it is null nothing is read from or written to disk.
 */
class LyricsRepository(private val client: OkHttpClient, private val dir: File? = null) {
    private val cache = ConcurrentHashMap<String, Lyrics>()
    private val translations = ConcurrentHashMap<String, List<String>>() // "mediaId:lang" -> translated lines

    /**
     * Sources, in order of preference:
     *  1. LRCLIB synced.
     *  2. LRCLIB plain → shown as static text.
     *  3. YouTube Music lyrics (via the known video id, or a Spotify match) → shown as static text.
     */
    suspend fun find(mediaId: String, title: String, artist: String, durationMs: Long): Lyrics? {
        // Memory comes first, then disk; a disk hit is copied into memory so later calls skip file
        // IO.
        cache[mediaId]?.let { return it }
        readSaved(mediaId)?.let {
            cache[mediaId] = it
            return it
        }

        // Any exception from the LRCLIB lookup is swallowed and treated as no result.
        var best = runCatching {
            fromLrcLib(title = title, artist = artist, durationMs = durationMs)
        }.getOrNull()
        // The YouTube path runs when LRCLIB gave nothing or only plain text, and if it yields text
        // that text replaces a plain LRCLIB result.
        if (best == null || !best.isSynced) {
            val videoId = YouTube.knownVideoId(mediaId)
                ?: if (mediaId.startsWith("file://")) null
                else withContext(Dispatchers.IO) {
                    runCatching { YouTube.matchSpotify(mediaId.removePrefix("sp:"), title, artist, durationMs) }.getOrNull()
                }
            val yt = videoId?.let { runCatching { MusicSearch.musicLyrics(it) }.getOrNull() }
            if (yt != null) best = Lyrics(lines = emptyList(), plain = yt.first, source = yt.second ?: "YouTube Music")
        }
        // A null result is neither cached nor saved, so a later call retries the network.
        val result = best ?: return null
        cache[mediaId] = result
        save(mediaId, result)
        return result
    }

    /** Warm the cache for a track so lyrics show instantly. */
    suspend fun prefetch(track: Track) {
        // Returns early on a saved file without loading it into memory, which find does on the
        // first real request; failures are ignored because this only warms caches.
        if (cache[track.id] != null || readSaved(track.id) != null) return
        runCatching { find(track.id, track.title, track.artist, track.durationMs) }
    }

    private suspend fun fromLrcLib(title: String, artist: String, durationMs: Long): Lyrics? {
        val (cleanTitle, cleanArtist) = resolveTrackInfo(title, artist)
        // Whole seconds or null: 215400 ms gives 215, while 0 or a negative duration gives null so
        // no duration filter is applied.
        val durationSeconds = (durationMs.takeIf { it > 0 }?.div(1000))?.toInt()

        // The raw title and artist are tried only when cleaning changed them, so the same request
        // is not sent twice.
        val exact = getExact(cleanTitle, cleanArtist, durationSeconds)
            ?: if (cleanTitle == title && cleanArtist == artist) null
            else getExact(title, artist, durationSeconds)

        // Synced text that parses to no lines falls through to the plain and search paths.
        exact?.syncedLyrics?.let { synced ->
            val lines = parseSynced(synced)
            if (lines.isNotEmpty()) return Lyrics(lines, exact.plainLyrics, source = "LRCLIB")
        }
        val exactPlain = exact?.plainLyrics
        val plainOnly = if (!exactPlain.isNullOrBlank()) Lyrics(emptyList(), exactPlain, source = "LRCLIB") else null

        // Up to three queries, tried in order: cleaned fields, raw fields if they differ, then a
        // free-text q of both cleaned values.
        val queries = mutableListOf<List<Pair<String, String>>>()
        if (cleanTitle.isNotBlank() && cleanArtist.isNotBlank()) {
            queries.add(listOf("track_name" to cleanTitle, "artist_name" to cleanArtist))
        }
        if (title.isNotBlank() && artist.isNotBlank() && (cleanTitle != title || cleanArtist != artist)) {
            queries.add(listOf("track_name" to title, "artist_name" to artist))
        }
        if (cleanTitle.isNotBlank() && cleanArtist.isNotBlank()) {
            queries.add(listOf("q" to "$cleanTitle $cleanArtist"))
        }

        val results = mutableListOf<LrcLibResult>()
        for (query in queries) {
            val batch = search(query).filter { !it.instrumental && (it.syncedLyrics != null || it.plainLyrics != null) }
            results.addAll(batch)
            // Stops once any batch has synced lyrics; plain-only results from earlier batches stay
            // in results for ranking.
            if (batch.any { !it.syncedLyrics.isNullOrBlank() }) break
        }

        val nt = normalizeForMatching(cleanTitle)
        val na = normalizeForMatching(cleanArtist)

        // Results without an id are deduplicated by the hash of their title and artist pair.
        val ranked = results.distinctBy { it.id ?: (it.trackName to it.artistName).hashCode() }
            .mapNotNull { r ->
                val rt = normalizeForMatching(r.trackName ?: "")
                val ra = normalizeForMatching(r.artistName ?: "")
                // The normalized title must equal, contain or be contained in the wanted title;
                // the artist check below is skipped when either side is blank.
                if (rt.isBlank() || !(rt == nt || rt.contains(nt) || nt.contains(rt))) return@mapNotNull null
                if (na.isNotBlank() && ra.isNotBlank() && !(ra.contains(na) || na.contains(ra))) return@mapNotNull null
                // An unknown duration on either side counts as a 5 second gap.
                val durDiff = when {
                    durationSeconds == null || r.duration <= 0 -> 5.0
                    else -> kotlin.math.abs(r.duration - durationSeconds)
                }
                if (durationSeconds != null && r.duration > 0 && durDiff > 15)
                    return@mapNotNull null
                // Lower is better. Example: wanted 200 s, result 203 s, exact title, artist only
                // containing the wanted one, synced text present: 3 + 0 + 3 + 0 = 6; the same
                // result without synced text scores 26.
                r to (durDiff + (if (rt == nt) 0.0 else 5.0) + (if (ra == na) 0.0 else 3.0) + (if (r.syncedLyrics.isNullOrBlank()) 20.0 else 0.0))
            }
            .sortedBy { it.second }

        // Prefers the best-ranked synced entry that parses to lines, then the best-ranked plain
        // entry, then the exact-match plain text.
        return ranked
            .firstOrNull { !it.first.syncedLyrics.isNullOrBlank() }
            ?.let { it.first to parseSynced(it.first.syncedLyrics!!) }
            ?.takeIf { it.second.isNotEmpty() }
            ?.let { Lyrics(it.second, it.first.plainLyrics, source = "LRCLIB") }
            ?: ranked.firstOrNull { !it.first.plainLyrics.isNullOrBlank() }
                ?.let { Lyrics(emptyList(), it.first.plainLyrics, source = "LRCLIB") }
            ?: plainOnly
    }

    /**
     * Example: "Don't Stop!" becomes "dontstop".
     */
    private fun normalizeForMatching(s: String): String =
        s.lowercase().filter { it.isLetterOrDigit() }

    /**
     * Returns null for non-2xx responses, parse errors or network failure; a 429 waits one second
     * and then gives up without retrying.
     */
    private suspend fun getExact(
        trackName: String,
        artistName: String,
        durationSec: Int?,
    ): LrcLibResult? = withContext(Dispatchers.IO) {
        val url = HttpUrl.Builder().scheme("https").host("lrclib.net").addPathSegments("api/get")
            .addQueryParameter("track_name", trackName).addQueryParameter("artist_name", artistName)
            .also { b -> durationSec?.takeIf { it > 0 }?.let { b.addQueryParameter("duration", it.toString()) } }
            .build()
        runCatching {
            client.newCall(
                Request.Builder().url(url).header("User-Agent", USER_AGENT).build(),
            ).execute().use { response ->
                if (response.code == 429) {
                    kotlinx.coroutines.delay(1000)
                    return@use null
                }
                if (!response.isSuccessful) return@use null
                json.decodeFromString<LrcLibResult>(response.body.string())
            }
        }.getOrNull()
    }

    /**
     * Characters other than letters, digits, underscore and hyphen become underscores, so sp:abc/1
     * maps to sp_abc_1.json.
     */
    private fun file(mediaId: String) =
        dir?.let { File(it, mediaId.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".json") }

    private fun readSaved(mediaId: String): Lyrics? {
        val f = file(mediaId) ?: return null
        if (!f.exists()) return null
        // Files that fail to decode, or that hold neither synced nor plain text, count as not
        // saved.
        val saved = runCatching { json.decodeFromString<Lyrics>(f.readText()) }.getOrNull()
            ?.takeIf { it.isSynced || !it.plain.isNullOrBlank() }
        if (saved == null) return null
        // Blank lines and lines containing ♪ are dropped from the returned copy only; the file on
        // disk is not rewritten.
        if (saved.isSynced) {
            val clean = saved.lines.filter {
                it.text.isNotBlank() && !it.text.contains("♪")
            }
            if (clean.size != saved.lines.size) return saved.copy(lines = clean)
        }
        return saved
    }

    private fun save(mediaId: String, lyrics: Lyrics) {
        // Empty lyrics are not written, and write failures are swallowed so saving never makes
        // find fail.
        if (!lyrics.isSynced && lyrics.plain.isNullOrBlank()) return
        val f = file(mediaId) ?: return
        runCatching { f.parentFile?.mkdirs(); f.writeText(json.encodeToString(lyrics)) }
    }

    /**
     * Same failure rules as getExact, except that every failure yields an empty list.
     */
    private suspend fun search(params: List<Pair<String, String>>): List<LrcLibResult> =
        withContext(Dispatchers.IO) {
            val url = HttpUrl.Builder().scheme("https").host("lrclib.net").addPathSegments("api/search")
                .apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
            runCatching {
                client.newCall(
                    Request.Builder().url(url).header("User-Agent", USER_AGENT).build(),
                ).execute().use { response ->
                    if (response.code == 429) {
                        kotlinx.coroutines.delay(1000)
                        return@use emptyList()
                    }
                    if (!response.isSuccessful) return@use emptyList()
                    json.decodeFromString<List<LrcLibResult>>(response.body.string())
                }
            }.getOrDefault(emptyList())
        }

    /** Machine-translates lyric lines through Google's translate endpoint. Returns null when a
     *  request fails or the detected source language already is [language]. */
    suspend fun translate(mediaId: String, lines: List<String>, language: String = "en"): List<String>? {
        // Cached per media id and target language; null results are never cached.
        translations["$mediaId:$language"]?.let { return it }
        return withContext(Dispatchers.IO) { runCatching {
            val result = mutableListOf<String>()
            var sourceLang: String? = null
            for (chunk in lines.chunkedBy(1500)) {
                val body = FormBody.Builder().add("q", chunk.joinToString("\n")).build()
                val url = HttpUrl.Builder().scheme("https").host("clients5.google.com")
                    .addPathSegments("translate_a/t").addQueryParameter("client", "dict-chrome-ex")
                    .addQueryParameter("sl", "auto").addQueryParameter("tl", language).build()
                val resp = client.newCall(
                    Request.Builder().url(url).post(body)
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36")
                        .build(),
                ).execute().use { r -> if (r.isSuccessful) r.body.string() else return@withContext null }
                // The first element of the response array is itself an array whose item 0 is the
                // translated text and item 1 the detected source language.
                val out = json.parseToJsonElement(resp).jsonArray.firstOrNull() as? JsonArray ?: return@withContext null
                sourceLang = out.getOrNull(1)?.jsonPrimitive?.content ?: sourceLang
                val translated = out.firstOrNull()?.jsonPrimitive?.content?.split("\n").orEmpty()
                // If newline splitting does not give one line per input line, the chunk's original
                // lines are kept, so the output stays aligned line for line with the input.
                result.addAll(if (translated.size == chunk.size) translated else chunk)
            }
            // When the last detected source language equals the target, the translation is
            // discarded.
            if (sourceLang == language) return@withContext null
            translations["$mediaId:$language"] = result
            result
        }.getOrNull() }
    }

    /**
     * Groups lines so each chunk's joined length stays within maxChars, counting one newline per
     * line. Example with 1500: lines of 1000 and 600 chars give len 1001, then 1601 exceeds the
     * limit, so the second line starts a new chunk. A single line longer than the limit still gets
     * its own chunk, and empty input returns one empty chunk.
     */
    private fun List<String>.chunkedBy(maxChars: Int): List<List<String>> {
        val out = mutableListOf(mutableListOf<String>())
        var len = 0
        for (line in this) {
            if (len + line.length > maxChars && out.last().isNotEmpty()) { out.add(mutableListOf()); len = 0 }
            out.last() += line
            len += line.length + 1
        }
        return out
    }

    companion object {
        /**
         * Unknown JSON keys are skipped, and coerceInputValues replaces invalid values, such as
         * null for a non-null field, with the field's default.
         */
        private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

        /** Whole-line LRC metadata tags, e.g. [ti:Title] and [length:04:31]. */
        private val METADATA_TAG = Regex("^\\[[a-zA-Z]+:[^\\]]*\\]$")
        /**
         * Strips a leading tag left after the timestamps, such as an inline [ar:Name] prefix.
         */
        private val INLINE_METADATA_PREFIX = Regex("^\\[[a-zA-Z]+:[^\\]]*\\]\\s*")
        /** Lines that are only lyric-free annotations (not actual vocal / timing data). */
        private val NON_VOCAL_PLACEHOLDER = Regex(
            "^[♪♫\\s]+$|^[\\(\\[]?(instrumental|guitar solo|solo|music)[\\)\\]]?$",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Matches [mm:ss] or [mm:ss.xx]; minutes may have any number of digits.
         */
        private val TIMESTAMP = Regex("\\[(\\d+):(\\d+(?:\\.\\d+)?)]")

        /**
         * Lines with no timestamp yield nothing and placeholder-only lines are dropped; sorting by
         * time makes lines with several stamps interleave correctly.
         */
        internal fun parseSynced(lrc: String): List<LyricLine> =
            lrc.lineSequence()
                .map { it.trim() }
                .filter { !METADATA_TAG.matches(it) }
                .flatMap { line -> parseLine(line) }
                .filter { it.text.isNotBlank() && !NON_VOCAL_PLACEHOLDER.matches(it.text.trim()) }
                .sortedBy { it.timeMs }
                .toList()

        /**
         * Every timestamp on the line shares the text after the last one. Example:
         * [00:12.50][01:30]Hello gives Hello at 12500 ms and again at 90000 ms.
         */
        private fun parseLine(line: String): List<LyricLine> {
            val stamps = TIMESTAMP.findAll(line).toList()
            val text = line
                .substring(stamps.lastOrNull()?.range?.last?.plus(1) ?: 0)
                .trim()
                .let { INLINE_METADATA_PREFIX.replace(it, "") }.trim()
            return stamps.map { match ->
                val (min, sec) = match.destructured
                LyricLine(((min.toLong() * 60_000L) + (sec.toDouble() * 1000.0)).toLong(), text)
            }
        }

        /**
         * Splits the raw title into artist and title first, then derives a cleaner
         * lyrics-search query.
         */
        internal fun resolveTrackInfo(rawTitle: String, rawArtist: String): Pair<String, String> {
            // The helper returns artist first, then title.
            val (splitArtist, splitTitle) = YouTube.parseArtistAndTitle(rawTitle, rawArtist)
            var title = splitTitle.trim()
            var artist = splitArtist.trim()

            title = YouTube.cleanTitle(title)
            // Removes bracketed parts naming a source or a variant, so Song (Radio Edit) becomes
            // Song.
            title = Regex("""\s*[(\[][^)\]]*(from\s+[\"']?[^\"')\]]+[\"']?|remix|mix|version|edit|extended)[^)\]]*[)\]]""", RegexOption.IGNORE_CASE)
                .replace(title, "").trim()
            // Falls back to the split value if cleaning erased everything.
            if (title.isBlank()) title = splitTitle

            // Keeps only the first credited artist: A, B & C and A feat. B both become A.
            artist = artist
                .substringBefore(",")
                .substringBefore(" & ")
                .substringBefore(" and ")
                .substringBefore(" x ")
                .substringBefore(" feat. ")
                .substringBefore(" ft. ")
                .substringBefore(" with ")
                .removeSuffix(" - Topic")
                .removeSuffix("VEVO")
                .trim()
            // As with the title, an artist emptied by trimming reverts to the split value.
            if (artist.isBlank()) artist = splitArtist
            return title to artist
        }

        private const val USER_AGENT = "SolriRa/1.0 (personal music player; android)"
    }
}
