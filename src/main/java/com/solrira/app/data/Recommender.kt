package com.solrira.app.data

import com.solrira.app.SolriRaApp
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/** Version of the recommendations output. */
const val RECOMMENDATIONS_VERSION = 4

/**
 * Builds recommendations from listening history by blending the radios of seed tracks.
 */
object Recommender {

    private const val DAY_MS = 86_400_000L

    /** The tracks the user orbits most, with recency weighting: a track's weight
     *  halves every 30 days since it was last played. */
    fun favourites(history: List<PlayRecord>, max: Int): List<Track> {
        val now = System.currentTimeMillis()
        return history.sortedByDescending {
            // Example: 60 days old with 10 plays weighs 10 × 0.5² = 2.5, so it ranks below a track
            // with 3 plays today.
            val ageDays = (now - it.lastPlayedAt) / DAY_MS.toDouble()
            it.plays * 0.5.pow(ageDays / 30.0)
        }
            .map { it.track }.take(max)
    }

    /** Frequently-played main artists, ranked by total plays. */
    fun topArtists(history: List<PlayRecord>, max: Int): List<String> {
        // Skip artists the user has hidden.
        val visible = history.filter { !runCatching { SolriRaApp.taste.current.isHiddenArtist(it.track.artist) }.getOrDefault(false) }
        return visible.groupBy {
            // Only the first-listed main artist counts, so "A feat. B" and "A & C" add to A's
            // total.
            it.track.artist.substringBefore(",")
                .substringBefore(" & ").substringBefore(" feat. ")
                .substringBefore(" ft. ").substringBefore(" x ").trim()
        }
            .filterKeys { it.isNotBlank() }
            .mapValues { (_, records) -> records.sumOf { it.plays } }
            .entries.sortedByDescending { it.value }
            .map { it.key }.take(max)
    }

    /** Songs from a given artist, excluding the given ids. */
    suspend fun moreFrom(artist: String, exclude: Set<String>): List<Track> {
        // A failed search reads as no results rather than an error.
        val results = runCatching { YouTube.searchSongs(artist) }.getOrDefault(emptyList())
        val filtered = results
            .filter { it.artist.contains(artist, ignoreCase = true) && it.id !in exclude }
        // Even an explicit "more from this artist" path respects skip filters.
        return SolriRaApp.taste.current.filter(filtered)
    }

    /**
     * Radios are merged round-robin, so each seed gets early slots; maxPerArtist of zero or less
     * turns off the artist cap. The cohesive ordering runs before take(totalBudget), so it works on the
     * full pool.
     */
    suspend fun blend(seeds: List<Track>, exclude: Set<String>, totalBudget: Int, maxPerArtist: Int = 3): List<Track> {
        val seedIds = seeds.mapNotNull { t ->
            // Prefer an already known video id; Spotify ids are matched to a YouTube track.
            YouTube.knownVideoId(t.id) ?: runCatching {
                // Matching runs on IO. A failed match drops that seed instead of failing the whole
                // blend.
                if (t.id.startsWith("sp:")) withContext(Dispatchers.IO) {
                    YouTube.matchTrack(t.id.removePrefix("sp:"), t.title, t.artist, t.durationMs).id
                }
                else t.id
            }.getOrNull()
        }
        if (seedIds.isEmpty()) return emptyList()
        // Fetch the seeds' radios in parallel.
        val radios: List<List<Track>> = kotlinx.coroutines.coroutineScope {
            seedIds
                .map { seedVideoId ->
                    async {
                        // Try the seed's radio first; if it is empty, fall back to a
                        // vibe-aware artist search.
                        var r = runCatching { YouTube.radio(seedVideoId) }.getOrElse { emptyList() }
                        if (r.isNotEmpty()) r
                        else {
                            // seedIds holds resolved video ids, so a seed whose own id differs is
                            // found again through its known video id. A Spotify seed matched live
                            // is not found here and gets no fallback search.
                            val seed = seeds.firstOrNull { it.id == seedVideoId || YouTube.knownVideoId(it.id) == seedVideoId }
                            if (seed == null) emptyList()
                            else {
                                val vibe = MusicVibe.detectVibe(seed.title, seed.artist)
                                val query = MusicVibe.fallbackSearchQuery(seed.artist, vibe)
                                runCatching { YouTube.searchSongs(query) }.getOrElse { emptyList() }
                            }
                        }
                    }
                }
                .awaitAll()
        }
        // The taste snapshot is read once, so every candidate in this pass is judged against the
        // same skip state.
        val skips = SolriRaApp.taste.current
        val artistCount = mutableMapOf<String, Int>()
        val out = mutableListOf<Track>()

        // Round-robin across the seeds' radios.
        val longestRadio = radios.maxOfOrNull { it.size } ?: 0
        for (i in 0 until longestRadio) {
            for (r in radios) {
                val t = r.getOrNull(i) ?: continue
                if (t.id in exclude) continue                 // already recently played
                if (seedIds.contains(t.id)) continue          // don't echo a seed
                if (!skips.allows(t)) continue                // honour skip/dislike gate
                // This artist key splits only on "," and "&" and lowercases, so it is looser than
                // the grouping in topArtists; "A feat. B" counts apart from "A".
                val a = t.artist.substringBefore(",").substringBefore("&").trim().lowercase()
                val seen = artistCount[a] ?: 0
                if (maxPerArtist > 0 && seen >= maxPerArtist) continue
                // The same track can come from several radios, so the first radio to reach it
                // keeps it, and a duplicate never uses up an artist slot.
                if (out.any { it.id == t.id }) continue
                out += t; artistCount[a] = seen + 1
            }
        }
        return MusicVibe.sequenceCohesively(out, seeds.firstOrNull()).take(totalBudget)
    }

    /** Resolve a history's played track ids (raw + canonical) for freshness filtering. */
    fun playedIds(history: List<PlayRecord>): Set<String> =
        history.flatMap { listOfNotNull(it.track.id, YouTube.knownVideoId(it.track.id)) }.toSet()
}
