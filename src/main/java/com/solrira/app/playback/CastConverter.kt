/*
 * Converts between player media items and Cast queue items in both directions. Going out, the
 * item's metadata is copied into Cast metadata and also into a custom JSON object, while the
 * stream URL comes from CastStreamServer keyed by the media ID. Coming back, only that JSON is
 * read to rebuild the item, so both methods must agree on its keys.
 */
package com.solrira.app.playback

import android.content.Context
import android.net.Uri
import androidx.media3.cast.MediaItemConverter
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.common.images.WebImage
import com.solrira.app.data.withPlaybackUri
import org.json.JSONObject
import com.google.android.gms.cast.MediaMetadata as CastMediaMetadata

/**
 * Maps [MediaItem]s to/from Cast receiver queue items. Queue items point at a
 * [CastStreamServer] URL and carry the track's identity and metadata as custom data.
 */
@OptIn(UnstableApi::class)
class CastConverter(private val context: Context) : MediaItemConverter {

    override fun toMediaQueueItem(mediaItem: MediaItem): MediaQueueItem {
        val meta = mediaItem.mediaMetadata
        // Title and artist are always set, as empty strings when missing; album and artwork are
        // added only when present.
        val castMeta = CastMediaMetadata(CastMediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
            putString(CastMediaMetadata.KEY_TITLE, meta.title?.toString().orEmpty())
            putString(CastMediaMetadata.KEY_ARTIST, meta.artist?.toString().orEmpty())
            meta.albumTitle?.let { putString(CastMediaMetadata.KEY_ALBUM_TITLE, it.toString()) }
            meta.artworkUri?.let { addImage(WebImage(it)) }
        }

        // The receiver is given this URL built from the media ID; the item's own URI is not used.
        val url = CastStreamServer.urlFor(context, mediaItem.mediaId)
        // Content type is fixed to audio/mp4, and stream duration is set only when the metadata
        // knows it.
        val mediaInfo = MediaInfo.Builder(url)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType("audio/mp4")
            .setMetadata(castMeta)
            .apply { meta.durationMs?.let { setStreamDuration(it) } }
            .setCustomData(
                JSONObject()
                    .put("id", mediaItem.mediaId)
                    .put("title", meta.title?.toString().orEmpty())
                    .put("artist", meta.artist?.toString().orEmpty())
                    .put("album", meta.albumTitle?.toString().orEmpty())
                    .put("duration", meta.durationMs ?: 0L)
                    .put("art", meta.artworkUri?.toString().orEmpty()),
            )
            .build()

        return MediaQueueItem.Builder(mediaInfo).build()
    }

    override fun toMediaItem(mediaQueueItem: MediaQueueItem): MediaItem {
        val info = mediaQueueItem.media
        // Without custom data an empty object is used, so every field falls back to an empty
        // string or zero.
        val custom = info?.customData ?: JSONObject()
        // Empty album and artwork strings become null and a duration of 0 becomes null, undoing
        // the defaults written in toMediaQueueItem; for example, an unknown duration stored as 0
        // reads back as unset. The rebuilt item is then passed through withPlaybackUri.
        return MediaItem.Builder()
            .setMediaId(custom.optString("id"))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(custom.optString("title"))
                    .setArtist(custom.optString("artist"))
                    .setAlbumTitle(custom.optString("album").ifEmpty { null })
                    .setDurationMs(custom.optLong("duration").takeIf { it > 0 })
                    .setArtworkUri(custom.optString("art").ifEmpty { null }?.let { Uri.parse(it) })
                    .build(),
            )
            .build()
            .withPlaybackUri()
    }
}
