package com.solrira.app.data

import com.solrira.app.SolriRaApp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.Json

/**
 * "Made For You" generator — blends the user's play history with YouTube
 * recommendations:
 *
 *   1. **Daily Mixes** – top vibe clusters from local plays + related YouTube
 *      tracks, interleaved with the listener's own seed tracks.
 *   2. **Discover Weekly** – up to 30 songs the listener hasn't heard yet.
 *
 * Cadence:
 *   * Daily Mixes refresh once per calendar day.
 *   * Discover Weekly refreshes once per week (weeks start on Monday).
 *
 * Both are cached as JSON files in [dir], wrapped in a `CachedMixes` envelope
 * whose key tells whether the cached mixes are still current.
 */
class MadeForYouRepository(private val dir: File) {

    private val json = Json { ignoreUnknownKeys = true }

    suspend fun dailyMixes(history: List<PlayRecord>): List<NamedMix> =
        cached("daily_mixes.json", dayKey()) {
            // Only tracks that were actually played seed the mixes.
            val validHistory = history.filter { it.plays >= 1 }
            if (validHistory.isEmpty()) return@cached emptyList()

            val clusters = MusicVibe.clusterByVibe(validHistory.map { it.track })
                .map { (type, tracks) ->
                    val plays = tracks.sumOf { t -> validHistory.firstOrNull { it.track.id == t.id }?.plays ?: 1 }
                    val uniq = tracks.distinctBy { it.id }
                    Triple(type, uniq, plays)
                }
                .sortedByDescending { it.third }

            val mixes = mutableListOf<NamedMix>()
            // At most 4 vibe mixes are made. Clusters whose related and fallback lists are both
            // empty are skipped, so ids and titles stay numbered 1, 2, 3 without gaps.
            clusters.take(4).forEach { (type, rawTracks) ->
                val artists = rawTracks
                    .groupBy { it.artist.substringBefore(",").substringBefore("&").substringBefore("feat").trim() }
                    .filterKeys { it.isNotBlank() }
                    .mapValues { (_, artistTracks) -> artistTracks.sumOf { t -> validHistory.firstOrNull { it.track.id == t.id }?.plays ?: 1 } }
                    .entries
                    .sortedByDescending { it.value }
                    .map { it.key }
                val seeds = rawTracks
                    .sortedByDescending { t -> validHistory.firstOrNull { it.track.id == t.id }?.plays ?: 1 }
                    .take(8)
                val seedIds = seeds.map { it.id }.toSet()
                val related = Recommender.blend(seeds.take(4), seedIds, totalBudget = 24, maxPerArtist = 3)
                // No recommendations: fall back to a plain search for the vibe.
                val fallback = if (related.isEmpty()) {
                    val q = MusicVibe.fallbackSearchQuery(artists.firstOrNull().orEmpty(), type)
                    runCatching { YouTube.searchSongs(q) }.getOrElse { emptyList() }
                        .filter { it.id !in seedIds }
                        .take(24)
                } else related
                if (fallback.isEmpty()) return@forEach
                val tracks = buildList {
                    var seedCounter = 0
                    // A seed goes in before related items 0, 3, 6 and so on, until the seeds run
                    // out. For example, 24 related tracks and 8 seeds give a list of 32 with seeds
                    // at positions 0, 4, 8 and so on.
                    fallback.forEachIndexed { i, t ->
                        if (i % 3 == 0 && seedCounter < seeds.size) {
                            add(seeds[seedCounter]); seedCounter++
                        }
                        add(t)
                    }
                }
                mixes += NamedMix(
                    id = "daily-${mixes.size + 1}",
                    title = "Daily Mix ${mixes.size + 1}",
                    subtitle = MusicVibe.vibeSubtitle(type, artists),
                    tracks = tracks,
                    artworkUrl = seeds.firstOrNull()?.artworkUrl ?: fallback.firstOrNull()?.artworkUrl
                )
            }

            // Backfill artist flows if the vibe clusters are thin. If
            // recommendations fail, the slot is left out.
            if (mixes.size < 3) {
                // Artist mixes are added only when fewer than 3 vibe mixes exist, and they stop at
                // 4 in total. An artist already named in a mix subtitle is skipped.
                val topArtists = Recommender.topArtists(validHistory, max = 6)
                for (artist in topArtists) {
                    if (mixes.size >= 4) break
                    if (mixes.any { it.subtitle.contains(artist, ignoreCase = true) }) continue
                    val artistTracks = validHistory
                        .filter { it.track.artist.contains(artist, ignoreCase = true) }
                        .sortedByDescending { it.plays }
                        .map { it.track }
                        .take(6)
                    if (artistTracks.isEmpty()) continue
                    val seedIds = artistTracks.map { it.id }.toSet()
                    val related = Recommender.blend(artistTracks.take(3), seedIds, 24, 3)
                    if (related.isEmpty()) continue
                    val tracks = buildList {
                        var seedCounter = 0
                        related.forEachIndexed { i, t ->
                            if (i % 3 == 0 && seedCounter < artistTracks.size) {
                                add(artistTracks[seedCounter]); seedCounter++
                            }
                            add(t)
                        }
                    }
                    mixes += NamedMix(
                        id = "daily-${mixes.size + 1}",
                        title = "Daily Mix ${mixes.size + 1}",
                        subtitle = "$artist and more",
                        tracks = tracks,
                        artworkUrl = artistTracks.first().artworkUrl
                    )
                }
            }
            mixes
        }

    /**
     * Discover Weekly: seeds from the listener's top 12 favourites (or liked
     * songs if there are none), then up to 30 tracks that were neither played
     * nor liked. Refreshes once a week.
     */
    suspend fun discoverWeekly(history: List<PlayRecord>, liked: List<Track>): NamedMix? {
        val key = weekKey()
        val mix = cached("discover_weekly.json", key) {
            val seeds = Recommender.favourites(history, max = 12).ifEmpty { liked.take(12) }
            val heard = Recommender.playedIds(history) + liked.map { it.id }
            // With maxPerArtist = 1, the result holds at most one track per artist, and anything
            // the listener has played or liked is excluded.
            val discover = Recommender.blend(seeds, heard, totalBudget = 30, maxPerArtist = 1)
            if (discover.isEmpty()) emptyList() else listOf(
                NamedMix(
                    id = "discover-weekly",
                    title = "Discover Weekly",
                    subtitle = "30 songs you haven't heard yet, new every Monday",
                    tracks = discover,
                    artworkUrl = discover.first().artworkUrl
                )
            )
        }
        // An empty result maps to null.
        return mix.firstOrNull()
    }

    /** Cache-only reads (never hit the network). Empty list = nothing cached yet. */
    fun peekDiscoverWeekly(): NamedMix? = read("discover_weekly.json")?.mixes?.firstOrNull()
    fun peekDailyMixes(): List<NamedMix> = read("daily_mixes.json")?.mixes ?: emptyList()

    // ── Disk cache ───────────────────────────────────────────────────────────

    private suspend fun cached(
        name: String,
        key: String,
        build: suspend () -> List<NamedMix>
    ): List<NamedMix> {
        val existing = read(name)
        // A cache with the current key but no mixes counts as a miss. read() drops mixes whose
        // tracks are all poisoned, so a file that had only poisoned tracks is rebuilt.
        if (existing != null && existing.key == key && existing.mixes.isNotEmpty()) {
            // Taste filtering is applied on every return, not stored, so hiding a track takes
            // effect at once without rebuilding the cache.
            return withoutHidden(existing.mixes)
        }
        val fresh = build()
        // An empty build (no history or failed recommendations) keeps whatever is on disk, even
        // under an old key, so a network failure shows stale mixes rather than nothing. Nothing is
        // written in that case, so the next call tries the build again.
        if (fresh.isEmpty()) return withoutHidden(read(name)?.mixes ?: emptyList())
        // A failed write is ignored. The fresh mixes are still returned, taste-filtered like cached
        // ones, but they will be rebuilt on the next call.
        runCatching {
            File(dir, name).writeText(json.encodeToString(CachedMixes.serializer(), CachedMixes(key, fresh)))
        }
        return withoutHidden(fresh)
    }

    private fun withoutHidden(mixes: List<NamedMix>): List<NamedMix> {
        val t = SolriRaApp.taste.current
        return mixes.map { mix ->
            mix.copy(tracks = t.filter(mix.tracks).filter { !YouTube.isPoisonedVideoId(it.id, it.title) })
        }.filter { it.tracks.isNotEmpty() }
    }

    /**
     * A missing, unreadable or malformed file yields null, which the callers treat as "nothing
     * cached".
     */
    private fun read(name: String): CachedMixes? = runCatching {
        File(dir, name).readText()
            .let { json.decodeFromString(CachedMixes.serializer(), it) }
            .let { cached -> cached.copy(mixes = cached.mixes.map { mix ->
                mix.copy(tracks = mix.tracks.filterNot { YouTube.isPoisonedVideoId(it.id, it.title) })
            }.filter { it.tracks.isNotEmpty() }) }
    }.getOrNull()

    /**
     * Changing the "v4-" prefix makes every cached file stale at once. The date uses the device's
     * default time zone, so the mixes roll over at local midnight.
     */
    private fun dayKey(): String =
        "v4-" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** Week key incorporating the year so the same week number of another year doesn't match. */
    private fun weekKey(): String {
        val cal = Calendar.getInstance()
        cal.firstDayOfWeek = Calendar.MONDAY
        // The year comes from YEAR, not the week-based year, so in the days around New Year the
        // key can pair one year with the other year's week number. Calendar.getInstance() uses the
        // default locale for minimalDaysInFirstWeek, and only firstDayOfWeek is set here.
        return "v4-${cal.get(Calendar.YEAR)}-w${cal.get(Calendar.WEEK_OF_YEAR)}"
    }
}
