/*
 * Keeps the last playback snapshot in one shared State and renders it into RemoteViews for the
 * small and large now-playing widgets. update rebuilds that snapshot, loading artwork through Coil
 * only when the artwork URL changes, then refreshes the widgets and PlaybackTileService.
 * updateLyric swaps only the lyric line. refresh builds both layouts from current, and the large
 * one also gets up to three up-next lines. The buttons are wired to media-key pending intents, and
 * the like button to WidgetActionReceiver.
 */
package com.solrira.app.playback

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.KeyEvent
import android.widget.RemoteViews
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.toBitmap
import com.solrira.app.MainActivity
import com.solrira.app.R
import com.solrira.app.SolriRaApp
import com.solrira.app.data.Track

/**
 * Pushes the current playback state into every home-screen widget. [update]
 * takes a new track/state; [refresh] re-renders from the stored state.
 */
object WidgetUpdater {
    /**
     * A render is built from this snapshot; a null track renders the idle title and subtitle.
     */
    data class State(
        val track: Track?,
        val isPlaying: Boolean,
        val artwork: Bitmap?,
        val upNext: List<Track> = emptyList(),
        /** Current synced-lyric line, shown in place of the artist when playing. */
        val lyric: String? = null,
    )

    /**
     * Null until the first update, so updateLyric does nothing before then. WidgetActionReceiver
     * reads the track from here.
     */
    @Volatile
    var current: State? = null
        private set

    /**
     * URL the cached artwork bitmap came from, so repeated updates for the same track skip
     * reloading the image.
     */
    private var loadedArtworkUrl: String? = null
    private var artwork: Bitmap? = null

    suspend fun update(
        context: Context,
        track: Track?,
        isPlaying: Boolean,
        upNext: List<Track> = emptyList(),
    ) {
        val url = track?.artworkUrl
        // A change includes going to or from null, and a null URL clears the artwork. The URL is
        // recorded before loading, so if the load fails the null bitmap stays tied to that URL and
        // is not retried until a different URL arrives.
        if (url != loadedArtworkUrl) {
            loadedArtworkUrl = url
            artwork = url?.let { loadArtwork(context, it) }
        }
        // Carries the previous lyric forward, so a change of track or play state does not blank
        // the lyric line. Only updateLyric replaces it.
        current = State(track, isPlaying, artwork, upNext, current?.lyric)
        refresh(context)
        PlaybackTileService.refresh(context)
    }

    /**
     * Lets the widget show the synced-lyric line; re-renders the widgets when
     * the line changes.
     */
    fun updateLyric(context: Context, lyric: String?) {
        val cur = current ?: return
        // Skips the redraw when the line is unchanged, for example on repeated calls with the same
        // lyric.
        if (cur.lyric == lyric) return
        current = cur.copy(lyric = lyric)
        refresh(context)
    }

    /** Re-renders every widget size from the latest [current] state. */
    fun refresh(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        // A widget class is only updated when at least one instance is placed.
        ComponentName(context, NowPlayingWidget::class.java).let { component ->
            if (manager.getAppWidgetIds(component).isNotEmpty()) {
                manager.updateAppWidget(component, views(context, current, R.layout.widget_now_playing))
            }
        }
        ComponentName(context, NowPlayingLargeWidget::class.java).let { component ->
            if (manager.getAppWidgetIds(component).isNotEmpty()) {
                val views = views(context, current, R.layout.widget_now_playing_large)
                val upNext = current?.upNext ?: emptyList()
                // Fills three fixed slots from the queue. With two tracks queued, the third slot
                // gets an empty string, which clears any text left from an earlier render.
                listOf(R.id.widget_next_1, R.id.widget_next_2, R.id.widget_next_3)
                    .forEachIndexed { index, id ->
                        val line = upNext.getOrNull(index)
                        views.setTextViewText(
                            id,
                            if (line == null) "" else "${line.title} · ${line.artist}",
                        )
                    }
                manager.updateAppWidget(component, views)
            }
        }
    }

    /**
     * A null state renders the idle strings, the placeholder art, the play icon and the outlined
     * heart.
     */
    private fun views(context: Context, state: State?, layoutId: Int): RemoteViews {
        val views = RemoteViews(context.packageName, layoutId)

        val track = state?.track
        views.setTextViewText(
            R.id.widget_title,
            track?.title ?: context.getString(R.string.widget_idle_title),
        )
        val lyric = state?.lyric
        // The lyric replaces the artist only while playing and only when it is non-blank. When
        // paused, the artist or the idle subtitle is shown.
        views.setTextViewText(
            R.id.widget_artist,
            if (state != null && !lyric.isNullOrBlank() && state.isPlaying) {
                "♪ $lyric"
            } else {
                track?.artist ?: context.getString(R.string.widget_idle_subtitle)
            },
        )

        state?.artwork?.let { views.setImageViewBitmap(R.id.widget_art, it) }
            ?: views.setImageViewResource(R.id.widget_art, R.drawable.ic_music_note)

        views.setImageViewResource(
            R.id.widget_play,
            if (state?.isPlaying == true) R.drawable.ic_pause else R.drawable.ic_play,
        )

        // The liked state is read at render time, so WidgetActionReceiver only needs to toggle and
        // then refresh.
        val liked = track != null && SolriRaApp.liked.isLiked(track.id)
        views.setImageViewResource(
            R.id.widget_like,
            if (liked) R.drawable.ic_heart else R.drawable.ic_heart_outline,
        )

        // Tapping the body opens the app.
        views.setOnClickPendingIntent(
            R.id.widget_root,
            PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        views.setOnClickPendingIntent(
            R.id.widget_play,
            mediaButton(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
        )
        // With nothing loaded, this button sends PLAY instead of NEXT, so the idle widget can
        // start playback.
        views.setOnClickPendingIntent(
            R.id.widget_next,
            mediaButton(context, if (track == null) KeyEvent.KEYCODE_MEDIA_PLAY else KeyEvent.KEYCODE_MEDIA_NEXT),
        )
        // The intent carries no track id; the receiver takes the track from current.
        views.setOnClickPendingIntent(
            R.id.widget_like,
            PendingIntent.getBroadcast(
                context,
                1,
                Intent(context, WidgetActionReceiver::class.java)
                    .setAction(WidgetActionReceiver.ACTION_LIKE),
                PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        return views
    }

    private fun mediaButton(context: Context, keyCode: Int): PendingIntent =
        MediaButtons.pendingIntent(context, keyCode)

    /**
     * Requests a 256 px image. Any result that is not a SuccessResult yields null, and the widget
     * then shows the note icon.
     */
    private suspend fun loadArtwork(context: Context, url: String): Bitmap? {
        val request = ImageRequest.Builder(context)
            .data(url)
            .size(256)
            .allowHardware(false) // a software-backed bitmap can be drawn in the widget
            .build()
        val result = SingletonImageLoader.get(context).execute(request)
        return (result as? SuccessResult)?.image?.toBitmap()
    }
}
