package com.solrira.app.data

import com.solrira.app.SolriRaApp
import java.io.File
import kotlinx.serialization.json.Json

/**
 * The "Daily Mix".
 *
 * 50 tracks blended by [Recommender] from the user's favourites, skipping the
 * most recently played ones.
 *
 * A generated mix is persisted and reused for up to 20 hours. Callers can
 * force a rebuild with `forceRefresh`.
 */
class MixRepository(private val file: File) {

    @Volatile
    private var cached: DailyMix? = null

    val current: DailyMix?
        get() = cached?.let { mix -> mix.copy(tracks = mix.tracks.filterNot { YouTube.isPoisonedVideoId(it.id, it.title) }) }

    init {
        // A missing or unreadable file leaves the cache null, which forces a rebuild on the first
        // get.
        cached = runCatching { json.decodeFromString<DailyMix>(file.readText()) }
            .getOrNull()
            ?.let { mix -> mix.copy(tracks = mix.tracks.filterNot { YouTube.isPoisonedVideoId(it.id, it.title) }) }
    }

    /**
     * Returns a fresh-or-stale mix, regenerating it when it's older than 20 hours.
     */
    suspend fun get(history: List<PlayRecord>, forceRefresh: Boolean = false): List<Track> {
        val safeHistory = history.filterNot { YouTube.isPoisonedVideoId(it.track.id, it.track.title) }
        val existing = current
        // 72_000_000 ms is 20 hours (20 × 3,600,000). A mix written under another MIX_VERSION
        // counts as stale whatever its age.
        val upToDate = existing != null && existing.version == MIX_VERSION && System.currentTimeMillis() - existing.createdAt < 72_000_000L
        if (existing != null && upToDate && !forceRefresh) {
            // The cached mix is returned only after the current taste filter runs, so it can
            // shrink between calls without a rebuild.
            return SolriRaApp.taste.current.filter(existing.tracks)
        }

        val favourites = Recommender.favourites(safeHistory, max = 8)
        // The 20 newest history entries are excluded under their stored id and any known video id,
        // so a track cannot return under an alternate id.
        val excluded = safeHistory.take(20)
            .flatMap { record -> listOfNotNull(record.track.id, YouTube.knownVideoId(record.track.id)) }
            .toSet()

        val fresh = Recommender.blend(
            seeds = favourites,
            exclude = excluded,
            totalBudget = MIX_SIZE,
            maxPerArtist = 3,
        ).filterNot { YouTube.isPoisonedVideoId(it.id, it.title) }

        // An empty blend never overwrites the saved mix; the previous tracks come back unfiltered
        // by taste, or an empty list when none exist.
        if (fresh.isEmpty()) return existing?.tracks ?: emptyList()

        save(DailyMix(tracks = fresh, createdAt = System.currentTimeMillis(), version = MIX_VERSION))
        return fresh
    }

    fun save(mix: DailyMix) {
        val safeMix = mix.copy(tracks = mix.tracks.filterNot { YouTube.isPoisonedVideoId(it.id, it.title) })
        cached = safeMix
        // Write failures are swallowed, so the mix stays in memory only until the next launch.
        runCatching { file.writeText(json.encodeToString(DailyMix.serializer(), safeMix)) }
    }

    private companion object {
        private val json = Json { ignoreUnknownKeys = true }
        const val MIX_SIZE = 50

        /** Cached mixes with a different version are rebuilt. */
        private const val MIX_VERSION = 4
    }
}
