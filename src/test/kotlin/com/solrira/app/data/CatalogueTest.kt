package com.solrira.app.data

import android.content.Context
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.test.core.app.ApplicationProvider
import com.solrira.app.AppTestRunner
import com.solrira.app.SolriRaApp
import com.solrira.app.StandIn
import com.solrira.app.playback.MediaStorage
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.schabi.newpipe.extractor.exceptions.ExtractionException

/** The catalogue jobs, each through the app's own code against the stand-in YouTube Music and lrclib. */
@RunWith(AppTestRunner::class)
class CatalogueTest {
    /**
     * JUnit builds a new instance for each test method, so this runs before every test, not once
     * per class.
     */
    init {
        StandIn.ensureStarted()
    }

    /** A version query gets the asked-for version first; poisoned ids and covers are left out; a blank query finds nothing. */
    @Test
    fun searchSongsRanksVersionsAndLeavesOutPoison() = runBlocking {
        // The expected list has neither POISONED nor COVER, so the exact match also checks they
        // are left out. The unmarked original ranks between the asked-for slowed version and the
        // sped-up one.
        val found = YouTube.searchSongs("Nightglass Midnight Arcade slowed")
        assertEquals(listOf(SLOWED, ARCADE, SPED), found.map { it.id })
        assertEquals("Lunar Tapes" to "Midnight Arcade (Slowed + Reverb)", found[0].artist to found[0].title)
        // A query of only spaces counts as blank and gives an empty list rather than an error.
        assertEquals(emptyList<Track>(), YouTube.searchSongs("  "))
    }

    /** Suggestions complete the typed text and list the songs it names, a poisoned upload left out. */
    @Test
    fun suggestionsCompleteTheTextAndListSongs() = runBlocking {
        // A partial last word: the first suggestion must complete it, so order matters here, not
        // just membership.
        val suggested = suggestionsFor("midnight arc")
        assertEquals("midnight arcade", suggested.queries.first())
        // Exactly one song is expected, so any other upload of it, the poisoned one included,
        // fails the match. 154 000 ms is 2:34.
        assertEquals(listOf(Triple(ARCADE, "Nightglass", 154_000L)), suggested.tracks.map { Triple(it.id, it.artist, it.durationMs) })
    }

    /** A song's details from its id; an unknown id fails with the service's reason. */
    @Test
    fun trackInfo() = runBlocking {
        val track = YouTube.track(ARCADE)
        assertEquals(listOf("Midnight Arcade", "Nightglass", 154_000L), listOf(track.title, track.artist, track.durationMs))
        // Only the ending is checked: the size suffix is fixed, the rest of the URL is not.
        assertTrue(track.artworkUrl!!.endsWith("=w544-h544-l90-rj"))
        // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking inside
        // it. The service's message passes through unchanged.
        val error = assertThrows(ExtractionException::class.java) { runBlocking { YouTube.track("zzzzzzzzzzz") } }
        assertEquals("Video unavailable", error.message)
    }

    /** A song's stream URL lives until its expiry; the app's playback data path gets a player ready on the song. */
    @Test
    fun audioSourcePlays() {
        val source = YouTube.audioSource(ARCADE)
        // The URL is the failure message, so a failing run shows what came back.
        assertTrue(source.url, source.url.startsWith("https://rr1---sn-standin.googlevideo.com/videoplayback?"))
        // The expiry must lie more than 3 600 000 ms (one hour) past now.
        assertTrue(source.expiresAtMs > System.currentTimeMillis() + 3_600_000)

        val context = ApplicationProvider.getApplicationContext<Context>()
        // The player is built on the app's own data source factory, so the path under test is the
        // one playback uses.
        val player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(MediaStorage.playbackDataSourceFactory(context)))
            .build()
        val metadata = MediaMetadata.Builder().setTitle("Midnight Arcade").setArtist("Nightglass").build()
        player.setMediaItem(MediaItem.Builder().setMediaId(ARCADE).setMediaMetadata(metadata).build().withPlaybackUri())
        player.prepare()
        // Robolectric's main looper only runs when idled. It is stepped 10 ms at a time until the
        // player is ready or has failed, with a 30 s real-time cap so a stuck player cannot hang
        // the run.
        val deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos()
        while (player.playbackState != Player.STATE_READY && player.playerError == null && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        // The error is checked first, so a failure reports the player's error rather than only a
        // wrong state.
        assertNull(player.playerError)
        assertEquals(Player.STATE_READY, player.playbackState)
        player.release()
    }

    /**
     * A song's radio is YouTube Music's watch-next without the seed, its artist's songs first; poisoned ids and covers
     * are left out. A music video's queue entry names no album, a song's names its album.
     */
    @Test
    fun songRadio() = runBlocking {
        // SLOWED is the seed, so SPED, another version by the same artist, comes first.
        val radio = YouTube.radio(SLOWED).map { it.id }
        assertEquals(SPED, radio.first())
        // At least ten entries, with the seed, the poisoned id and the cover all absent.
        assertTrue(radio.size >= 10 && SLOWED !in radio && POISONED !in radio && COVER !in radio)
        // The first of the returned pair is the queue.
        val videoQueue = MusicSearch.watchNext("fOO-gFT1sXd").first
        assertEquals(listOf(null, "Neon Meridian"), videoQueue.take(2).map { it.album })
    }

    /** A playlist found by search loads every page of its tracks; an album found by search loads its tracks. */
    @Test
    fun playlistAndAlbumTracks() = runBlocking {
        val playlist = MusicSearch.collections("Top 100 Songs Global", "music_playlists").first()
        val (name, tracks) = MusicSearch.loadCollection(playlist)
        assertEquals("Top 100 Songs Global", name)
        // 40 tracks and the right last id come out only if every page is followed, not just the
        // first.
        assertEquals(listOf(40, "zGFSS45qus6", "IWiB2-M-YE0"), listOf(tracks.size, tracks.first().id, tracks.last().id))

        val album = MusicSearch.albums("Neon Meridian").first()
        assertEquals("Nightglass", album.owner)
        // The album's tracks come in the same order as the artist's top songs.
        assertEquals("Neon Meridian" to NIGHTGLASS_SONGS, MusicSearch.loadCollection(album).let { (n, t) -> n to t.map { it.id } })
    }

    /** An artist found by search; the artist's page lists their songs and albums. */
    @Test
    fun artistPage() = runBlocking {
        val artist = MusicSearch.artists("nightglass").single()
        // The subtitle is compared as displayed text, not parsed into a number.
        assertEquals("Nightglass" to "268K subscribers", artist.name to artist.subtitle)
        val page = ArtistPageLoader(artist).load()
        assertEquals(NIGHTGLASS_SONGS, page.topSongs.map { it.id })
        assertEquals(listOf("Neon Meridian"), page.albums.map { it.name })
    }

    /** A country's chart: its rows resolved to songs (a music video becomes its song); an unknown country gets the global chart. */
    @Test
    fun countryChart() = runBlocking {
        val (title, songs) = YouTube.countryChart("Germany")
        assertEquals("Top 100 Songs Germany", title)
        // Exactly 20 rows resolve. Index 16 is the 17th row.
        assertEquals(listOf(20, "rQVCXikVCIo", ARCADE), listOf(songs.size, songs.first().id, songs[16].id))
        // Only the title is checked for the fallback: an unknown country gets the global chart's
        // name.
        assertEquals("Top 100 Songs Global", YouTube.countryChart("Atlantis").first)
    }

    /** Lyrics: synced from lrclib, else lrclib's plain text, else YouTube Music's (a Spotify track's through its match); none for an instrumental. */
    @Test
    fun lyricsFromEachSource() = runBlocking {
        val lyrics = SolriRaApp.lyrics
        // Sources are tried in order: lrclib synced, lrclib plain, then YouTube Music. The first
        // synced line starts at 1 050 ms.
        val synced = lyrics.find(ARCADE, "Midnight Arcade", "Nightglass", 154_000)!!
        assertEquals("LRCLIB" to LyricLine(1_050, "Midnight Arcade"), synced.source to synced.lines.first())
        val plain = lyrics.find(CHROME, "Chrome Horizon", "Nightglass", 270_000)!!
        assertFalse(plain.isSynced)
        assertEquals("LRCLIB" to "Chrome Horizon", plain.source to plain.plain?.lines()?.first())
        // The sp: prefix marks a Spotify id, so its lyrics are reached through the matched video.
        val youTube = lyrics.find("sp:6rqhFgbbKwnb9MLmUQDhG6", "Pulse City", "Nightglass", 281_000)!!
        assertEquals("Source: stand-in catalogue" to "Pulse City", youTube.source to youTube.plain?.lines()?.first())
        // An instrumental gets null, not an empty lyrics object.
        assertNull(lyrics.find("oDlzpIbZnGi", "Glacier Breath", "Fjordlight", 165_000))
        // Offline, a translation is simply not there.
        val offline = OkHttpClient.Builder().addInterceptor { throw IOException("offline") }.build()
        assertNull(LyricsRepository(offline).translate(ARCADE, listOf("Midnight Arcade")))
    }

    /** Daily mixes group the played songs by vibe (an English title is no K-Pop); a hidden song stays out of a fresh build. */
    @Test
    fun dailyMixesGroupByVibeAndLeaveOutHiddenSongs() = runBlocking {
        // mapIndexed below gives 3, 2 and 1 plays to Midnight Arcade, Chrome Horizon and Afterglow
        // Drive.
        val songs = NIGHTGLASS_SONGS.take(3).zip(listOf("Midnight Arcade", "Chrome Horizon", "Afterglow Drive"))
            .map { (id, title) -> Track(id, title, "Nightglass", durationMs = 200_000) }
        // The song is hidden before the build, so it is left out even though it has the second
        // most plays.
        SolriRaApp.taste.hideSong(songs[1])
        val mixes = SolriRaApp.madeForYou.dailyMixes(songs.mapIndexed { i, t -> PlayRecord(t, lastPlayedAt = 1, plays = 3 - i) })
        assertEquals(listOf("Daily Mix 1"), mixes.map { it.title })
        // containsAll rather than equality: the mix may add songs beyond the ones played.
        assertTrue(mixes[0].tracks.map { it.id }.containsAll(listOf(ARCADE, "TMHR7dgKNAG")))
        assertFalse(CHROME in mixes[0].tracks.map { it.id })
    }

    /** A Spotify track's match is kept in memory and in the store; a version request replaces a plain match. */
    @Test
    fun spotifyMatchIsCached() {
        val spotifyId = "3n3Ppam7vgaVa1iaRUc9Lp"
        // The call is not suspend, so this test needs no runBlocking.
        assertEquals(ARCADE, YouTube.matchSpotify(spotifyId, "Midnight Arcade", "Nightglass", 154_000))
        val store = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("spotify_matches", Context.MODE_PRIVATE)
        // The store holds "videoId|title" under the bare Spotify id. knownVideoId takes the
        // sp:-prefixed form.
        assertEquals(ARCADE to "$ARCADE|Midnight Arcade", YouTube.knownVideoId("sp:$spotifyId") to store.getString(spotifyId, null))
        // Same Spotify id, but a version title and another duration: the match is redone and
        // overwrites the stored one.
        assertEquals(SLOWED, YouTube.matchSpotify(spotifyId, "Midnight Arcade (Slowed + Reverb)", "Nightglass", 201_000))
        assertEquals("$SLOWED|Midnight Arcade (Slowed + Reverb)", store.getString(spotifyId, null))
    }

    private companion object {
        const val ARCADE = "WYG5GdS9RDl"
        const val CHROME = "unxzxUcQXjC"
        val NIGHTGLASS_SONGS = listOf(ARCADE, CHROME, "TMHR7dgKNAG", "yhZEy1xRxeU")

        /** Lunar Tapes' uploads of Midnight Arcade: a poisoned id, a slowed and a sped-up version, a cover. */
        const val POISONED = "BKveACLUFbU"
        const val SLOWED = "4LokIc7HmUr"
        const val SPED = "moGcsTLHKln"
        const val COVER = "hVJsa4s9JTp"
    }
}
