package com.solrira.app.playback

import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.ResolvingDataSource
import com.solrira.app.Settings
import com.solrira.app.SolriRaApp
import com.solrira.app.data.YouTube
import java.io.IOException

/**
 * Turns a solrira media URI into a real audio stream, right before the player needs it.
 */
class StreamResolver(private val forDownload: Boolean) : ResolvingDataSource.Resolver {
    override fun resolveDataSpec(dataSpec: DataSpec): DataSpec {
        val uri = dataSpec.uri
        // Any other scheme passes through untouched, so the "Downloads only" setting affects only
        // solrira URIs.
        if (uri.scheme != "solrira") return dataSpec

        // "Downloads only" blocks streaming; downloads themselves still resolve.
        if (!forDownload && Settings.downloadsOnly) {
            throw IOException("Downloads only is on, and this song isn't downloaded")
        }
        return try {
            val trackId = uri.lastPathSegment ?: throw IOException("Bad media URI: $uri")
            var title = uri.getQueryParameter("title").orEmpty()
            var artist = uri.getQueryParameter("artist").orEmpty()
            // A missing or unparsable duration becomes 0.
            val duration = uri.getQueryParameter("duration")?.toLongOrNull() ?: 0L

            // A yt URI without a title gets its metadata looked up first, so the match
            // checks below have something to go on.
            if (title.isBlank() && uri.host == "yt" && !trackId.startsWith("fixed_")) {
                // A failed lookup is swallowed, leaving the title blank, which turns off the
                // poisoned-id checks and the search fallbacks below.
                runCatching { YouTube.trackBlocking(trackId).let { title = it.title; artist = it.artist } }
            }

            // Spotify tracks stream as YouTube matches.
            val videoId = when (uri.host) {
                "yt" -> {
                    val poisonedId = YouTube.isPoisonedVideoId(trackId, title)
                    if (poisonedId && title.isNotBlank()) {
                        // A poisoned YouTube id is replaced by a strict search match.
                        runCatching { YouTube.searchMatchStrict(title, artist, duration).id }.getOrNull()
                            ?: throw IOException("Cannot resolve stream for poisoned track $title")
                    } else {
                        trackId
                    }
                }

                "sp" -> YouTube.matchSpotify(trackId, title, artist, duration)
                else -> throw IOException("Bad media URI: $uri")
            }

            // Final safety check: if the id is still poisoned, try one more strict search
            // for a non-poisoned video ID.
            val finalVideoId = if (YouTube.isPoisonedVideoId(videoId, title) && title.isNotBlank()) {
                val fallback = runCatching { YouTube.searchMatchStrict(title, artist, duration).id }.getOrNull()
                if (fallback != null && !YouTube.isPoisonedVideoId(fallback, title)) {
                    // Store the better match for this Spotify track
                    if (uri.host == "sp") YouTube.updateMatch(trackId, fallback, title)
                    fallback
                } else {
                    // Both IDs are poisoned, refuse to play
                    throw IOException("Rejected poisoned video ID for $title")
                }
            } else {
                videoId
            }

            // Spotify ids carry their host in the key so they can't collide with YouTube ids.
            val cacheKey = if (uri.host == "sp") "sp:$trackId" else trackId
            // Downloads always resolve at Best. Playback reuses the level chosen for this key, so
            // the level matches the key StreamQuality files the stream under.
            val level = if (forDownload) StreamQuality.Level.Best else StreamQuality.forPlayback(cacheKey)
            // Title hint for the audio source: title plus artist unless the title already
            // names the artist. Plain, non-poisoned YouTube tracks get no hint.
            var titleHint = if (artist.isNotBlank() && !title.contains(artist, ignoreCase = true)) {
                "$title $artist"
            } else {
                title
            }
            // The hint is kept for Spotify tracks and for yt titles that are version queries or
            // still poisoned. A blank yt title always clears it.
            if (uri.host != "sp" &&
                (title.isBlank() || !YouTube.isVersionQuery(title) && !YouTube.isPoisonedVideoId(finalVideoId, title))
            ) {
                titleHint = ""
            }
            val source = try {
                YouTube.audioSource(finalVideoId, true, level.maxKbps, titleHint)
            } catch (e: Exception) {
                // Fallback 1: retry the same ID with the second flag off
                val retry = runCatching { YouTube.audioSource(finalVideoId, false, level.maxKbps, titleHint) }
                // If the retry also fails, a new strict search is tried. The original exception is
                // rethrown when there is no title, the search fails, or it returns the same id.
                retry.getOrNull()
                    ?: // Fallback 2: a fresh strict search for another ID
                    if (title.isNotBlank()) {
                        val betterId = runCatching { YouTube.searchMatchStrict(title, artist, duration).id }.getOrNull()
                        if (betterId != null && betterId != finalVideoId) {
                            // A working replacement is saved so later plays skip the failed id.
                            // Spotify tracks update their stored match; YouTube tracks are renamed
                            // in liked songs and playlists.
                            if (uri.host == "sp") YouTube.updateMatch(trackId, betterId, title)
                            else if (uri.host == "yt") {
                                // Point the liked songs and playlists at the new ID
                                SolriRaApp.liked.updateTrackId(trackId, betterId)
                                SolriRaApp.playlists.updateTrackId(trackId, betterId)
                            }
                            YouTube.audioSource(betterId, true, level.maxKbps, "")
                        } else {
                            throw e
                        }
                    } else {
                        throw e
                    }
            }
            // Only IOException reaches the player: an IOException from any step passes through as
            // is, and anything else is wrapped.
            dataSpec.buildUpon()
                .setUri(source.url)
                .setHttpRequestHeaders(source.headers)
                .build()
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            // Anything else is handed to the player as an IOException.
            throw IOException(e.message ?: "Couldn't load this song", e)
        }
    }
}
