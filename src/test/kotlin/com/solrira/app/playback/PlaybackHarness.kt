package com.solrira.app.playback

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.solrira.app.HostTestEnvironment
import com.solrira.app.StandIn
import com.solrira.app.data.Track
import com.google.common.util.concurrent.ListenableFuture
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Shared steps of the playback tests: catalogue songs, connecting as the UI does, waiting on the main looper. */
abstract class PlaybackHarness {
    init {
        StandIn.ensureStarted()
    }

    val context: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Every connection made is kept so releaseConnections can release it after the test.
     */
    private val connections = mutableListOf<PlayerConnection>()

    /** Catalogue songs (stubs/server/catalogue.json) as the app's search gives them. */
    val arcade = Track("WYG5GdS9RDl", "Midnight Arcade", "Nightglass", "Neon Meridian", 154_000)
    val chrome = Track("unxzxUcQXjC", "Chrome Horizon", "Nightglass", durationMs = 270_000)
    val afterglow = Track("TMHR7dgKNAG", "Afterglow Drive", "Nightglass", durationMs = 229_000)
    val pulse = Track("yhZEy1xRxeU", "Pulse City", "Nightglass", durationMs = 281_000)

    /** Advances the main looper (and its clock) in small steps until [done] holds; fails after [seconds] of wall time. */
    fun await(what: String, seconds: Long = 30, done: () -> Boolean) {
        // The deadline is wall time. Each turn moves the looper's clock by 20 ms, and the 2 ms
        // sleep lets background threads run.
        val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
        while (!done()) {
            assertTrue("timed out waiting for $what", System.nanoTime() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
        }
    }

    /** The value of this future once it is done, awaited on the main looper. */
    fun <T> ListenableFuture<T>.done(): T {
        // Once isDone holds, get() does not block. It rethrows a failure as ExecutionException.
        await("future") { isDone }
        return get()
    }

    /** A [PlayerConnection] whose controller has connected to the bound PlaybackService. */
    fun connect(): PlayerConnection = PlayerConnection(context).also { c ->
        connections += c
        // The controller connects asynchronously and stays null until the service accepts it.
        await("controller") { c.controller != null }
    }

    /** Ends the PlaybackService and starts a new one, as when the system kills and restarts it. */
    fun restartService(): PlaybackService {
        // With no running service, nothing is destroyed and a new one is still started.
        HostTestEnvironment.playbackService?.destroy()
        return HostTestEnvironment.startPlaybackService()
    }

    /** Releases the test's controllers (the test host then ends the service). */
    @After
    fun releaseConnections() = connections.forEach { it.release() }
}
