/*
 * Derives up to four generated playlists from play history and from liked, downloaded and saved
 * tracks. build turns the non-seed records and the collection into track pools. smart caps each
 * pool at fifty tracks, prefixes its id and sets the shared source, and isSmart detects that
 * prefix. Pools that end up empty are dropped.
 */
package com.solrira.app.data

/** Auto-generated playlists rebuilt from listening history + the user's collection. */
object SmartPlaylists {
    const val SOURCE = "Smart playlist"
    private const val PREFIX = "smart:"
    private const val SIZE = 50
    private const val DAY_MS = 86_400_000L
    private const val FORGOTTEN_MS = 30 * DAY_MS

    fun isSmart(id: String) = id.startsWith(PREFIX)

    /**
     * @param history play records; seed plays are skipped
     * @param liked / downloaded / playlists to mine for pools
     * @param playedIds ids known to have been played (fallback for "forgotten" and "never played")
     */
    fun build(
        liked: List<Track>,
        playlists: List<SavedPlaylist>,
        history: List<PlayRecord>,
        downloaded: List<Track>,
        playedIds: Set<String>,
        now: Long = System.currentTimeMillis(),
    ): List<SavedPlaylist> {
        val hist = history.filter { !it.seed }
        val collection = (liked + playlists.flatMap { it.tracks }).distinctBy { it.id }
        // If a track id appears more than once in history, the later record's timestamp wins.
        val lastAt = hist.associate { it.track.id to it.lastPlayedAt }

        val mostPlayed = hist
            .filter { it.plays >= 2 }
            .sortedByDescending { it.plays }
            .map { it.track }

        // Round-robin merge so liked and downloaded both stay represented.
        val recentlyAdded = buildList {
            // The loop runs over at most SIZE indices, so up to 100 tracks go in before dedup; for
            // example, 3 liked and 5 downloaded give L0,D0,L1,D1,L2,D2,D3,D4.
            for (i in 0 until maxOf(liked.size, downloaded.size).coerceAtMost(SIZE)) {
                liked.getOrNull(i)?.let { add(it) }
                downloaded.getOrNull(i)?.let { add(it) }
            }
        }.distinctBy { it.id }

        val frequent = hist
            .filter { it.plays >= 3 || it.track.id in liked.map { t -> t.id }.toSet() }
            .sortedByDescending { it.plays }
            .map { it.track }
        val forgotten = (frequent + liked.filter { it.id in playedIds })
            .distinctBy { it.id }
            .filter { (now - (lastAt[it.id] ?: 0L)) > FORGOTTEN_MS }

        // A track is excluded if it is in playedIds or has a non-seed history record.
        val neverPlayed = collection.filterNot { it.id in playedIds || it.id in lastAt }

        return listOf(
            smart("most-played", "Most played", mostPlayed),
            smart("recently-added", "Recently added", recentlyAdded),
            smart("forgotten", "Forgotten favourites", forgotten),
            smart("never-played", "Never played", neverPlayed),
        ).filter { it.tracks.isNotEmpty() }
    }

    /**
     * The artwork comes from the first track, and the trailing 0L is passed positionally.
     */
    private fun smart(id: String, name: String, tracks: List<Track>) = SavedPlaylist(
        id = PREFIX + id,
        name = name,
        source = SOURCE,
        url = "",
        imageUrl = tracks.firstOrNull()?.artworkUrl,
        tracks = tracks.take(SIZE),
        0L,
    )
}
