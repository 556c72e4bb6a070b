package com.solrira.app.playback

import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

private const val EXTRA_RECOMMENDED = "solrira.recommended"
/**
 * Not referenced in this file.
 */
private const val NOT_DOWNLOADED = "Downloads only is on, and that isn't downloaded"

/** Marks a [MediaItem] as an auto-queued recommendation rather than something the listener asked for. */
internal fun MediaItem.asRecommendation(): MediaItem = buildUpon()
    .setMediaMetadata(
        mediaMetadata.buildUpon()
            .setExtras(Bundle().apply { putBoolean(EXTRA_RECOMMENDED, true) })
            .build(),
    )
    .build()

/**
 * Items without extras, or with the flag absent, count as not recommended.
 */
val MediaItem.isRecommendation: Boolean
    get() = mediaMetadata.extras?.getBoolean(EXTRA_RECOMMENDED) == true
