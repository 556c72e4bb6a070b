package com.solrira.app.data

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.test.core.app.ApplicationProvider
import com.solrira.app.StandIn
import java.time.Duration
import java.util.Locale
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StandInCatalogueTest {

    /** A songs search through NewPipeDownloader finds a catalogue song; its audio stream gets ExoPlayer ready. */
    @Test
    fun searchResolvesAndPlaysASong() {
        StandIn.ensureStarted()
        val client = OkHttpClient()
        NewPipe.init(NewPipeDownloader(client), Localization.fromLocale(Locale.US), ContentCountry("US"))
        val youtube = ServiceList.YouTube
        val search = youtube.searchQHFactory.fromQuery("midnight arcade", listOf("music_songs"), "")
        val song = SearchInfo.getInfo(youtube, search).relatedItems.filterIsInstance<StreamInfoItem>().first()
        assertEquals("Midnight Arcade" to "Nightglass", song.name to song.uploaderName)

        val info = StreamInfo.getInfo(youtube, song.url)
        val audio = info.audioStreams.first { it.isUrl }
        assertTrue(audio.content, audio.content.startsWith("https://rr1---sn-standin.googlevideo.com/videoplayback?"))

        val context = ApplicationProvider.getApplicationContext<Context>()
        val player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(OkHttpDataSource.Factory(client)))
            .build()
        player.setMediaItem(MediaItem.fromUri(audio.content))
        player.prepare()
        val deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos()
        while (player.playbackState != Player.STATE_READY && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        assertEquals(Player.STATE_READY, player.playbackState)
        player.release()
    }
}
