package com.solrira.app.data

import android.content.SharedPreferences
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.playlist.PlaylistInfo
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.services.youtube.YoutubeService
import org.schabi.newpipe.extractor.stream.AudioTrackType
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType

/**
 * Scraping of YouTube without account (no API key, InnerTube handled by NewPipeExtractor):
 * - YouTube Music (music.*) for search — clean database of songs.
 * - Audio stream extraction + playable URL when playing.
 * - Cache of audio URLs keyed by videoId until the stream's `expire` time.
 * - Spotify → YouTube match (cache keyed by spotify id): differentiates versions
 * slowed / sped up / remix and rejects poisoned videos.
 */
object YouTube {

    internal lateinit var http: OkHttpClient
        private set

    internal val service: YoutubeService get() = ServiceList.YouTube

    // Matches are persisted in SharedPreferences. Versioned: bump to clear stale ones.
    private var matchStore: SharedPreferences? = null

    // Spotify id → "videoId|title"
    private val matches = ConcurrentHashMap<String, String>()

    /** Video ids that are never served as matches unless the requested title asks for them. */
    val POISONED_VIDEO_IDS: Set<String> = setOf(
        "jWlBU7AijDE", "SFewjgkAcbc", "-tnniFRUMis", "BKveACLUFbU", "i86Ei6BYPag",
        "xu82LR_KRiU", "xj_Kw-w23tQ", "EmLNsOEBn_k", "QreSEnugpkQ", "hIVm_ML0eao"
    )

    /** Video ids found to be poisoned while resolving streams. */
    val POISONED_DYNAMIC_IDS: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    fun addPoisonedVideoId(videoId: String) {
        if (videoId.isNotBlank()) POISONED_DYNAMIC_IDS.add(videoId)
    }

    /**
     * True when [videoId] must not be used. Some poisoned ids stay allowed when
     * [requestedTitle] itself names the song they belong to.
     */
    fun isPoisonedVideoId(videoId: String, requestedTitle: String = ""): Boolean {
        // A blank id can never be played or cached, so it always counts as poisoned.
        if (videoId.isBlank()) return true
        val requested = requestedTitle.lowercase()
        val asksForBuzeira = requested.contains("tipo") || requested.contains("buzeira") || requested.contains("insta")
        val asksForAndaaz = requested.contains("andaaz") || requested.contains("karam")
        // An id flagged at runtime is allowed back when the request names either song group. The
        // fixed list below allows only one group per id.
        if (videoId in POISONED_DYNAMIC_IDS) return !asksForBuzeira && !asksForAndaaz
        // These two fixed ids are allowed only when the request names the andaaz/karam song. Every
        // other fixed id is allowed only by the buzeira/tipo/insta words.
        if (videoId == "jWlBU7AijDE" || videoId == "SFewjgkAcbc") return !asksForAndaaz
        return videoId in POISONED_VIDEO_IDS && !asksForBuzeira
    }

    internal var locale: Locale = Locale.US
        private set

    /**
     * Initialize the YouTube scraping stack.
     * Sets up OkHttpClient for downloading, configures NewPipeExtractor with locale/country
     * (affects search results for regional content), and loads persisted Spotify→YouTube mappings
     * from the matchStore to avoid re-resolving the same song across app restarts.
     * An outdated store is cleared; mappings whose video is shared by several songs or poisoned are dropped.
     *
     * @param client OkHttpClient instance for HTTP requests.
     * @param matchStore SharedPreferences for persisting Spotify→YouTube match cache.
     * @param locale User's locale (defaults to system locale; affects search language and region).
     */
    fun init(
        client: OkHttpClient,
        matchStore: SharedPreferences? = null,
        locale: Locale = Locale.getDefault()
    ) {
        http = client
        this.locale = locale
        NewPipe.init(
            NewPipeDownloader(client),
            Localization.fromLocale(locale),
            ContentCountry(locale.country.ifBlank { "US" })
        )
        YouTube.matchStore = matchStore
        // A missing store reads as version 0. That case clears the in-memory map, and the store
        // clear does nothing because there is no store. A store below 105 is wiped and stamped, so
        // old matches are never loaded.
        if ((matchStore?.getInt("cache_cleared_version", 0) ?: 0) < 105) {
            matchStore?.edit()?.clear()?.putInt("cache_cleared_version", 105)?.apply()
            matches.clear()
        } else {
            val videoIdCounts = mutableMapOf<String, Int>()
            matchStore?.all?.forEach { (key, value) ->
                if (value is String && key.isNotBlank() && value.isNotBlank() && key != "cache_cleared_version") {
                    val videoId = value.substringBefore("|")
                    videoIdCounts[videoId] = (videoIdCounts[videoId] ?: 0) + 1
                }
            }
            // A video id shared by two or more Spotify ids is treated as corrupt, and every entry
            // pointing at it is dropped. For example, A→x|t1 and B→x|t2 both go, while C→y stays.
            // Fixed poisoned ids are dropped the same way.
            val corruptVideoIds = videoIdCounts.filter { it.value > 1 }.keys + POISONED_VIDEO_IDS
            val editor = matchStore?.edit()
            // An entry stored under an empty key can never be looked up, so it is removed
            // outright.
            editor?.remove("")
            // This second pass reads the store again. Only entries that survive the corrupt filter
            // reach the in-memory map.
            matchStore?.all?.forEach { (spotifyId, value) ->
                if (value is String && spotifyId.isNotBlank() && value.isNotBlank() && spotifyId != "cache_cleared_version") {
                    val videoId = value.substringBefore("|")
                    if (videoId in corruptVideoIds) {
                        editor?.remove(spotifyId)
                    } else {
                        matches[spotifyId] = value
                    }
                }
            }
            editor?.apply()
        }
    }

    // =====================================================================
    //                             SEARCH
    // =====================================================================

    /**
     * Search songs on YouTube Music.
     * Calls [searchSongsBlocking] on an IO coroutine dispatcher to avoid blocking
     * the main thread on network I/O.
     *
     * @param query Search term (artist, song title, or combination).
     * @return List of [Track] objects representing search results.
     */
    suspend fun searchSongs(query: String): List<Track> = withContext(Dispatchers.IO) { searchSongsBlocking(query) }

    /**
     * Blocking implementation of song search using YouTube Music.
     * Adds the `music_videos` category if `music_songs` returns fewer than 3 results,
     * and searches without a category if both are empty.
     * Filters out poisoned video IDs and junk uploads.
     *
     * @param query Search term.
     *
     * Algorithm:
     * 1) Calls SearchInfo with the music_songs category.
     * 2) Filters out poisoned IDs.
     * 3) If it is a version query, re-ranks.
     * 4) Fallback from musicSongs → musicVideos → raw search (no category).
     * 5) Deduplicates by artist+title.
     *
     * @return List of Track objects.
     */
    internal fun searchSongsBlocking(query: String): List<Track> {
        val trimmed = query.trim()
        if (trimmed.isBlank()) return emptyList()

        val isVersionQuery = isVersionQuery(trimmed)

        val songHandler = service.searchQHFactory.fromQuery(
            trimmed,
            listOf("music_songs"),
            ""
        )
        val songResults = runCatching {
            SearchInfo.getInfo(service, songHandler).relatedItems
                .mapNotNull { it.toTrack(trimmed) }
                .filterNot { isPoisonedVideoId(it.id) }
                .filterNot { isUnwantedVideoJunk(it, trimmed) }
        }.getOrDefault(emptyList())

        val orderedSongResults = if (isVersionQuery) rankVersionResults(songResults, trimmed) else songResults
        val dedupedSongResults = deduplicateTracks(orderedSongResults)
        // Three distinct song results are treated as enough, and the video search is skipped.
        if (dedupedSongResults.size >= 3) return dedupedSongResults

        val videoHandler = service.searchQHFactory.fromQuery(
            trimmed,
            listOf("music_videos"),
            ""
        )
        val videoResults = runCatching {
            SearchInfo.getInfo(service, videoHandler).relatedItems
                .mapNotNull { it.toTrack(trimmed) }
                .filterNot { isPoisonedVideoId(it.id) }
                .filterNot { isUnwantedVideoJunk(it, trimmed) }
        }.getOrDefault(emptyList())

        // The search without a category runs only when the song and video searches together return
        // nothing.
        val raw = (orderedSongResults + videoResults)
            .distinctBy { it.id }
            .takeIf { it.isNotEmpty() }
            ?: run {
                val handler = service.searchQHFactory.fromQuery(trimmed, emptyList(), "")
                runCatching {
                    SearchInfo.getInfo(service, handler).relatedItems
                        .mapNotNull { it.toTrack(trimmed) }
                        .filterNot { isPoisonedVideoId(it.id) }
                        .filterNot { isUnwantedVideoJunk(it, trimmed) }
                }.getOrDefault(emptyList())
            }

        return deduplicateTracks(if (isVersionQuery) rankVersionResults(raw, trimmed) else raw)
    }

    /**
     * Removes duplicate tracks by normalized (artist, title) key, preferring the one with artwork.
     * Used to consolidate search results from multiple YouTube search sources (songs, videos, etc.).
     *
     * @param tracks List of tracks possibly containing duplicates (same song across different sources).
     * @return Deduplicated list with unique (artist, title) combinations.
     */
    internal fun deduplicateTracks(tracks: List<Track>): List<Track> {
        val map = mutableMapOf<String, Track>()
        for (track in tracks) {
            val key = canonicalTrackKey(track)
            if (key.isBlank()) {
                // A track whose key is blank is kept under its own id, so it is never merged with
                // another.
                map[track.id] = track
                continue
            }
            val existing = map[key]
            if (existing == null) {
                map[key] = track
            } else {
                // Prefer track with artwork
                if (existing.artworkUrl.isNullOrBlank() && !track.artworkUrl.isNullOrBlank()) {
                    // The replacement keeps the slot of the first duplicate, because the map
                    // preserves insertion order. Ranking order survives deduplication.
                    map[key] = track
                }
            }
        }
        return map.values.toList()
    }

    internal fun canonicalTrackKey(track: Track): String {
        // Normalize artist: lowercase, trim, remove "- Topic" and "VEVO" suffixes, take first segment
        val rawArtist = track.artist.lowercase().trim()
            .removeSuffix(" - topic").removeSuffix("vevo").trim()
        val primaryArtist = rawArtist.split(Regex("[,&]|\\bfeat\\.?|\\bft\\.?|\\bx\\b", RegexOption.IGNORE_CASE)).firstOrNull()?.trim() ?: ""
        val normalizedArtist = primaryArtist.filter { it.isLetterOrDigit() }

        // Normalize title: remove featured artist mentions, clean up tags, lowercase, filter non-alphanumeric
        var title = cleanTitle(track.title)
        title = title.replace(Regex("(?i)\\s+feat\\.?.*$"), "")
        title = title.replace(Regex("(?i)\\s+ft\\.?.*$"), "")
        title = title.replace(Regex("(?i)\\s+with\\s+.*$"), "")
        val normalizedTitle = title.lowercase().trim().filter { it.isLetterOrDigit() }

        if (normalizedTitle.isBlank()) return ""

        // If title starts with artist name, strip the artist prefix (e.g. "Artist Song" → "Song")
        var effectiveTitle = normalizedTitle
        // The prefix is stripped only when a title remains after it, so a song named exactly after
        // its artist keeps its key.
        if (normalizedArtist.isNotBlank() && effectiveTitle.startsWith(normalizedArtist) && effectiveTitle.length > normalizedArtist.length) {
            effectiveTitle = effectiveTitle.removePrefix(normalizedArtist)
        }

        return if (normalizedArtist.isNotBlank() && normalizedArtist != "unknownartist") {
            "$normalizedArtist|$effectiveTitle"
        } else {
            // Unknown artist: include rounded duration to differentiate songs with same title
            "unknown|$effectiveTitle|${track.durationMs / 10000}"
        }
    }

    internal fun isRawItemJunk(
        rawTitle: String,
        rawUploader: String?,
        query: String = ""
    ): Boolean {
        val title = rawTitle.trim()
        val uploader = (rawUploader ?: "").trim()
        val lowerTitle = title.lowercase()
        val lowerUploader = uploader.lowercase()

        val qLower = query.trim().lowercase()
        val queryIsCover = qLower.contains("cover")
        val queryIsKaraoke = qLower.contains("karaoke") || qLower.contains("instrumental")
        val queryIsMashup = qLower.contains("mashup") || qLower.contains(" x ")

        // Blacklisted Covers
        if (!queryIsCover) {
            if (Track.COVER_TITLE_REGEX.containsMatchIn(lowerTitle)) return true
            // Family Singers
            if (lowerUploader.contains("family singers")) return true
            // Boyce Avenue
            if (lowerUploader.contains("boyce avenue")) return true
        }

        // Karaoke / Instrumental
        if (!queryIsKaraoke) {
            if (Track.KARAOKE_TITLE_REGEX.containsMatchIn(lowerTitle) ||
                Regex("\\binstrumental\\b").containsMatchIn(lowerTitle)) return true
            if (lowerUploader.contains("karaoke") || 
                lowerUploader.contains("karaokeys") || 
                lowerUploader.contains("sing2piano")) return true
        }

        // Blacklisted Channels / Artists (e.g. Bongo Cat, K.K. Slider)
        if (lowerTitle.contains("bongo cat") || lowerUploader.contains("bongo cat") ||
            lowerTitle.contains("k.k. slider") || lowerUploader.contains("k.k. slider") ||
            lowerTitle.contains("kk slider") || lowerUploader.contains("kk slider")) return true
        
        if (!queryIsMashup && lowerTitle.contains(" x ") && !lowerTitle.contains("hunter x hunter") && !lowerTitle.contains("spy x family")) return true

        // Blacklisted Edit Channels / Accounts
        if (lowerUploader.contains("tommymuzzic")) return true
        val uploaderCore = lowerUploader.removeSuffix(" - topic").removeSuffix("vevo").trim()
        if (Track.EDIT_CHANNEL_REGEX.containsMatchIn(uploaderCore)) return true

        // Junk Artist Keywords
        if (Track.JUNK_ARTIST_KEYWORDS.any { uploaderCore.contains(it) }) return true

        return false
    }

    internal fun isUnwantedVideoJunk(
        track: Track,
        query: String = ""
    ): Boolean {
        val qLower = query.lowercase().trim()
        val title = track.title.lowercase().trim()
        val artist = track.artist.lowercase().trim()

        val queryIsCover = qLower.contains("cover")
        val queryIsKaraoke = qLower.contains("karaoke") || qLower.contains("instrumental")
        val queryIsMashup = qLower.contains("mashup") || qLower.contains(" x ")

        // Blacklisted Covers
        if (!queryIsCover) {
            if (Track.COVER_TITLE_REGEX.containsMatchIn(title)) return true
            if (artist.contains("cover") || artist.contains("covers")) return true
            // Family Singers
            if (artist.contains("family singers")) return true
            // Boyce Avenue
            if (artist.contains("boyce avenue")) return true
        }

        // Karaoke / Instrumental
        if (!queryIsKaraoke) {
            if (Track.KARAOKE_TITLE_REGEX.containsMatchIn(title) ||
                Regex("\\binstrumental\\b").containsMatchIn(title)) return true
            if (artist.contains("karaoke") || 
                artist.contains("karaokeys") || 
                artist.contains("sing2piano")) return true
        }

        // Blacklisted Channels / Artists (e.g. Bongo Cat, K.K. Slider)
        if (artist.contains("bongo cat") || title.contains("bongo cat") ||
            artist.contains("k.k. slider") || artist.contains("kk slider") ||
            title.contains("k.k. slider") || title.contains("kk slider")) return true
        
        if (!queryIsMashup && title.contains(" x ") && !title.contains("hunter x hunter") && !title.contains("spy x family")) return true

        // Blacklisted Edit Channels / Accounts
        if (artist.contains("tommymuzzic")) return true

        // Blacklisted Artists
        if (Track.BANNED_ARTISTS.contains(artist)) return true

        return false
    }

    /**
     * Search for songs only on YouTube Music.
     *
     * @param query Search term.
     * @return List of [Track] objects from the "music_songs" category.
     */
    internal fun searchSongsOnly(query: String): List<Track> {
        val handler = service.searchQHFactory.fromQuery(
            query.trim(),
            listOf("music_songs"),
            ""
        )
        return runCatching { SearchInfo.getInfo(service, handler).relatedItems.mapNotNull { it.toTrack(query) } }
            .getOrDefault(emptyList())
    }

    /**
     * Search for music videos only on YouTube Music.
     *
     * @param query Search term.
     * @return List of [Track] objects from the "music_videos" category.
     */
    internal fun searchVideosOnly(query: String): List<Track> {
        val handler = service.searchQHFactory.fromQuery(
            query.trim(),
            listOf("music_videos"),
            ""
        )
        return runCatching { SearchInfo.getInfo(service, handler).relatedItems.mapNotNull { it.toTrack(query) } }
            .getOrDefault(emptyList())
    }

    // =====================================================================
    //                     PLAYLIST / TRACK RADIO
    // =====================================================================

    /**
     * Fetch a YouTube playlist (up to [MAX_PLAYLIST_SIZE] entries) on an IO coroutine dispatcher.
     *
     * @param url YouTube playlist URL (e.g. "https://music.youtube.com/playlist?list=PLxxx").
     * @return Pair of playlist name and its tracks.
     */
    suspend fun playlist(url: String): Pair<String, List<Track>> = withContext(Dispatchers.IO) {
        val info = PlaylistInfo.getInfo(service, url)
        val tracks = info.relatedItems.mapNotNull { it.toTrack() }.toMutableList()
        var page = info.nextPage
        // Paging stops once 1000 tracks are reached. The last page can overshoot, so take trims
        // the list.
        while (Page.isValid(page) && tracks.size < MAX_PLAYLIST_SIZE) {
            val more = PlaylistInfo.getMoreItems(service, url, page)
            tracks += more.items.mapNotNull { it.toTrack() }
            page = more.nextPage
        }
        info.name to tracks.take(MAX_PLAYLIST_SIZE)
    }

    private const val MAX_PLAYLIST_SIZE = 1000

    /**
     * Resolves full details of a single known video/track by videoId.
     * Blocking operation — call from IO dispatcher.
     *
     * @param videoId YouTube video ID (11 characters, e.g. "dQw4w9WgXcQ").
     */
    fun trackBlocking(videoId: String): Track {
        val info = StreamInfo.getInfo(service, watchUrl(videoId))
        val (artist, title) = parseArtistAndTitle(info.name, info.uploaderName)
        return Track(
            id = videoId,
            title = title,
            artist = artist,
            durationMs = info.duration.coerceAtLeast(0) * 1000,
            artworkUrl = artwork(info.thumbnails)
        )
    }

    // =====================================================================
    //                  TRACK / URL → METADATA
    // =====================================================================

    /**
     * Fetches metadata for a single video.
     * Calls [trackBlocking] on an IO coroutine dispatcher.
     *
     * @param videoId YouTube video ID (11 characters).
     */
    suspend fun track(videoId: String): Track = withContext(Dispatchers.IO) { trackBlocking(videoId) }

    /**
     * Extracts the 11-character video ID from a YouTube link.
     *
     * @param link YouTube URL (watch, shorts, or youtu.be format).
     */
    fun videoIdIn(link: String): String? = VIDEO_ID.find(link)?.groupValues?.get(1)

    // =====================================================================
    //                     AUTO RADIO ("from song" like automix)
    // =====================================================================

    /**
     * A radio of the seed video, loaded on an IO coroutine dispatcher: YouTube Music's watch-next,
     * the RDAMVM mix, artist / vibe / title searches, then a general fallback (data/YouTubeRadio.kt).
     *
     * @param videoId Seed video ID (the song that started the radio).
     */
    suspend fun radio(videoId: String): List<Track> = withContext(Dispatchers.IO) {
        com.solrira.app.data.radio(videoId)
    }

    // =====================================================================
    //                             CHARTS
    // =====================================================================

    private const val GLOBAL_CHART = "https://music.youtube.com/playlist?list=PL4fGSI1pDJn6puJdseH2Rt9sMvt9E2M4i"

    /**
     * Chart playlist of the given country, resolved to songs through [Charts.songs].
     * Falls back to the global chart when no playlist is known for the country.
     */
    suspend fun countryChart(
        countryName: String,
        limit: Int = 100,
        wait: Boolean = true
    ): Pair<String, List<Track>> = withContext(Dispatchers.IO) {
        com.solrira.app.data.countryChart(countryName, limit, wait) ?: chartAsSongs(GLOBAL_CHART, limit, wait)
    }

        // =====================================================================
        //                             GLOBAL CHART
        // =====================================================================

        /**
         * Fetches the global chart playlist and resolves it to songs through [Charts.songs].
         *
         * @param limit maximum number of tracks to return.
         * @return A pair where the first item is the playlist title and the second is the list of [Track] objects.
         */
        suspend fun globalChart(
                limit: Int = 100,
                wait: Boolean = true
        ): Pair<String, List<Track>> {
                return chartAsSongs(GLOBAL_CHART, limit, wait)
        }

    internal suspend fun chartAsSongs(
        url: String,
        limit: Int,
        wait: Boolean
    ): Pair<String, List<Track>> {
        val (label, raw) = playlist(url)
        return label to Charts.songs(url, raw, limit, wait)
    }

    // =====================================================================
    //                        AUDIO URL + CACHE
    // =====================================================================

    /**
     * Playable stream URL with the HTTP headers it needs and the time it expires.
     */
    class AudioSource(val url: String, val headers: Map<String, String>, val expiresAtMs: Long)

    private val audioSources = ConcurrentHashMap<String, AudioSource>()

    /**
     * Retrieve a streamable audio URL + HTTP headers for a YouTube video.
     * Results are cached per videoId (and mp4/bitrate variant) for the stream's `expire` window
     * (minus a 60s safety margin); re-resolution happens only when the cached URL is
     * near expiry. Prefers progressive HTTP streams of the original audio track and the
     * highest bitrate within [maxKbps].
     *
     * @param videoId YouTube video ID.
     * @param preferMp4 Prefer M4A streams.
     * @param maxKbps Maximum bitrate limit (defaults to unlimited).
     * @param requestedTitle Title the caller expects; a stream of a different version or song is rejected.
     */
    fun audioSource(videoId: String, preferMp4: Boolean = false, maxKbps: Int = Int.MAX_VALUE, requestedTitle: String = ""): AudioSource {
        /**
         * preferMp4 takes priority over maxKbps in the key. preferMp4 with 128 gives "id:mp4", an
         * unlimited request gives the bare "id", and 128 alone gives "id:128". invalidate removes
         * all three shapes.
         */
        val cacheKey = when {
            preferMp4 -> "$videoId:mp4"
            maxKbps == Int.MAX_VALUE -> videoId
            else -> "$videoId:$maxKbps"
        }
        /**
         * A cached URL is reused only if at least 60 s of life remain, so playback does not start
         * on a URL that is about to expire.
         */
        audioSources[cacheKey]
            ?.takeIf { it.expiresAtMs > System.currentTimeMillis() + 60_000L }
            ?.let { return it }

        val info = StreamInfo.getInfo(service, watchUrl(videoId))
        
        // Reject known poisoned uploads unless the requested title itself asks for them
        val infoNameLower = info.name?.lowercase() ?: ""
        /**
         * Here the match is on the stream's real title, unlike isPoisonedVideoId, which only sees
         * ids. A hit also flags the id for later searches.
         */
        val isInfoBuzeira = infoNameLower.contains("buzeira") || infoNameLower.contains("tipo insta")
        val isInfoAndaazKaram = infoNameLower.contains("andaaz") && infoNameLower.contains("karam")
        
        val queryLower = requestedTitle.lowercase()
        val isQueryBuzeira = queryLower.contains("buzeira") || queryLower.contains("tipo insta")
        val isQueryAndaazKaram = queryLower.contains("andaaz") && queryLower.contains("karam")
        
        /**
         * The check is done before streams are picked, so a poisoned or mismatched video never
         * reaches the cache.
         */
        if ((isInfoBuzeira && !isQueryBuzeira) || (isInfoAndaazKaram && !isQueryAndaazKaram)) {
            addPoisonedVideoId(videoId)
            audioSources.remove(cacheKey)
            throw ExtractionException("Poisoned video detected: ${info.name}")
        }

        // CRITICAL: Check if the actual playing video matches the requested title!
        // This strictly anchors the stream to the matched video ID and avoids query-based mismatches.
        if (requestedTitle.isNotBlank() && isStreamMismatch(requestedTitle, info.name ?: "")) {
            audioSources.remove(cacheKey)
            throw ExtractionException("Mismatched video detected for \"$requestedTitle\": playing \"${info.name}\"")
        }

        val allAudio = info.audioStreams
            .filter { it.isUrl && !it.content.isNullOrBlank() }
        val directAudio = allAudio
            .filter { it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
            .ifEmpty { allAudio }
        val nonDescriptiveAudio = directAudio
            .filter { it.audioTrackType == null || it.audioTrackType == AudioTrackType.ORIGINAL }
            .ifEmpty { directAudio }
        val webSafeAudio = if (preferMp4) {
            nonDescriptiveAudio.filter { it.format == MediaFormat.M4A }.ifEmpty { nonDescriptiveAudio }
        } else {
            nonDescriptiveAudio
        }.ifEmpty { allAudio }
        /**
         * An unknown bitrate (0 or negative) is outside 1..maxKbps, so such streams only appear
         * through the fallbacks below.
         */
        val inBudget = webSafeAudio.filter { it.averageBitrate in 1..maxKbps }
        val stream = inBudget.maxByOrNull { it.averageBitrate }
            ?: webSafeAudio.let {
                // When nothing fits the budget, an unlimited request takes the highest bitrate. A
                // capped request takes the lowest, which is the closest to staying under the cap.
                if (maxKbps == Int.MAX_VALUE) it.maxByOrNull { s -> s.averageBitrate }
                else it.minByOrNull { s -> s.averageBitrate }
            }
            ?: webSafeAudio.firstOrNull()
            ?: throw ExtractionException("No playable audio stream for $videoId")
        val url = stream.content
        val expireSec = EXPIRE_PARAM.find(url)?.groupValues?.get(1)?.toLongOrNull()
        /**
         * The expire parameter is in Unix seconds, so it is multiplied by 1000 to get
         * milliseconds. A URL without it is trusted for one hour from now.
         */
        val expiresAt = expireSec?.let { it * 1000L } ?: (System.currentTimeMillis() + 60L * 60 * 1000)

        val source = AudioSource(url, streamHeaders(url), expiresAt)
        audioSources[cacheKey] = source
        return source
    }

    /**
     * Removes cached audio source URLs for a track (forcing re-resolution on the next load).
     * Also removes cached Spotify→YouTube match if the mediaId is a Spotify ID (prefixed "sp:").
     *
     * @param mediaId The media ID to invalidate: `"videoId|title"`,
     * Spotify ID (`"sp:…"`), or plain YouTube video ID.
     */
    fun invalidate(mediaId: String) {
        val videoId = knownVideoId(mediaId)
        if (videoId != null) {
            // This removes every cached variant of the video: the bare id, "id:mp4" and
            // "id:<kbps>".
            audioSources.keys.removeAll { key -> key == videoId || key.startsWith("$videoId:") }
        }
        if (mediaId.startsWith("sp:")) {
            val spotifyId = mediaId.removePrefix("sp:")
            matches.remove(spotifyId)
            matchStore?.edit()?.remove(spotifyId)?.apply()
        }
    }

    /**
     * Extracts the YouTube video ID from any supported format.
     *
     * `"sp:…"`      → look up the given Spotify track's cached YouTube match.
     * `"videoId|title"` → return the part before "|".
     * bare `videoId` → return it directly.
     * blank or poisoned ID → return null.
     *
     * @param mediaId The media ID in any of the formats above.
     * @return The YouTube video ID, or null if it cannot be determined.
     */
    fun knownVideoId(mediaId: String): String? {
        if (mediaId.isBlank()) return null
        if (mediaId.startsWith("sp:")) {
            val spotifyId = mediaId.removePrefix("sp:")
            // A cached match is read only from memory. An empty Spotify id, a blank stored id or a
            // poisoned id yields null instead of a stale video.
            return spotifyId.takeIf { it.isNotBlank() }?.let { matches[it] }?.substringBefore("|")?.takeIf {
                it.isNotBlank() && !isPoisonedVideoId(it)
            }
        }
        // The "videoId|title" and bare forms are handled alike, because substringBefore returns
        // the whole string when there is no "|".
        return mediaId.substringBefore("|").takeIf { !isPoisonedVideoId(it) }
    }

    /**
     * Snapshot of all Spotify→YouTube matches currently cached (in-memory copy).
     */
    fun exportMatches(): Map<String, String> = HashMap(matches)

    /**
     * Bulk-import Spotify→YouTube matches from an external source.
     * Only imports entries that aren't already cached and don't point to a poisoned video.
     *
     * @param imported Map of (spotifyId → "videoId|title") pairs to import.
     */
    fun importMatches(imported: Map<String, String>) {
        val editor = matchStore?.edit()
        imported.forEach { (spotifyId, value) ->
            val videoId = value.substringBefore("|")
            if (spotifyId.isBlank() || videoId.isBlank() || isPoisonedVideoId(videoId)) return@forEach
            // Existing matches win. Only entries newly added to memory are written to the store,
            // so memory and store stay in step.
            if (matches.putIfAbsent(spotifyId, value) == null) {
                editor?.putString(spotifyId, value)
            }
        }
        editor?.apply()
    }

    /**
     * Search-match a Spotify track to its best YouTube Music equivalent.
     * Uses semantic version detection (slowed/sped up/remix) and title token scoring to find
     * the correct version. Caches result so future calls are instant.
     * Blocking — call off the main thread.
     *
     * @param spotifyId Unique Spotify track identifier (used as cache key).
     * @param title Track title.
     * @param artist Artist name(s).
     * @param durationMs Track duration in milliseconds (used to match video duration).
     * @return YouTube Music video ID.
     */
    fun matchSpotify(spotifyId: String, title: String, artist: String = "", durationMs: Long = 0L): String {
        val trimmedId = spotifyId.takeIf { it.isNotBlank() }
        trimmedId?.let { matches[it] }?.let { cached ->
            val videoId = cached.substringBefore("|")
            // A value with no "|" has no title, so titleMatches stays false and the cached entry
            // is discarded and searched again.
            val cachedTitle = if (cached.contains("|")) cached.substringAfter("|") else ""
            
            var titleMatches = false
            if (cachedTitle.isNotBlank()) {
                val normalizedCached = normalize(cachedTitle)
                val normalizedRequested = normalize(title)
                val normalizedCore = normalize(coreTitle(title))
                
                // The stored title is the request's clean title, so the comparison runs against
                // both the full request and its core. For example, "Song (Slowed)" is accepted
                // against a stored "Song (Slowed)" or "Song".
                titleMatches = normalizedCached == normalizedRequested || normalizedCached == normalizedCore
            }

            // For a version request every speed/remix flag must agree. A plain request rejects any
            // cached title that looks like a version.
            val versionMatches = if (isVersionQuery(title)) {
                isSlowed(title) == isSlowed(cachedTitle) &&
                isUltraOrSuperSlowed(title) == isUltraOrSuperSlowed(cachedTitle) &&
                isSpedUp(title) == isSpedUp(cachedTitle) &&
                isFast(title) == isFast(cachedTitle) &&
                isRemix(title) == isRemix(cachedTitle)
            } else {
                !isVersionQuery(cachedTitle)
            }
            
            if (titleMatches && versionMatches && videoId.isNotBlank() && !isPoisonedVideoId(videoId, title)) {
                return videoId
            } else {
                // A cache entry that fails is removed from both memory and store before searching,
                // so a bad match is not served again if the search throws.
                matches.remove(spotifyId)
                matchStore?.edit()?.remove(spotifyId)?.apply()
            }
        }
        return searchMatch(spotifyId, title, artist, durationMs).id
    }

    /**
     * Manually update a cached Spotify→YouTube match. Adds the title to the cache
     * for detecting future title changes that invalidate the cache.
     *
     * @param spotifyId Unique Spotify track identifier (cache key).
     * @param videoId The YouTube video ID (anything after "|" is ignored).
     * @param title Optional: current title to detect cache invalidation when title changes.
     */
    fun updateMatch(spotifyId: String, videoId: String, title: String = "") {
        val cleanVideoId = videoId.substringBefore("|")
        if (spotifyId.isBlank() || cleanVideoId.isBlank() || isPoisonedVideoId(cleanVideoId, title)) return
        // Include title so matchSpotify() can detect cache invalidation
        val value = if (title.isNotBlank()) "$cleanVideoId|${title.trim()}" else cleanVideoId
        matches[spotifyId] = value
        matchStore?.edit()?.putString(spotifyId, value)?.apply()
    }

    /**
     * Runs the matching search without reading or writing the match cache.
     * Throws [ExtractionException] if no match is found.
     *
     * @param title Track title.
     * @param artist Artist name.
     * @param durationMs Duration in milliseconds.
     */
    fun searchMatchStrict(title: String, artist: String = "", durationMs: Long = 0L): Track {
        // An empty Spotify id makes searchMatch skip the cache write.
        return searchMatch("", title, artist, durationMs)
    }

    /**
     * Coroutine wrapper for synchronous Spotify match logic.
     * Automatically runs on IO dispatcher.
     *
     * @param spotifyId Unique Spotify identifier.
     * @param title Track title.
     * @param artist Artist name.
     * @param durationMs Duration in milliseconds.
     * @return [Track] with YouTube Music id, artist, title, duration, and artwork.
     */
    suspend fun matchTrack(spotifyId: String, title: String, artist: String, durationMs: Long): Track = withContext(Dispatchers.IO) {
        searchMatch(spotifyId, title, artist, durationMs)
    }

    /**
     * Title without tags, brackets, featured artists, "- from …" tails and a trailing version segment.
     */
    internal fun coreTitle(title: String): String {
        val stripped = cleanTitle(title)
            .replace(Regex("""\s*[(\[][^)\]]*[)\]]"""), "")
            .replace(Regex("(?i)\\s+feat\\.?.*$"), "")
            .replace(Regex("(?i)\\s+ft\\.?.*$"), "")
            .replace(Regex("(?i)\\s+with\\s+.*$"), "")
            .replace(Regex("""\s*[-–—]\s*from\s+.*$""", RegexOption.IGNORE_CASE), "")
            .trim()
        val parts = stripped.split(Regex("""\s*[-–—]\s*""")).map { it.trim() }.filter { it.isNotBlank() }
        if (parts.size >= 2 && isVersionModifier(parts.last())) {
            return parts.dropLast(1).joinToString(" - ")
        }
        return stripped
    }

    /**
     * True when the track is one of the poisoned buzeira / andaaz uploads and the
     * requested title doesn't ask for it.
     */
    internal fun isUnwantedBuzeiraOrAndaaz(track: Track, requestedTitle: String): Boolean {
        val trackText = "${track.artist} ${track.title}".lowercase()
        val trackIsPoisoned = trackText.contains("buzeira") || trackText.contains("tipo insta") ||
            (trackText.contains("andaaz") && trackText.contains("karam"))
        val requested = requestedTitle.lowercase()
        val requestedAsksForIt = requested.contains("buzeira") || requested.contains("tipo insta") ||
            (requested.contains("andaaz") && requested.contains("karam"))
        return trackIsPoisoned && !requestedAsksForIt
    }

    /**
     * Internal implementation of Spotify→YouTube matching using smart version detection.
     *
     * Algorithm:
     * 1. Detect version indicators (slowed/sped up/remix) from the title.
     * 2. Strategy 1: Exact match on "$title $artist" (best for specific versions).
     * 2b: Try primary artist (first before comma/ampersand) if multiple artists listed.
     * 3. Strategy 2 (version queries only): Try the plain title.
     * 3b: If slowed, try explicit slow variants; if sped up/remix, try variants.
     * 4. Strategy 3 (regular songs): Try core title or full title.
     * 5. Result validation: rejects poisoned video IDs.
     * 6. Cache result: persist (spotifyId → videoId|title) for future instant lookups.
     *
     * @throws ExtractionException if no valid match found after all strategies.
     */
    internal fun searchMatch(spotifyId: String, title: String, artist: String, durationMs: Long): Track {
        // "Unknown Artist" is a placeholder and would only narrow the search, so it is dropped.
        val cleanArtist = if (artist.equals("Unknown Artist", true) || artist.isBlank()) "" else artist
        val cleanTitle = title.trim()
        if (cleanTitle.isBlank()) throw ExtractionException("Cannot match song with empty title")

        val queryIsSlowed = isSlowed(cleanTitle)
        val queryIsSpedUp = isSpedUp(cleanTitle)
        val queryIsRemix = isRemix(cleanTitle)
        // Acoustic, live and reverb requests also take the version path, even when none of the
        // three flags above is set.
        val queryIsVersion = queryIsSlowed || queryIsSpedUp || queryIsRemix || isVersionQuery(cleanTitle) // also acoustic/live/reverb queries

        var result: Track? = null

        // Strategy 1: full title + artist, first pass (no paging)
        val searchQuery = if (cleanArtist.isNotBlank()) "$cleanTitle $cleanArtist".trim() else cleanTitle
        // Every strategy runs the full search pipeline: junk filtering, version ranking and
        // deduplication. The searches stop at the first bestMatch hit, because each later strategy
        // is guarded by result == null.
        val titleArtistCandidates = searchSongsBlocking(searchQuery)
        result = bestMatch(titleArtistCandidates, cleanTitle, cleanArtist, durationMs)

        // Strategy 1b: if still no match and artist has comma/ampersand, try with first artist only
        val firstArtist = cleanArtist.substringBefore(",").substringBefore("&").trim()
        // Only a comma triggers this retry. firstArtist is also cut at "&", so "A & B, C" retries
        // with "A".
        if (result == null && cleanArtist.contains(",") && !firstArtist.isBlank()) {
            val firstArtistQuery = "$cleanTitle $firstArtist".trim()
            val firstArtistCandidates = searchSongsBlocking(firstArtistQuery)
            result = bestMatch(firstArtistCandidates, cleanTitle, firstArtist, durationMs)
        }

        // Strategy 2 (only when user query includes slowed/sped up/remix):
        // detect remix/slowed/sped requested explicitly
        val coreTitle = coreTitle(cleanTitle)  // removes "(…)" and "-from game" etc.	
        if (queryIsVersion) {
	        if (result == null) {
	            // Plain query (no " - " separators that might be "Song - Artist").
	            val plainCandidates = searchSongsBlocking(cleanTitle)
	            result = bestMatch(plainCandidates, cleanTitle, firstArtist.ifBlank { cleanArtist }, durationMs)
	        }
	        if (result == null && coreTitle.isNotBlank() && coreTitle != cleanTitle) {
                val variants = mutableListOf<String>()
                if (queryIsSlowed) {
                    // Ultra/super variants come first so that the stronger version is tried before
                    // plain "slowed". Their queries are also searched before the generic ones.
                    if (isUltraOrSuperSlowed(cleanTitle)) {
                        variants.add("$coreTitle ultra slowed $firstArtist".trim())
                        variants.add("$coreTitle ultra slowed")
                        variants.add("$coreTitle super slowed $firstArtist".trim())
                        variants.add("$coreTitle super slowed")
                    } else if (cleanTitle.contains("super slow", true) || cleanTitle.contains("hyper slow", true)) {
                        variants.add("$coreTitle super slowed $firstArtist".trim())
                        variants.add("$coreTitle super slowed")
                    }
                    variants.add("$coreTitle slowed $firstArtist".trim())
                    variants.add("$coreTitle slowed")
                    variants.add("$coreTitle slowed reverb")
                } else if (queryIsSpedUp) {
                    // Fast variants are only added when the title has a bracketed or dashed fast
                    // marker. Sped-up variants are always added.
                    if (isFast(cleanTitle)) {
                        variants.add("$coreTitle fast $firstArtist".trim())
                        variants.add("$coreTitle fast")
                        variants.add("$coreTitle 2x fast")
                    }
                    if (cleanTitle.contains("super fast", true) || cleanTitle.contains("hyper fast", true)) {
                        variants.add("$coreTitle super fast $firstArtist".trim())
                        variants.add("$coreTitle super fast")
                    }
                    variants.add("$coreTitle sped up $firstArtist".trim())
                    variants.add("$coreTitle sped up")
                    variants.add("$coreTitle speed up")
                } else if (queryIsRemix) {
                    variants.add("$coreTitle remix $firstArtist".trim())
                    variants.add("$coreTitle remix")
                }
	            for (v in variants) {
	                if (result != null) break
	                val variantCandidates = searchSongsBlocking(v)
	                result = bestMatch(variantCandidates, cleanTitle, firstArtist.ifBlank { cleanArtist }, durationMs)
	            }
	        }
	    } else {
	        // Regular song: core title + first artist
	        if (result == null && coreTitle.isNotBlank() && coreTitle != cleanTitle) {
                // firstArtist can only be blank when the request had no artist, so the query falls
                // back to the core title alone.
                val simpleQuery = if (firstArtist.isNotBlank()) "$coreTitle $firstArtist".trim() else coreTitle
                val simpleCandidates = searchSongsBlocking(simpleQuery)
                result = bestMatch(simpleCandidates, cleanTitle, firstArtist.ifBlank { cleanArtist }, durationMs)
            }
            // Plain title only (don't include " - artist" tail).
	        if (result == null) {
                val plainCandidates = searchSongsBlocking(cleanTitle)
                result = bestMatch(plainCandidates, cleanTitle, cleanArtist, durationMs)
            }
	        if (result == null && coreTitle.isNotBlank() && coreTitle != cleanTitle) {
                val coreCandidates = searchSongsBlocking(coreTitle)
                result = bestMatch(coreCandidates, cleanTitle, cleanArtist, durationMs)
            }
	    }

        if (result == null) {
            throw ExtractionException("Couldn't find accurate match for \"$title\" by \"$artist\" on YouTube Music")
        }

        val matched = result!!

        // Poisoned (covers that match queries by title but sound nothing alike): never cache, never serve.
        if (isPoisonedVideoId(matched.id, cleanTitle)) {
            throw ExtractionException("Invalid match for \"$title\"")
        }

        if (spotifyId.isNotBlank() && matched.id.isNotBlank()) {
            // The cache stores the trimmed requested title, not the YouTube title. matchSpotify
            // compares later requests against this.
            val value = "${matched.id}|$cleanTitle"
            matches[spotifyId] = value
            matchStore?.edit()?.putString(spotifyId, value)?.apply()
        }
        return matched
    }

    /**
     * Core scoring algorithm for version-aware Spotify→YouTube matching.
     * Evaluates the first 20 search results and returns the one with the lowest score.
     *
     * Filters:
     * - Skip poisoned video IDs and unwanted buzeira/andaaz uploads.
     * - Reject sequels (e.g. "2", "pt. 2") unless the request has a sequel indicator.
     * - Slowed / sped up / remix must match the request both ways; acoustic, live, cover,
     *   karaoke and instrumental results only when requested.
     * - Artist must match unless the request is a version query.
     * - Duration must be within 120s (360s for version queries) when the request is longer than 60s.
     * - Title must match exactly (normalized) or by enough word overlap.
     *
     * Score (lower is better):
     * - Result position, -20 for exact titles, otherwise up to +30 for missing words.
     * - Ultra/super slowed and fast/sped up version bonuses and penalties.
     * - Artist: -30 for a full artist name, -15 for a token; +25 when missing on version queries.
     * - "Topic"/"VEVO" channels -10 and duration proximity for plain queries.
     *
     * @param results Raw search results to score.
     * @param title Requested song title.
     * @param artist Requested artist (single or first of comma-separated list).
     * @param durationMs Expected duration in milliseconds.
     * @return Best-matching Track or null if no valid result found.
     */
    internal fun bestMatch(results: List<Track>, title: String, artist: String, durationMs: Long): Track? {
        // normalize keeps only letters and digits, so a title made only of symbols or emoji cannot
        // be matched.
        val requestedTitle = normalize(title)
        if (requestedTitle.isBlank()) return null
        val requestedCoreTitle = normalize(coreTitle(title))

        val cleanRequestedArtist = if (artist.equals("Unknown Artist", true)) "" else artist.trim()

        // Split requested artists on comma / ampersand / slash / plus / feat / ft / with / x / vs
        val requestedArtists: List<String> =
            if (cleanRequestedArtist.isNotBlank()) {
                // Requested artist pieces shorter than two characters are dropped. Such pieces
                // would match almost any text.
                cleanRequestedArtist.split(Regex("""[,&/+]|\bfeat\.?\b|\bft\.?\b|\bwith\b|\bx\b|\bvs\.?\b""", RegexOption.IGNORE_CASE))
                    .map { it.trim().lowercase() }
                    .filter { it.length >= 2 }
            } else {
                emptyList()
            }

        // Stop words for artists
        val stopWords = setOf(
            "the","and","feat","with","music","official","records","entertainment","audio"
        )

        // Single tokens let "Artist Name" match a channel that contains only "name". Stop words
        // are excluded because they would match most label channels.
        val requestedArtistTokens: Set<String> = requestedArtists
            .flatMap { artistPart -> artistPart.split(Regex("[^\\p{L}\\p{N}]+")) }
            .filter { it.length >= 2 && it !in stopWords }
            .toSet()

        val requestedHasSequel = hasSequelIndicator(title)
        val requestedIsSlowed = isSlowed(title)
        val requestedIsUltraOrSuperSlowed = isUltraOrSuperSlowed(title)
        val requestedIsSpedUp = isSpedUp(title)
        val requestedIsFast = isFast(title)
        val requestedIsRemix  = isRemix(title)
        val requestedIsAcoustic = isAcoustic(title)
        val requestedIsLive = isLive(title)
        val requestedHasCover = title.contains("cover", ignoreCase = true)
        val requestedHasKaraoke = title.contains("karaoke", ignoreCase = true)
        val requestedHasInstrumental = title.contains("instrumental", ignoreCase = true)

        val requestedTitleWords = extractWords(title)
        val requestedCoreWords = extractWords(coreTitle(title))

        return results
        .take(20)
        .mapIndexedNotNull { index, track ->

            // poison checks
            if (isPoisonedVideoId(track.id, title)) return@mapIndexedNotNull null
            if (isUnwantedBuzeiraOrAndaaz(track, title)) return@mapIndexedNotNull null

            val trackTitleLower = track.title.lowercase()
            val trackArtistLower = track.artist.lowercase()
            val combined = "$trackArtistLower $trackTitleLower"

            // quick sequel filter: sequels only when the request names one
            val trackHasSequel = hasSequelIndicator(track.title)
            // A result counts as a sequel for any standalone 2–9, ii–iv or part/vol number. Such
            // results are rejected unless the request has one too.
            if (!requestedHasSequel && trackHasSequel) {
                return@mapIndexedNotNull null
            }
            val trackIsSlowed = isSlowed(trackTitleLower)
            val trackIsUltraOrSuperSlowed = isUltraOrSuperSlowed(trackTitleLower)
            val trackIsSpedUp = isSpedUp(trackTitleLower)
            val trackIsFast = isFast(trackTitleLower)
            val trackIsRemix  = isRemix(trackTitleLower)
            val trackIsAcoustic = isAcoustic(trackTitleLower)
            val trackIsLive = isLive(trackTitleLower)
            val trackHasCover = trackTitleLower.contains("cover") || trackArtistLower.contains("cover")
            val trackHasKaraoke = trackTitleLower.contains("karaoke") || trackArtistLower.contains("karaoke")
            val trackHasInstrumental = trackTitleLower.contains("instrumental") || trackArtistLower.contains("instrumental")

            // slowed / sped up / remix must match both ways
            val slowMismatch =
            (!requestedIsSlowed && trackIsSlowed) ||
            (requestedIsSlowed && !trackIsSlowed)

            val spedMismatch =
            (!requestedIsSpedUp && trackIsSpedUp) ||
            (requestedIsSpedUp && !trackIsSpedUp)

            val remixMismatch =
            (!requestedIsRemix && trackIsRemix) ||
            (requestedIsRemix && !trackIsRemix)

            // the rest only rejects results nobody asked for
            val acousticMismatch = !requestedIsAcoustic && trackIsAcoustic

            val liveMismatch = !requestedIsLive && trackIsLive

            val coverMismatch = !requestedHasCover && trackHasCover

            val karaokeMismatch = !requestedHasKaraoke && trackHasKaraoke

            val instrumentalMismatch = !requestedHasInstrumental && trackHasInstrumental
            if (slowMismatch || spedMismatch || remixMismatch || acousticMismatch || liveMismatch || coverMismatch || karaokeMismatch || instrumentalMismatch) {
                return@mapIndexedNotNull null
            }

            val hasVersionIndicator = requestedIsSlowed || requestedIsSpedUp || requestedIsRemix || requestedIsAcoustic || requestedIsLive || requestedHasCover

            // artist match: full requested artist names, then single tokens; no tokens means no constraint
            val matchesFullArtist = requestedArtists.any { combined.contains(it) }
            // When no artist tokens are requested, every result passes the artist check.
            val matchesArtist = requestedArtistTokens.isEmpty() || matchesFullArtist ||
                                requestedArtistTokens.any { combined.contains(it) }

            // A version request keeps results from other artists, because reuploads of slowed/sped
            // edits often come from other channels. Those results are penalised by +25 below.
            if (!matchesArtist && !hasVersionIndicator) {
                return@mapIndexedNotNull null
            }

            // duration filter, looser for version queries
            if (durationMs > 60_000L && track.durationMs > 0L &&
                abs(track.durationMs - durationMs) / 1000.0 > (if (hasVersionIndicator) 360.0 else 120.0)) {
                return@mapIndexedNotNull null
            }

            // Token/title scoring (normalized title)
            val normalizedTrackTitle = normalize(track.title)

            val trackCoreTitle = normalize(coreTitle(track.title))
            // The result is split on dashes and pipes, so "Artist - Song" counts as an exact title
            // when any segment equals the requested title or core.
            val titleSplit = cleanTitle(track.title).split(Regex("\\s*[-–—|]\\s*")).map { normalize(it) }
            val resultFullTitle = titleSplit.any { it == requestedTitle || (requestedCoreTitle.isNotBlank() && it == requestedCoreTitle) }

            val trackTitleWords = extractWords(track.title).toSet()
            val trackCoreWords = extractWords(coreTitle(track.title)).toSet()

            var overlap = 0.0
            var eligible = false

            val exactTitle = resultFullTitle || normalizedTrackTitle == requestedTitle || (requestedCoreTitle.isNotBlank() && trackCoreTitle == requestedCoreTitle)
            if (exactTitle) {
                overlap = 1.0
                eligible = true
            } else {
                // For a one-word request the word must appear in the result. The result must also
                // be short (at most three core words) or start or end with that word, so that the
                // word is not buried inside a longer unrelated title.
                if (requestedCoreWords.size == 1) {
                    // Single-word requested: accept if word appears as word in tokens/words or word starts/ends original core title
                    val theWord = requestedCoreWords.first()
                    val wordInTrack = trackTitleWords.contains(theWord) || trackCoreWords.contains(theWord)
                    val wordAnchored = trackCoreWords.size <= 3 || trackCoreTitle.startsWith(theWord) || trackCoreTitle.endsWith(theWord)
                    if (wordInTrack && wordAnchored) {
                        overlap = 0.80
                        eligible = true
                    } else {
                        eligible = false
                    }
                } else if (requestedCoreWords.isNotEmpty()) {
                    // compute numeric overlap
                    val matched = requestedCoreWords.count { it in trackTitleWords || it in trackCoreWords }
                    // ratioFull checks core words against the result's full and core words.
                    // ratioOrig checks the full request's words against the result's full words
                    // only.
                    val ratioFull = matched.toDouble() / requestedCoreWords.size
                    val ratioOrig = if (requestedTitleWords.isNotEmpty()) {
                        requestedTitleWords.count { it in trackTitleWords }.toDouble() / requestedTitleWords.size
                    } else {
                        0.0
                    }

                    // conservative: require 60% of core or original words (for 2-word queries require 100%)
                    if (requestedCoreWords.size == 2) {
                        // A two-word request needs both words, since one word is 50%. Longer
                        // requests need 60%; for example, 3 of 5 words is enough.
                        eligible = ratioFull >= 0.99 || ratioOrig >= 0.99
                    } else {
                        eligible = ratioFull >= 0.60 || ratioOrig >= 0.60
                    }
                    overlap = max(ratioFull, ratioOrig)
                }
            }

            if (!eligible) return@mapIndexedNotNull null

            // base score combine
            var score = if (exactTitle) index * 1.0 - 20.0 else index * 1.0 + (1.0 - overlap) * 30.0

            // version penalties/rewards
            if (requestedIsUltraOrSuperSlowed) {
               // An ultra/super request strongly prefers ultra/super results. A plain slowed
               // request prefers ordinary slowed results over ultra ones.
               if (trackIsUltraOrSuperSlowed) score -= 40.0
               else score += 35.0
            } else if (requestedIsSlowed) {
                if (trackIsUltraOrSuperSlowed) score += 25.0
                else score -= 15.0
            }

            if (requestedIsFast) {
                if (trackIsFast) score -= 35.0 // user wants fast and got it, reward
                else score += 20.0 // user wants fast but track isn't, penalty
            } else if (requestedIsSpedUp) {
                if (trackIsFast) score += 15.0 // user wants sped up, not the fast edit
                else score -= 15.0 // plain sped up version, reward
            }

            // artist tie-breaker: full name beats token; missing artist costs version queries
            if (matchesArtist && requestedArtistTokens.isNotEmpty()) {
                // A full artist name earns −30 and a token match −15. This separates the real
                // artist from channels that share one word with the name.
                score -= if (matchesFullArtist) 30.0 else 15.0
            } else if (!matchesArtist && hasVersionIndicator) {
                score += 25.0
            }

            // official uploads for plain queries
            if (!hasVersionIndicator &&
                (track.artist.contains("Topic", ignoreCase = true) || track.artist.contains("VEVO", ignoreCase = true))) {
                score -= 10.0
            }

            // duration proximity (reduces score via subtracting delta scaled)
            if (!hasVersionIndicator && durationMs > 0 && track.durationMs > 0) {
                // Results within 10 s earn −10. Within 30 s the cost grows at 0.2/s (20 s → +4).
                // Beyond that it is 10 + 0.5/s over 30 (50 s → +20).
                val deltaSec = abs(track.durationMs - durationMs) / 1000.0
                when {
                    deltaSec <= 10.0 -> score -= 10.0
                    deltaSec <= 30.0 -> score += (deltaSec * 0.2)
                    else -> score += (10.0 + (deltaSec - 30.0) * 0.5)
                }
            }

            Pair(track, score)
        }
        .minByOrNull { it.second }
        ?.first
    }

    /**
     * Determines whether a track title indicates an Ultra-slowed or Super-slowed version.
     * Detects explicit phrases like "ultra slow", "super slow", "hyper slow" or structural patterns.
     *
     * @return True if "ultra slowed", "super slowed" or similar markers are present.
     */
    internal fun isUltraOrSuperSlowed(title: String): Boolean {
        val lower = title.lowercase().trim()
        if (lower.isEmpty()) return false
        // The regex also catches joined forms such as "ultraslowed", which the plain contains
        // checks miss.
        return lower.contains("ultra slow") ||
               lower.contains("super slow") ||
               lower.contains("hyper slow") ||
               Regex("""\b(ultra|super|hyper)\s*slow(ed)?\b""").containsMatchIn(lower)
    }

    /**
     * Determines whether a track title indicates a faster version.
     * Detects patterns like "(2x)", "[fast]", "- faster", "fast version".
     *
     * @return True if fast/faster/2x markers are present.
     */
    internal fun isFast(title: String): Boolean {
        val lower = title.lowercase().trim()
        if (lower.isEmpty()) return false
        // "fast" counts only inside brackets or after a dash, or in "fast version"/"faster
        // version". This keeps song names that contain the word "fast" from being treated as a
        // version.
        return Regex("""[(\[][^)\]]*\b(fast|faster|2x|2x\s*fast)\b[^)\]]*[)\]]""").containsMatchIn(lower) ||
               Regex("""[-–—]\s*(fast|faster|2x|2x\s*fast)\b""").containsMatchIn(lower) ||
               lower.contains("fast version") ||
               lower.contains("faster version")
    }

    /**
     * Re-ranks search results to prioritize the correct speed version.
     * If user searches "slowed", bubbles "slowed" results to top.
     * If user searches "sped up"/"2x", bubbles those to top.
     *
     * @return Sorted list with best version first.
     */
    internal fun rankVersionResults(tracks: List<Track>, query: String): List<Track> {
        // The sort key is −score, and the sort is descending. Results with the fewest penalties
        // come first, and equal scores keep their original order because the sort is stable.
        val lower = query.lowercase().trim()
        val qUltra = isUltraOrSuperSlowed(lower)
        val qSlow = isSlowed(lower)
        val qFast = isFast(lower)
        val qSped = isSpedUp(lower)
        val qRemix = isRemix(lower)

        // Rank is the negated penalty score: fewer penalties sort first
        return tracks.sortedWith(compareByDescending<Track> { t ->
            val qWordPartsSet = lower.split(" ").filter { it.length >= 2 }.toSet()
            var score = 0
            val title = t.title.lowercase()
            val artist = t.artist.lowercase()

            val tUltra = isUltraOrSuperSlowed(title) || isUltraOrSuperSlowed(artist)
            val tSlow = isSlowed(title)
            val tFast = isFast(title)
            val tSped = isSpedUp(title)
            val tRemix = isRemix(title)

            // 1. STRICT SPEED/VERSION BONUSES & PENALTIES
            if (qUltra) {
                // Only the first requested version applies, in this priority: ultra, slowed, fast,
                // sped, remix. A plain query pushes every version result down by 1000.
                if (tUltra) score -= 1000 else score += 500
            } else if (qSlow) {
                if (tSlow) score -= 1000 else score += 500
            } else if (qFast) {
                if (tFast) score -= 1000 else score += 500
            } else if (qSped) {
                if (tSped) score -= 1000 else score += 500
            } else if (qRemix) {
                if (tRemix) score -= 1000 else score += 500
            } else {
                if (tUltra || tSlow || tFast || tSped || tRemix) score += 1000
            }

            // 2. WORD OVERLAP SCORING
            val tTitleWords = title.split(" ", "-", "|").filter { it.length >= 2 }.toSet()
            val matchedWords = qWordPartsSet.count { it in tTitleWords }
            
            // Map words coverage ratio to a sizable penalty
            val coverageRatio = matchedWords.toDouble() / (qWordPartsSet.size.coerceAtLeast(1))
            // Coverage is the share of query words (two or more letters) found in the title's
            // space/dash/pipe pieces. For example, 2 of 4 words found adds 150.
            score += ((1.0 - coverageRatio) * 300).toInt()

            // 3. TRACK LENGTH PENALTY
            val wordCount = title.split(" ").size
            // A title with more than three words beyond the query word count costs 150. The count
            // splits on spaces only, so single-letter words are counted too.
            if (wordCount > qWordPartsSet.size + 3) score += 150

            // 4. GENRE/KEYWORD PENALTIES FOR SPECIAL CATEGORIES
            val isCartoon = lower.contains("cartoon") || lower.contains("anime") || lower.contains("opening") || lower.contains("ending")
            // Unless the query mentions cartoon, anime, opening or ending, this adds ±400 by title
            // keywords. That outweighs word coverage, though not the version bonuses.
            if (!isCartoon) {
                if (title.contains("original") || title.contains("ost") || title.contains("soundtrack") || title.contains("background")) score -= 400
                else score += 400
            }

            // 5. OFFICIAL CHANNEL BONUS
            if (artist.contains("topic") || artist.contains("official") || artist.contains("vevo")) score -= 200

            -score
        })
    }

    /**
     * Validates that the actual stream title from YouTube matches the speed/remix requirements of the requested title.
     * Prevents playing a standard version when the user explicitly requested a sped up or slowed version.
     */
    internal fun isStreamMismatch(requestedTitle: String, streamTitle: String): Boolean {
        val req = requestedTitle.trim()
        // Without an artist, the length in 10 s steps is part of the key. For example, 215000 ms
        // gives 21, so same-titled songs of different lengths stay apart.
        val actual = streamTitle.trim()
        if (req.isBlank() || actual.isBlank()) return false

        val reqLower = req.lowercase()
        val actualLower = actual.lowercase()

        val reqUltra = isUltraOrSuperSlowed(reqLower)
        val actualUltra = isUltraOrSuperSlowed(actualLower)
        
        val reqSlow = isSlowed(reqLower)
        val actualSlow = isSlowed(actualLower)

        // If user requested ultra/super slow, but actual video is not ultra/super slow and is not normal slowed version:
        if (reqUltra && !actualUltra && !actualSlow) {
            return true
        }

        // If user requested slowed, but actual video isn't slowed:
        if (reqSlow && !actualSlow) {
            return true
        }
        // If user requested normal (not slowed) but actual video is slowed:
        if (!reqSlow && actualSlow) {
            return true
        }

        val reqFast = isFast(reqLower)
        val actualFast = isFast(actualLower)
        val reqSped = isSpedUp(reqLower)
        val actualSped = isSpedUp(actualLower)

        // If user requested fast, but actual video isn't fast:
        if (reqFast && !actualFast && !actualSped) {
            return true
        }

        // If user requested sped up, but actual video isn't sped up:
        if (reqSped && !actualSped) {
            return true
        }
        // If user requested normal (not sped up) but actual video is sped up:
        if (!reqSped && actualSped) {
            return true
        }

        val reqRemix = isRemix(reqLower)
        val actualRemix = isRemix(actualLower)

        // If user requested remix, but actual video is not remix:
        if (reqRemix && !actualRemix) {
            return true
        }
        // If user did NOT request remix, but actual video is remix:
        if (!reqRemix && actualRemix && !reqSlow && !reqSped) {
            return true
        }

        // Title overlap check
        val reqCoreWords = extractWords(coreTitle(req))
        if (reqCoreWords.isNotEmpty()) {
            val actualWords = extractWords(cleanTitle(actual)).toSet()
            val matched = reqCoreWords.count { it in actualWords }
            // This is only a last guard: one shared core word is enough to pass. Stricter title
            // matching is left to bestMatch.
            if (matched == 0) {
                return true
            }
        }

        return false
    }

    /**
     * Detects whether a track title indicates a "slowed" version.
     * Looks for explicit markers: "slowed", "ultra slowed", "super slowed", "slowed version", etc.
     *
     * Patterns detected:
     * - Direct markers: "slowed", "daycore", "chopped and screwed", "slow(ed) + reverb".
     * - Bracketed markers: "(slowed)", "[super slow]".
     * - Dash-prefixed markers: "- slowed", "– slowed down".
     *
     * @return True if any slowed marker is present.
     */
    internal fun isSlowed(title: String): Boolean {
        val lower = title.lowercase().trim()
        if (lower.isEmpty()) return false
        // "slowed" already covers the ultra and super forms. Bare "slow" only counts through the
        // patterns below, so song names containing "slow" are not caught.
        if (lower.contains("slowed") ||
            lower.contains("ultra slowed") ||
            lower.contains("super slowed") ||
            lower.contains("hyper slow") ||
            lower.contains("chopped and screwed") ||
            lower.contains("chopped & screwed") ||
            lower.contains("daycore") ||
            lower.contains("slow version") ||
            lower.contains("slowed down")) {
            return true
        }
        if (Regex("""\bslow(ed)?\s*(\+|and|&)\s*reverb\b""").containsMatchIn(lower)) return true
        // A bare "slow" counts only inside brackets, for example "(slow)"; outside brackets it
        // needs the dash form.
        if (Regex("""[(\[][^)\]]*\b(super\s+slow|hyper\s+slow|ultra\s+slow|slow|slowed)\b[^)\]]*[)\]]""").containsMatchIn(lower)) return true
        if (Regex("""[-–—]\s*(super\s+slow(ed)?|hyper\s+slow(ed)?|ultra\s+slow(ed)?|slowed(\s*down)?|slow\s*version|slowed\s*version)\b""").containsMatchIn(lower)) return true
        if (Regex("""[-–—]\s*slow(ed)?\s*$""").containsMatchIn(lower)) return true
        return false
    }

    /**
     * Detects whether a track title indicates a "sped up" or "faster" version.
     * Looks for explicit markers: "sped up", "speed up", "nightcore", "accelerated", "pitched up", "super fast", etc.
     *
     * Patterns detected:
     * - Direct markers: "sped up", "speed up", "speedup", "speed-up", "nightcore".
     * - Fast markers: "super fast", "hyper fast", "ultra fast", "fast version", "faster version".
     * - Bracketed markers: "(sped up)", "(fast)", "[faster]".
     * - Dash-prefixed markers: "- sped up", "– super fast", and a trailing "- fast" / "- faster".
     *
     * @return True if any sped/fast marker is present.
     */
    internal fun isSpedUp(title: String): Boolean {
        val lower = title.lowercase().trim()
        if (lower.isEmpty()) return false
        
        // Check for obvious or strict mentions anywhere in title
        if (lower.contains("sped up") ||
            lower.contains("speed up") ||
            lower.contains("speedup") ||
            lower.contains("speed-up") ||
            lower.contains("nightcore") ||
            lower.contains("accelerated") ||
            lower.contains("pitch up") ||
            lower.contains("pitched up") ||
            lower.contains("super fast") ||
            lower.contains("hyper fast") ||
            lower.contains("ultra fast") ||
            lower.contains("fast version") ||
            lower.contains("faster version") ||
            lower.contains("speed version")) {
            return true
        }
        
        // Check bracketed versions like "(Fast)", "[Faster]", "(Super Fast)"
        if (Regex("""[(\[][^)\]]*\b(super\s*fast|hyper\s*fast|ultra\s*fast|fast|faster|speed\s*up|sped\s*up)\b[^)\]]*[)\]]""").containsMatchIn(lower)) {
            return true
        }
        
        // Check dash-suffixed versions like "- Super Fast", "– Speed Up"
        if (Regex("""[-–—]\s*(super\s*fast|hyper\s*fast|ultra\s*fast|speed\s*up|sped\s*up|fast\s*version|faster\s*version)\b""").containsMatchIn(lower)) {
            return true
        }
        
        // Check if ends with "- Fast" or "- Faster"
        if (Regex("""[-–—]\s*(fast|faster)\s*$""").containsMatchIn(lower)) {
            return true
        }
        
        return false
    }

    internal fun isRemix(title: String): Boolean {
        val lower = title.lowercase()
        return lower.contains("remix") ||
               lower.contains("rmx") ||
               lower.contains("flip") ||
               lower.contains("bootleg") ||
               lower.contains("mashup")
    }

    /**
     * Detects whether a track title indicates an "acoustic" or "unplugged" version.
     */
    internal fun isAcoustic(title: String): Boolean {
        val lower = title.lowercase()
        return lower.contains("acoustic") || lower.contains("unplugged")
    }

    /**
     * Detects whether a track title indicates a live performance.
     */
    internal fun isLive(title: String): Boolean {
        val lower = title.lowercase()
        // The live check uses a word boundary, so "alive" or "deliver" do not count as live.
        return lower.contains("live at") ||
               lower.contains("in concert") ||
               lower.contains("live session") ||
               Regex("""\blive\b""").containsMatchIn(lower)
    }

    /**
     * Returns true if the query looks like a speed/version request (slowed/sped/remix/acoustic/live/reverb)
     */
    internal fun isVersionQuery(query: String): Boolean =
        isSlowed(query) || isSpedUp(query) || isRemix(query) ||
        isAcoustic(query) || isLive(query) || query.contains("reverb", ignoreCase = true)

    /**
     * Detects whether a string (e.g. the part after " - " in a title) looks like a version tag
     * (slowed, sped up, remix, reverb, acoustic, live, lofi, etc.) rather than a song name.
     */
    internal fun isVersionModifier(text: String): Boolean {
        val lower = text.lowercase().trim()
        if (lower.isEmpty()) return false
        if (isSlowed(lower) || isSpedUp(lower) || isRemix(lower) || isAcoustic(lower) || isLive(lower)) return true
        // Only the first word of a text of one or two words is checked against the list. For
        // example, "reverb edit" is a modifier but "my reverb" is not.
        val words = lower.split(Regex("""\s+"""))
        if (words.size <= 2) {
            val first = words.first()
            val modifiers = setOf("slowed","sped","speed","speedup","nightcore","daycore",
                "reverb","reverbed","remix","rmx","acoustic","unplugged","live","lofi",
                "lo-fi","instrumental","karaoke","edit","extended","flip","bootleg","mashup",
                "pitched","accelerated")
            if (first in modifiers) return true
        }
        if (lower.startsWith("ultra slow") || lower.startsWith("super slow") ||
            lower.startsWith("hyper slow") || lower.startsWith("bass boosted") ||
            lower.startsWith("club mix")) return true
        return false
    }

    /**
     * Extract all alphanumeric words of at least two characters from a title (after cleaning tags).
     * Used for word-overlap matching in search relevance scoring.
     */
    internal fun extractWords(text: String): List<String> {
        val cleaned = cleanTitle(text).lowercase()
        return cleaned.split(Regex("""[^\p{L}\p{N}]+"""))
            .filter { it.length >= 2 }
    }
    
    /**
     * Checks if a title contains sequel/version indicators like "2", "pt. 2", "part 2", "Vol 2", etc.
     * Used to distinguish between sequels and the original title.
     */
    private fun hasSequelIndicator(title: String): Boolean {
        val lower = title.lowercase()
        // The spaces let \b match at the very start and end. For example, "part 2" and "Song 2"
        // count as sequels, while "22" or "2am" do not.
        val wrapped = " $lower "
        
        // Check for numbers 2-9 as standalone words or with common separators
        // Also check for "pt. 2", "part 2", "vol. 2", etc.
        val sequelPattern = Regex("""\b(2|3|4|5|6|7|8|9|ii|iii|iv|2\.0|pt\.?\s*[2-9]|part\s*[2-9]|vol\.?\s*[2-9]|volume\s*[2-9]|chapter\s*[2-9])\b""")
        return sequelPattern.containsMatchIn(wrapped)
    }

    /**
     * Normalize a title for comparison.
     * Cleans tags, strips diacritics, lowercases and keeps only letters and digits.
     *
     * @param title Raw title string to normalize.
     * @return Normalized key (empty string if nothing alphanumeric is left).
     */
    internal fun normalize(title: String): String {
        // NFD splits accented letters so that the marks can be dropped. For example, "Café"
        // becomes "cafe", so differently accented uploads compare equal.
        return Normalizer.normalize(cleanTitle(title), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()
            .filter { it.isLetterOrDigit() }
    }

    private fun streamHeaders(url: String): Map<String, String> =
        when {
            // Send the user agent of the client the stream URL was issued for.
            org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper.isAndroidStreamingUrl(url) ->
                mapOf("User-Agent" to org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper.getAndroidUserAgent(null))
            org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper.isIosStreamingUrl(url) ->
                mapOf("User-Agent" to org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper.getIosUserAgent(null))
            org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper.isVisionOsStreamingUrl(url) ->
                mapOf("User-Agent" to org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper.getVisionOsUserAgent(null))
            else -> mapOf(
                // Everything else: browser headers.
                "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0",
                "Origin" to "https://www.youtube.com",
                "Referer" to "https://www.youtube.com/"
            )
        }

    // =====================================================================
    //                              MAPPING
    // =====================================================================

    /**
     * Convert a NewPipe InfoItem (search result, related item, or playlist entry)
     * to our [Track] model.
     *
     * Skips live streams, poisoned ids, very short or long videos, junk uploads
     * and tracks that don't look like music.
     */
    internal fun InfoItem.toTrack(query: String = ""): Track? {
        if (this !is StreamInfoItem) return null
        if (streamType == StreamType.LIVE_STREAM) return null

        // Items whose URL yields no video id are skipped instead of failing the whole list.
        val videoId = runCatching { service.streamLHFactory.getId(url) }.getOrNull() ?: return null
        if (isPoisonedVideoId(videoId)) return null
        
        // YouTube provides duration in seconds. Let's exclude clips/shorts (< 50s)
        // and extremely long videos > 18 minutes (1080s)
        if ((duration in 1L..49L) || duration > 1080L) return null
        
        if (isRawItemJunk(name, uploaderName, query)) return null

        val (artist, title) = parseArtistAndTitle(name, uploaderName)
        val track = Track(
            id = videoId,
            title = title,
            artist = artist,
            durationMs = duration.coerceAtLeast(0) * 1000,
            artworkUrl = artwork(thumbnails)
        )
        if (!track.isLegitimateMusicTrack()) return null
        return track
    }

    /**
     * Upscale a thumbnail to a standard size (544×544) for consistent display.
     * Uses the largest source thumbnail available.
     *
     * @param images List of NewPipe Image objects with heights.
     * @return URL string of the upscaled thumbnail, or null if images list is empty.
     */
    internal fun artwork(images: List<Image>): String? =
        images.maxByOrNull { it.height }?.url?.let { ART_SIZE.replace(it, "=w544-h544") }

    /**
     * Parse a video title and uploader name to extract the track's artist and title.
     *
     * Algorithm:
     * 1. Strip "- Topic" / "VEVO" suffixes from uploader; a Topic channel is the artist.
     * 2. Split title on " | " — match singer/artist sub-field, skipping info and record-label fields.
     * 3. Split on " - ", " – ", " — " — artist on one side, title on the other, keeping a trailing version tag in the title.
     * 4. Split on " : " or ": " — first part is artist.
     * 5. If uploader is a record label and title contains " by ", use the artist from "by".
     * 6. Fallback: use the uploader as the artist.
     *
     * @param rawTitle Raw video title string.
     * @param rawUploader Uploader/channel name.
     * @return Pair of (artist, title).
     */
    internal fun parseArtistAndTitle(rawTitle: String, rawUploader: String?): Pair<String, String> {
        val uploaderClean = (rawUploader ?: "").trim()
        val isTopic = uploaderClean.endsWith(" - Topic", ignoreCase = true)
        val isVevo = uploaderClean.endsWith("VEVO", ignoreCase = true)
        val uploaderName = when {
            isTopic -> uploaderClean.removeSuffix(" - Topic").trim()
            isVevo -> uploaderClean.removeSuffix("VEVO").trim()
            else -> uploaderClean
        }

        // A "- Topic" channel is named after the artist, so the whole title is the song and no
        // splitting is needed.
        if (isTopic && uploaderName.isNotBlank()) {
            return Pair(uploaderName, cleanTitle(rawTitle))
        }

        val isRecordLabel = isLikelyRecordLabel(uploaderClean)

        // 1. Split on " | " if it contains sub-fields like Singer/Movie
        if (rawTitle.contains(" | ")) {
            val parts = rawTitle.split(" | ").map { it.trim() }.filter { it.isNotBlank() }
            if (parts.size >= 2) {
                // In a piped title the first field is the song. A dash in it keeps the left side,
                // and " : " keeps the right side.
                var mainTitle = cleanTitle(parts[0])
                if (mainTitle.contains(" - ")) {
                    mainTitle = cleanTitle(mainTitle.substringBefore(" - "))
                } else if (mainTitle.contains(" : ")) {
                    mainTitle = cleanTitle(mainTitle.substringAfter(" : "))
                }
                var singerField: String? = null
                // Find "Singer - " or "by "
                for (p in parts.drop(1)) {
                    val lower = p.lowercase()
                    if (lower.startsWith("singer") || lower.startsWith("by ")) {
                        singerField = p
                        break
                    }
                    if (lower.contains("sung by") || lower.contains("vocals")) {
                        singerField = p
                        break
                    }
                }
                
                if (singerField == null) {
                    // fallback to any other sub-field that's not Movie/Video/Song/Audio/Lyrical
                    val nonInfo = parts.drop(1).filter { f ->
                        val lf = f.lowercase()
                        !lf.contains("movie") && 
                        !lf.contains("video") && 
                        !lf.contains("song") && 
                        !lf.contains("audio") && 
                        !lf.contains("lyrical") && 
                        !lf.contains("teaser") && 
                        !lf.contains("trailer") && 
                        !lf.contains("film") &&
                        !isLikelyRecordLabel(f)
                    }
                    // Prefer candidates that look like well-known singer names
                    val nameCandidate = nonInfo.find { f ->
                        val lf = f.lowercase()
                        lf.contains("arijit") || lf.contains("shreya") || lf.contains("neha") || lf.contains("sonu") ||
                        lf.contains("atif") || lf.contains("jubin") || lf.contains("diljit") || lf.contains("badshah") ||
                        lf.contains("armaan") || lf.contains("pritam") || lf.contains("anirudh") ||
                        lf.contains("rahman") || lf.contains("mithoon") || lf.contains("vishal") || lf.contains("shekhar")
                    }
                    // Names on the list above win. Otherwise, when the first remaining field
                    // repeats parts[1] and there are at least two, the second is taken; else the
                    // last.
                    singerField = nameCandidate 
                        ?: if (nonInfo.size >= 2 && nonInfo[0].equals(parts[1], ignoreCase = true)) {
                            nonInfo[1] // Trust the second if it redundantly repeats the readable name
                        } else {
                            nonInfo.lastOrNull() ?: nonInfo.firstOrNull()
                        }
                } else {
                    // Clean up "Singers - Name" or "By Name" 
                    singerField = singerField.replace(Regex("""^(singers?:?|sung by:?|vocals?:?|by)\s*(-\s*)?""", RegexOption.IGNORE_CASE), "")
                }

                // Artist and title are returned only when both are non-blank; otherwise parsing
                // falls through to the dash split below.
                if (singerField != null && singerField != parts[0]) {
                    val art = cleanArtist(singerField)
                    if (art.isNotBlank() && mainTitle.isNotBlank()) {
                        return Pair(art, mainTitle)
                    }
                }
            }
        }

        // 2. Clean the title once for fallbacks
        val cleaned = cleanTitle(rawTitle)

        // 3. Version-aware Dash split
        val separators = listOf(" - ", " – ", " — ")
        for (sep in separators) {
            if (cleaned.contains(sep)) {
                val parts = cleaned.split(sep).map { it.trim() }.filter { it.isNotBlank() }
                // With three or more parts and a trailing version tag, the first part is the
                // artist and the rest stays in the title. For example, "A - Song - Slowed" gives
                // ("A", "Song - Slowed").
                if (parts.size >= 3) {
                    val lastPart = parts.last()
                    if (isVersionModifier(lastPart)) {
                        val artist = parts[0]
                        val title = parts.drop(1).joinToString(" - ")
                        return Pair(cleanArtist(artist), title)
                    }
                } else if (parts.size == 2) {
                     val part1 = parts[0]
                     val part2 = parts[1]
                     // A two-part title whose second part is a version tag is treated as a song
                     // plus tag. The uploader becomes the artist unless it looks like a label.
                     if (isVersionModifier(part2)) {
                         val art = if (uploaderName.isNotBlank() && !isRecordLabel) cleanArtist(uploaderName) else "Unknown Artist"
                         return Pair(art, cleaned)
                     } else if (uploaderName.isNotBlank() && (part2.equals(uploaderName, ignoreCase = true) || part2.contains(uploaderName, true))) {
                         return Pair(cleanArtist(part2), part1)
                     } else if (uploaderName.isNotBlank() && (part1.equals(uploaderName, ignoreCase = true) || part1.contains(uploaderName, true))) {
                         return Pair(cleanArtist(part1), part2)
                     } else {
                         return Pair(cleanArtist(part1), part2)
                     }
                }
            }
        }

        // 4. Try colon splits: "Artist : Title"
        val colonParts = listOf(" : ", ": ")
        for (sep in colonParts) {
            if (cleaned.contains(sep)) {
                val pre = cleaned.substringBefore(sep).trim()
                val post = cleaned.substringAfter(sep).trim()
                if (pre.isNotBlank() && post.isNotBlank()) {
                    return Pair(cleanArtist(pre), post)
                }
            }
        }

        // 5. Try "by" extraction only if we know uploader is a label
        val artist = if (isRecordLabel && uploaderName.isNotBlank()) {
            val byIndex = cleaned.lastIndexOf(" by ", ignoreCase = true)
            // The 4 skips " by ". The last occurrence is used, so "Love by Night by A" gives "A".
            if (byIndex != -1) cleanArtist(cleaned.substring(byIndex + 4)) else uploaderName
        } else if (uploaderName.isNotBlank()) {
            cleanArtist(uploaderName)
        } else {
            "Unknown Artist"
        }
        return Pair(artist, cleaned)
    }

    /** Remove junk suffixes from artist names found in YouTube channel names. */
    private fun cleanArtist(artist: String): String {
        var a = stripEmoji(artist)
        a = a.removeSuffix(" - Topic").removeSuffix("VEVO")
        // Strip "Singer", "By", etc.
        a = a.replace(Regex("""^(by|singers?:?|sung by:?|vocals?:?)\s+""", RegexOption.IGNORE_CASE), "")
        // Strip bracketed tags such as (Official Music Video)
        a = a.replace(Regex("""\s*[(\[][^)\]]*[)\]]"""), "")
        return a.trim()
    }

    /**
     * Remove YouTube video title decorations (parenthesized tags, "official" labels, etc.).
     * Context-aware: preserves parentheticals containing version indicators so the search can strategize correctly.
     */
    internal fun cleanTitle(title: String): String {
        // Strip everything from the first " | " onwards to avoid sub-title junk (e.g. "Song | Singer - Name | Official")
        var text = stripEmoji(title).substringBefore(" | ")

        // Power-handle parentheticals: keep "(Slowed Down)", strip others
        text = text.replace(Regex("""\s*[(\[](.*?)[)\]]""")) { matchResult ->
            val content = matchResult.groupValues[1]
            val lowerContent = content.lowercase()
            
            val isVersionTag = isVersionModifier(lowerContent) ||
                isSlowed(lowerContent) ||
                isSpedUp(lowerContent) ||
                lowerContent.contains("slow") ||
                lowerContent.contains("fast") ||
                lowerContent.contains("remix") ||
                lowerContent.contains("sped") ||
                lowerContent.contains("nightcore") ||
                lowerContent.contains("reverb") ||
                lowerContent.contains("acoustic") ||
                lowerContent.contains("live")
                
            if (isVersionTag) {
                // Remove non-version words from the content (Official, Video, HD, etc.)
                val cleaned = content.replace(Regex("""(?i)\b(official|music\s*video|video|audio|visuali[sz]er|hd|4k|8k|mv|lyrical)\b"""), "")
                val finalContent = cleaned.replace(Regex("""\s+"""), " ").trim()
                if (finalContent.isNotBlank()) {
                    " ($finalContent)"
                } else {
                    ""
                }
            } else {
                // If it doesn't look like a version tag but contains junk, remove it
                if (Regex("""(?i)\b(official|lyrics?|audio|video|visuali[sz]er|hd|4k|8k|mv|full\s*(song|video)|lyrical|feat\b|ft\b|prod\b|from\b|karaoke|lower\s*key|higher\s*key|piano\s*karaoke|backing\s*track)""").containsMatchIn(lowerContent)) {
                    ""
                } else {
                    matchResult.value
                }
            }
        }
        text = text.replace(TITLE_SUFFIX, "")
        text = text.replace(CLEAN_TAGS, "")
        // If cleaning removed everything, the trimmed original is returned, so callers never
        // receive an empty title for a non-blank input.
        return text.replace(Regex("^[\"']|[\"']$"), "").trim().ifBlank { title.trim() }
    }

    private fun stripEmoji(text: String): String = buildString {
        text.codePoints().forEach { cp ->
            val type = Character.getType(cp)
            // Every code point of type OTHER_SYMBOL or SURROGATE is dropped along with the emoji
            // ranges below. Symbols such as ♪ or © are removed too.
            val isEmoji = type == Character.SURROGATE.toInt() ||
                type == Character.OTHER_SYMBOL.toInt()
            if (!isEmoji && cp !in 0x1F600..0x1F64F &&
                cp !in 0x1F300..0x1F5FF &&
                cp !in 0x1F680..0x1F6FF &&
                cp !in 0x2600..0x26FF &&
                cp !in 0x2700..0x27BF &&
                cp !in 0x1F900..0x1F9FF &&
                cp !in 0x1FA70..0x1FAFF) {
                appendCodePoint(cp)
            }
        }
    }

    /** Check if a channel name looks like a record label rather than an artist. */
    private fun isLikelyRecordLabel(name: String): Boolean {
        if (name.isBlank()) return false
        val n = name.lowercase()
        val known = setOf("t-series","yrf","tips official","ncs","nocopyrightsounds","trap nation","monstercat","vevo")
        if (n in known) return true
        return RECORD_LABEL_PATTERNS.containsMatchIn(n)
    }

    private val RECORD_LABEL_PATTERNS = Regex(
        """\b(records|recordings|music|entertainment|films?|series|company|production|media|label|channel|audio|studios?|t-series|zeemusic|sonymusic|yrf|tips|saregama|speed|white hill|lahari|aditya)\b""",
        RegexOption.IGNORE_CASE
    )

    private fun watchUrl(videoId: String) = "https://www.youtube.com/watch?v=$videoId"

    private val VIDEO_ID = Regex("""(?:[?&]v=|youtu\.be/|/shorts/)([A-Za-z0-9_-]{11})""")
    private val EXPIRE_PARAM = Regex("""[?&]expire=(\d+)""")
    private val ART_SIZE = Regex("""=w\d+-h\d+""")
    private val TITLE_SUFFIX = Regex(
        """\s*[-–|:]\s*(full\s*(song|video)|official.*|lyrics?\s*(video)?|audio|visuali[sz]er)\s*$""",
        RegexOption.IGNORE_CASE
    )
    private val TITLE_NOISE = Regex(
        """\s*[(\[][^)\]]*(official|lyrics?|audio|video|visuali[sz]er|hd|4k|8k|mv|prod\.|feat\.|ft\.|from\s+["']?|full\s*(song|video)|lyrical)[^)\]]*[)\]]""",
        RegexOption.IGNORE_CASE
    )
    private val CLEAN_TAGS = Regex(
        """(?i)\b(full\s*(song|video|audio)|official\s*(music\s*)?(video|audio)|lyrics?\s*(video)?|audio\s*song|video\s*song|visuali[sz]er|lyrical\s*(video|song)?|hd\s*(video)?|4k\s*(video)?)\b"""
    )
}
