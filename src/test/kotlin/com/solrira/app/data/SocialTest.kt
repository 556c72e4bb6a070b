package com.solrira.app.data

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.media3.exoplayer.offline.Download
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.solrira.app.AppTestRunner
import com.solrira.app.MainActivity
import com.solrira.app.Settings
import com.solrira.app.SolriRaApp
import com.solrira.app.StandIn
import com.solrira.app.playback.BackupWorker
import com.solrira.app.playback.DownloadTracker
import com.solrira.app.playback.OfflineBackup
import com.solrira.app.playback.PlayerConnection
import com.solrira.app.ui.Navigator
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Listen together, collaborative playlists (both over the ntfy relay), release alerts and the offline backup. */
@RunWith(AppTestRunner::class)
class SocialTest {
    init {
        StandIn.ensureStarted()
    }

    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun song(id: String, title: String, artist: String) = Track(id, title, artist, durationMs = 200_000)
    private val corazon = song("imkMU_BKQu7", "Corazon Valiente", "Marisol Vega")
    private val bailando = song("3_3iqnMLWIr", "Bailando Sola", "Marisol Vega")
    private val arcade = song("WYG5GdS9RDl", "Midnight Arcade", "Nightglass")
    private val slowBurn = song("gewCxWayFh4", "Slow Burn", "Odessa Grey")

    /** The decrypted messages the relay holds on [topic], read with the app's own poll. */
    private fun relayed(topic: String, key: ByteArray) = runBlocking { Relay.poll(topic, key) }

    /**
     * Re-sends [payload], a state the host published, on [topic] until [done] holds, as the host
     * repeats its state (answering a guest's hello, on each heartbeat).
     */
    private fun publishUntil(topic: String, key: ByteArray, payload: String, done: () -> Boolean) {
        // waitFor throws when done does not hold in time; runCatching turns that into another
        // publish. There are at most ten rounds.
        repeat(10) {
            runBlocking { Relay.publish(topic, key, payload) }
            if (runCatching { waitFor(3, done) }.isSuccess) return
        }
        // The last check lets waitFor's failure end the test if done still does not hold.
        waitFor(0, done)
    }

    /**
     * The app hosts a session and its track changes reach the relay; the app that joined by the
     * invite (the second state) follows the host's track change. Refused links leave the session.
     */
    @Test
    fun guestFollowsHostTrackChangeAndBadInvitesAreRefused() {
        val connection = PlayerConnection(context)
        // The controller connects asynchronously and is null until then.
        waitFor { connection.controller != null }
        val link = ListenTogether.host()
        val room = ListenTogether.session.value!!.room
        val key = Relay.decodeKey(link.substringAfter("#k="))
        // Invites without a key, with a key that is not base64, or with a truncated key are all
        // refused.
        assertFalse(ListenTogether.join(link.substringBefore("#k=")))
        assertFalse(ListenTogether.join(link.substringBefore("#k=") + "#k=not*base64!"))
        assertFalse(ListenTogether.join(link.substringBefore("#k=") + "#k=" + link.substringAfter("#k=").take(20)))
        // A link on another host, or one of the collab type, is not a listen-together invite.
        assertFalse(ListenTogether.isInviteLink("https://elsewhere.example/listen?r=$room#k=${link.substringAfter("#k=")}"))
        assertFalse(ListenTogether.isInviteLink("https://share.example/music/listen?t=collab&r=$room#k=AAAA&n=x"))
        // The refused joins left the hosted session as it was.
        assertTrue(ListenTogether.session.value is ListenTogether.Session.Hosting)

        connection.play(listOf(corazon, bailando))
        waitFor { connection.controller?.currentMediaItem?.mediaId == corazon.id }
        connection.playAt(1)
        val topic = "solrira-together-$room"
        var states = emptyList<String>()
        // Polls until a state naming the second song has reached the relay.
        waitFor { states = relayed(topic, key).filter { "\"state\"" in it }; states.any { bailando.id in it } }
        // The last state naming each song is kept, to replay to the guest later.
        val first = states.last { corazon.id in it }
        val second = states.last { bailando.id in it }

        // The host leaves and the player is emptied, so only a relayed state can bring each song
        // back.
        ListenTogether.leave()
        connection.controller!!.clearMediaItems()
        waitFor { connection.controller?.currentMediaItem == null }
        assertTrue(ListenTogether.join(link))
        assertEquals(ListenTogether.Session.Listening(room), ListenTogether.session.value)
        // With no host left, the test republishes the host's states itself until the guest
        // follows.
        publishUntil(topic, key, first) { connection.controller?.currentMediaItem?.mediaId == corazon.id }
        publishUntil(topic, key, second) { connection.controller?.currentMediaItem?.mediaId == bailando.id }
        ListenTogether.leave()
        connection.release()
    }

    /**
     * A relay that refuses the live stream (here rate limiting it) is asked again only after a
     * growing wait, by a listen-together session and by a shared playlist alike.
     */
    @Test
    fun aRelayThatRefusesTheStreamIsAskedAgainOnlyAfterAWait() {
        val asked = ConcurrentHashMap<String, AtomicInteger>()
        // SolriRaApp.http is swapped by reflection for a client with the interceptor below, and
        // restored in finally.
        val field = SolriRaApp::class.java.getDeclaredField("http").apply { isAccessible = true }
        val http = SolriRaApp.http
        field.set(null, http.newBuilder().addInterceptor { chain ->
            val url = chain.request().url
            // Only live-stream requests are refused: ntfy.sh, a path ending in "json", and no poll
            // parameter. Polls and publishes pass through.
            if (url.host != "ntfy.sh" || url.pathSegments.last() != "json" || url.queryParameter("poll") != null) {
                chain.proceed(chain.request())
            } else {
                // Counts are kept per topic, the first path segment.
                asked.getOrPut(url.pathSegments[0]) { AtomicInteger() }.incrementAndGet()
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(429).message("Too Many Requests")
                    .body("".toResponseBody()).build()
            }
        }.build())
        val connection = PlayerConnection(context)
        try {
            waitFor { connection.controller != null }
            ListenTogether.host()
            val id = "collab:" + Uri.parse(CollabPlaylists.share(SolriRaApp.playlists.create("Refused", listOf(corazon)))).getQueryParameter("r")
            val start = SystemClock.uptimeMillis()
            // A 2.5 s window: at most three asks per topic in it means retries waited longer each
            // time.
            waitFor { SystemClock.uptimeMillis() > start + 2_500 }
            ListenTogether.leave()
            CollabPlaylists.leave(id)
            // Two topics were asked for: the session's and the playlist's.
            assertEquals(2, asked.size)
            assertTrue(asked.toString(), asked.values.all { it.get() <= 3 })
        } finally {
            field.set(null, http)
            connection.release()
        }
    }

    /**
     * App state A shares a playlist and adds to it; app state B joins by the link, removes and adds;
     * A, restarted from its own saved state, catches up, and both end with the same tracks.
     */
    @Test
    fun collaborativePlaylistEditsFromTwoAppStatesConverge() {
        val store = SolriRaApp.playlists
        val link = CollabPlaylists.share(store.create("Road trip", listOf(corazon, bailando)))
        assertTrue(CollabPlaylists.isCollabLink(link))
        // A link without a key, or with a key cut to 41 characters, is refused.
        assertFalse(CollabPlaylists.join("https://share.example/music/listen?t=collab&r=abc"))
        assertFalse(CollabPlaylists.join("https://share.example/music/listen?t=collab&r=abc#k=" + link.substringAfter("#k=").take(41)))
        val uri = Uri.parse(link)
        val room = uri.getQueryParameter("r")!!
        val topic = CollabPlaylists.topic(room)
        // The key runs from "k=" to the next '&', since the fragment may carry more parameters.
        val key = Relay.decodeKey(uri.fragment!!.substringAfter("k=").substringBefore('&'))
        val id = "collab:$room"
        fun ids() = store.playlists.value.firstOrNull { it.id == id }?.tracks?.map { it.id }
        fun relayedOps() = relayed(topic, key).joinToString()
        // Waits until the relay has held no new message for a second, so no echo still on its way
        // is handled between a local edit and the app's diff of it (and overwrites the edit).
        fun settle() {
            // Repeats one-second waits until the relay's message count stops changing.
            var count = -1
            while (true) {
                val now = relayed(topic, key).size
                if (now == count) return
                count = now
                val end = System.nanoTime() + 1_000_000_000
                waitFor { System.nanoTime() > end }
            }
        }

        store.addTracks(id, listOf(arcade))
        waitFor { "\"add\"" in relayedOps() && arcade.id in relayedOps() }
        val file = File(context.filesDir, "collab.json")
        // A's saved file and playlist are kept, to restart A from them later.
        val savedA = file.readText()
        val playlistA = store.playlists.value.first { it.id == id }

        CollabPlaylists.leave(id)
        // Leaving and deleting means B builds the playlist from the relay alone.
        store.delete(id)
        assertTrue(CollabPlaylists.join(link))
        waitFor { ids() == listOf(corazon.id, bailando.id, arcade.id) }
        settle()
        // Removes the first song, corazon.
        store.removeTrack(id, 0)
        store.addTracks(id, listOf(slowBurn))
        waitFor { "\"remove\"" in relayedOps() && slowBurn.id in relayedOps() }
        val expected = listOf(bailando.id, arcade.id, slowBurn.id)
        assertEquals(expected, ids())

        CollabPlaylists.leave(id)
        store.upsert(playlistA)
        // A's playlist and saved collab file are restored before init, so A catches up from its
        // own earlier state.
        file.writeText(savedA)
        CollabPlaylists.init(context)
        waitFor { ids() == expected }
        CollabPlaylists.leave(id)
    }

    /**
     * The first poll banks an artist's current releases silently; the next one notifies the new release, whose tap opens
     * it in MainActivity, and its page loads the album's songs.
     */
    @Test
    fun releaseAlertNotifiesOnlyAReleaseNewSinceTheFirstPoll() {
        Settings.releaseAlerts = true
        val lumi = song("JrC67MLKaNE", "Glitter Rush", "Lumi Park")
        // Three plays of a Lumi Park song give the worker an artist to check.
        repeat(3) { SolriRaApp.history.record(lumi) }
        val control = "https://music.youtube.com/standin/releases"
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // doWork runs on the main thread, through onMain.
        fun poll() = assertEquals(ListenableWorker.Result.success(), onMain { TestListenableWorkerBuilder<ReleaseAlertWorker>(context).build().doWork() })
        try {
            // The control endpoint sets the release reported for the artist. The first poll stores
            // it without notifying.
            standInControl(control, """{"artist": "Lumi Park", "title": "Glow Theory", "songs": [{"title": "Glow Theory", "duration": 201}]}""")
            poll()
            assertEquals(emptyList<Notification>(), notifications.allNotifications.filter { it.channelId == "releases" })
            val songs = """[{"title": "Neon Bloom", "duration": 212}, {"title": "Petal Static", "duration": 187}]"""
            standInControl(control, """{"artist": "Lumi Park", "title": "Neon Bloom", "songs": $songs}""")
            poll()
            val alert = notifications.allNotifications.single { it.channelId == "releases" }
            assertEquals("New album from Lumi Park", alert.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Neon Bloom", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

            // The activity is created from the notification's tap intent, which leaves a playlist
            // request in Navigator.pending.
            val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(alert.contentIntent).savedIntent).create()
            val ref = (Navigator.pending.value as Navigator.Request.Playlist).ref
            assertEquals("Neon Bloom" to "Lumi Park", ref.name to ref.owner)
            assertTrue(ref.url, ref.url.startsWith("https://music.youtube.com/playlist?list=OLAK5uy_"))
            val (name, tracks) = runBlocking { MusicSearch.loadCollection(ref) }
            assertEquals("Neon Bloom" to listOf("Neon Bloom", "Petal Static"), name to tracks.map { it.title })
            activity.destroy()
        } finally {
            // Clears the pending request and the control release, so later tests start without
            // them.
            Navigator.pending.value = null
            OkHttpClient().newCall(Request.Builder().url(control).delete().build()).execute().close()
        }
    }

    /**
     * On a validated network, the scheduled backup run plans favourites and the day's mix and
     * downloads them through the media download manager.
     */
    @Test
    fun backupRunDownloadsTheDaysMixForOfflinePlay() {
        OfflineBackup.enabled = true
        // The plan must fill all six slots from favourites and the mix.
        OfflineBackup.size = 6
        // Two plays each give the mix and favourites songs to work from.
        listOf(corazon, arcade, slowBurn).forEach { track -> repeat(2) { SolriRaApp.history.record(track) } }
        val result = onMain { TestListenableWorkerBuilder<BackupWorker>(context).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)

        // The plan is recomputed on the main thread after the run, and compared with what was
        // downloaded.
        val planned = onMain { OfflineBackup.plan() }.map { it.id }
        val mix = SolriRaApp.mix.current!!.tracks.map { it.id }
        assertEquals(6, planned.size)
        assertTrue(planned.any { it in mix })
        assertTrue(OfflineBackup.autoIds.isNotEmpty() && planned.containsAll(OfflineBackup.autoIds))
        // Waits up to 120 for every planned download to complete.
        waitFor(120) { planned.all { DownloadTracker.downloads.value[it]?.state == Download.STATE_COMPLETED } }
        assertTrue(OfflineBackup.readyTracks().map { it.id }.containsAll(OfflineBackup.autoIds))
    }
}
