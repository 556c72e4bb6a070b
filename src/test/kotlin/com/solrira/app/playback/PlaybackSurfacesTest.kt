/*
 * Drives the app's PlaybackService through the surfaces around it (a PlayerConnection as the UI
 * uses, a MediaBrowser, the quick-settings tile, a home-screen widget, notification actions and
 * the Cast stream server) and checks what each one shows or does. Every step polls with the
 * harness's await, which turns the main looper until the condition holds, so service work, widget
 * renders and notifications can land. Tests often pause and then seek to a set position before
 * asserting, because songs play out at an uneven pace under Robolectric. ProviderWidgetManager is
 * installed as the AppWidgetManager shadow so that widget updates sent by provider reach the
 * rendered widget views.
 */
package com.solrira.app.playback

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Looper
import android.service.quicksettings.Tile
import android.view.View
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaItem.RequestMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import com.solrira.app.AppTestRunner
import com.solrira.app.HostTestEnvironment
import com.solrira.app.R
import com.solrira.app.Settings
import com.solrira.app.SolriRaApp
import com.solrira.app.data.withPlaybackUri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppWidgetManager

/** Robolectric's widget host renders updates by widget id only; a launcher also takes them by provider. */
@Implements(AppWidgetManager::class)
class ProviderWidgetManager : ShadowAppWidgetManager() {
    /**
     * Looks up the ids of every widget bound to the provider and passes them to the id-based
     * update, which is the only path the shadow host renders.
     */
    @Implementation
    protected fun updateAppWidget(provider: ComponentName, views: RemoteViews) =
        updateAppWidget(getAppWidgetIds(provider), views)
}

/** What surrounds playback: restart and resume, widgets, tile, Android Auto, lyrics, Cast and downloads. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ProviderWidgetManager::class])
class PlaybackSurfacesTest : PlaybackHarness() {
    /**
     * A getter, so each use shadows the NotificationManager of the current application context.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Test
    fun theQueueSurvivesARestartAndTheResumeNotificationPlaysIt() {
        val c = connect()
        // startIndex 1 makes Chrome Horizon the playing song, the index later expected after the
        // restart.
        c.play(listOf(arcade, chrome, afterglow), startIndex = 1)
        await("playing") { c.isPlaying }
        // Pausing before the seek keeps the saved position at 2 s, rather than wherever playback
        // has drifted to.
        c.controller!!.pause()
        c.controller!!.seekTo(2_000)
        await("seek") { c.controller!!.currentPosition == 2_000L }

        // The resumed song has two seconds left, so where playback resumes is read as it starts.
        var resumedAt: Pair<Int, Long>? = null
        // restartService destroys the running service and returns the new one; the listener is
        // attached before anything can resume on that player.
        val player = restartService().exoPlayer
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Only the first start is recorded, so a later advance past the short song cannot
                // overwrite where playback resumed.
                if (isPlaying && resumedAt == null) resumedAt = player.currentMediaItemIndex to player.currentPosition
            }
        })
        ResumeNotification.show(context)
        // The resume offer is looked up as notification 30.
        val offer = notifications.getNotification(30)
        assertEquals("Tap to resume SolriRa", offer.extras.getString(Notification.EXTRA_TITLE))
        // Its tap is a media-button play, reaching the new service with nothing loaded.
        HostTestEnvironment.playbackService!!.withIntent(shadowOf(offer.contentIntent).savedIntent).startCommand(0, 1)
        // A fresh connection is needed, since the first controller was bound to the destroyed
        // service.
        val again = connect()
        await("resumed") { again.isPlaying }
        assertEquals(listOf(arcade.id, chrome.id, afterglow.id), again.queue.map { it.mediaId }.take(3))
        assertEquals(1, resumedAt!!.first)
        assertTrue(resumedAt!!.second >= 2_000)
    }

    @Test
    fun widgetsShowCurrentAndNextTracksAndLikeFromNotificationAndWidget() {
        // Extracting the custom shadow gives createWidget and getViewFor, which render the
        // widget's RemoteViews into a real view.
        val widgets = Shadow.extract<ProviderWidgetManager>(AppWidgetManager.getInstance(context))
        val view = widgets.getViewFor(widgets.createWidget(NowPlayingLargeWidget::class.java, R.layout.widget_now_playing_large))
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        val c = connect()
        c.play(listOf(arcade, chrome, afterglow))
        await("playing") { c.isPlaying }
        val p = c.controller!!
        p.pause()
        // From the first of three songs, the widget lists the other two as next and leaves its
        // third next row empty.
        p.seekTo(0, 0)
        await("widget") { text(R.id.widget_title) == "Midnight Arcade" }
        assertEquals(
            listOf("Chrome Horizon · Nightglass", "Afterglow Drive · Nightglass", ""),
            listOf(R.id.widget_next_1, R.id.widget_next_2, R.id.widget_next_3).map(::text),
        )

        // Gathers the actions of all posted notifications; the heart's title reads Like or Unlike
        // depending on the current song's state, and it is null while no such action exists.
        fun heart(title: String) = notifications.allNotifications.flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title == title }
        await("media notification") { heart("Like") != null }
        HostTestEnvironment.playbackService!!.withIntent(shadowOf(heart("Like")!!.actionIntent).savedIntent).startCommand(0, 2)
        // The resource id the widget's heart drawable was created from shows which icon is on
        // screen.
        fun widgetHeart() = shadowOf(view.findViewById<ImageView>(R.id.widget_like).drawable).createdFromResId
        await("liked from the notification") { heart("Unlike") != null && widgetHeart() == R.drawable.ic_heart }
        assertTrue(SolriRaApp.liked.isLiked(arcade.id))
        // A click on the widget's heart toggles the like again, so the song ends unliked.
        view.findViewById<View>(R.id.widget_like).performClick()
        await("unliked from the widget") { !SolriRaApp.liked.isLiked(arcade.id) && widgetHeart() == R.drawable.ic_heart_outline }
    }

    @Test
    fun voiceRequestsPlayTheirSearchOrTheDefaultItems() {
        // Liking Midnight Arcade makes it the only liked song, which the first request falls back
        // to.
        SolriRaApp.liked.toggle(arcade)
        val c = connect()
        val p = c.controller!!
        // Builds an item carrying nothing but a search query, the way a voice request arrives.
        fun search(query: String) = MediaItem.Builder().setRequestMetadata(RequestMetadata.Builder().setSearchQuery(query).build()).build()
        // A search that finds nothing falls back to the default items: here the liked songs.
        p.setMediaItem(search("qqxxzz nothing like it"))
        await("default items") { p.mediaItemCount == 1 && p.currentMediaItem?.mediaId == arcade.id }
        p.addMediaItem(search("chrome horizon"))
        // The added item's id starts out empty, so the wait holds until the search has filled it
        // in.
        await("the search's top song added") { p.mediaItemCount == 2 && p.getMediaItemAt(1).mediaId.isNotEmpty() }
        assertEquals(chrome.id, p.getMediaItemAt(1).mediaId)
    }

    @Test
    fun theTileTogglesPlayPause() {
        val c = connect()
        c.play(listOf(arcade))
        // One cycle turns on repeat-all, keeping the single short song playing while the tile is
        // used.
        c.cycleRepeat()
        await("playing") { c.isPlaying }
        // The tile service is created directly rather than bound by a system UI.
        val tile = Robolectric.buildService(PlaybackTileService::class.java).create().get()
        tile.onClick()
        await("paused") { !c.controller!!.playWhenReady }
        // onStartListening refreshes qsTile; while paused it shows the song title and the inactive
        // state.
        tile.onStartListening()
        assertEquals("Midnight Arcade" to Tile.STATE_INACTIVE, tile.qsTile.label to tile.qsTile.state)
        tile.onClick()
        await("playing again") { c.isPlaying }
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
    }

    @Test
    fun androidAutoBrowsesTheLibraryAndPlaysASearchResult() {
        SolriRaApp.liked.toggle(arcade)
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val browser = MediaBrowser.Builder(context, token).buildAsync().done()
        val root = browser.getLibraryRoot(null).done().value!!
        // Asks for page 0 with up to 20 children of the root.
        val folders = browser.getChildren(root.mediaId, 0, 20, null).done().value!!
        assertEquals(
            listOf("Your Mix", "Liked songs", "Playlists", "Downloads", "Recently played"),
            folders.map { it.mediaMetadata.title.toString() },
        )
        val liked = browser.getChildren("liked", 0, 20, null).done().value!!
        assertEquals(listOf("Midnight Arcade"), liked.map { it.mediaMetadata.title.toString() })
        // Its grid item added once the song is no longer liked adds nothing.
        SolriRaApp.liked.toggle(arcade)
        browser.addMediaItem(liked.single())
        // Its result is unused; the round trip to the service comes after the add, so the item
        // count is read only once the add has been handled.
        browser.getLibraryRoot(null).done()
        assertEquals(0, HostTestEnvironment.playbackService!!.get().exoPlayer.mediaItemCount)

        // search must complete before getSearchResult can return its items.
        browser.search("chrome horizon", null).done()
        val found = browser.getSearchResult("chrome horizon", 0, 20, null).done().value!!
        assertEquals("Chrome Horizon", found.first().mediaMetadata.title.toString())
        browser.setMediaItem(found.first())
        browser.prepare()
        browser.play()
        await("playing the result") { browser.isPlaying && browser.currentMediaItem?.mediaId == chrome.id }
        browser.release()
    }

    @Test
    fun theLyricsNotificationFollowsTheLineWithTheSongsOffset() {
        // A 4000 ms offset for this one song shifts its lyric timing, as the later comment relies
        // on.
        Settings.setLyricsOffset(arcade.id, 4_000)
        val c = connect()
        c.play(listOf(arcade))
        // Repeat keeps the 4-second stream looping while the lyrics notification is awaited.
        c.cycleRepeat()
        // Sung at 0:05.66, past the 4-second stream's end: only the offset brings it in.
        await("second line") {
            notifications.getNotification(20)?.extras?.getString(Notification.EXTRA_TITLE) == "we were young and golden"
        }
        assertEquals("Midnight Arcade · Nightglass", notifications.getNotification(20).extras.getString(Notification.EXTRA_SUB_TEXT))
    }

    /** A lookup cut short by the next update (the song changed or resumed) leaves the newer one's lines showing. */
    @Test
    fun aLyricsLookupCutShortLeavesTheNewerOneShowing() {
        // A standalone player outside the service, reading through the app's own playback data
        // source factory.
        val player = ExoPlayer.Builder(context).setMediaSourceFactory(DefaultMediaSourceFactory(MediaStorage.playbackDataSourceFactory(context))).build()
        player.setMediaItem(arcade.toMediaItem().withPlaybackUri())
        player.repeatMode = Player.REPEAT_MODE_ONE
        player.prepare()
        player.play()
        await("playing") { player.isPlaying }
        val notifier = LyricsNotifier(context, CoroutineScope(Dispatchers.Main), player)
        notifier.update()
        // Lets the first update's work run on the main looper before the second update starts.
        shadowOf(Looper.getMainLooper()).idle()
        notifier.update()
        await("a line") { notifications.getNotification(20) != null }
        // The notifier and player belong to this test alone, so it ends them itself.
        notifier.cancel()
        player.release()
    }

    @Test
    fun castStreamServerAnswersForTheCurrentItemWhilePlaybackStaysLocal() {
        val c = connect()
        c.play(listOf(arcade))
        await("playing") { c.isPlaying }
        assertEquals(DeviceInfo.PLAYBACK_TYPE_LOCAL, c.controller!!.deviceInfo.playbackType)
        // The Cast item's content id is the local stream server's URL for the current song.
        val url = CastConverter(context).toMediaQueueItem(c.currentItem!!).media!!.contentId
        // The Range header asks for bytes 0 to 3, so a 206 partial answer carries just the first
        // four bytes.
        fun get(url: String) = SolriRaApp.http.newCall(Request.Builder().url(url).header("Range", "bytes=0-3").build()).execute()
        get(url).use { assertEquals(206 to "RIFF", it.code to it.body.string()) }
        // Swapping the 32-hex-digit path segment for another value makes the server refuse with
        // 403.
        assertEquals(403, get(url.replace(Regex("/[0-9a-f]{32}/"), "/guess/")).use { it.code })
    }

    @Test
    fun aDownloadedSongPlaysWithDownloadsOnly() {
        Downloads.start(context, listOf(arcade))
        // Downloads.start only asks for the download service to be started; taking that started
        // intent from the shadow and building the service is what runs the download.
        val service = Robolectric.buildService(SolriRaDownloadService::class.java, shadowOf(context).nextStartedService)
            .create().startCommand(0, 1)
        await("downloaded", 60) { DownloadTracker.downloads.value[arcade.id]?.state == Download.STATE_COMPLETED }
        Settings.downloadsOnly = true
        val c = connect()
        c.play(listOf(chrome))
        // The refusal is checked right after the call, without waiting, and the queue is left as
        // it was.
        assertEquals("Downloads only is on, and that isn't downloaded", c.error)
        c.play(listOf(arcade, chrome))
        await("playing the download") { c.isPlaying }
        // With downloads-only on, Chrome Horizon is dropped and only the downloaded song is
        // queued.
        assertEquals(listOf(arcade.id), c.queue.map { it.mediaId })
        // The download service was built by hand, so the test destroys it.
        service.destroy()
    }
}
