package com.solrira.app.data

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrira.app.AppTestRunner
import com.solrira.app.MainActivity
import com.solrira.app.SolriRaApp
import com.solrira.app.StandIn
import com.solrira.app.playback.PlaybackService
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Turns the main looper (10 ms of its clock a turn) until [done] holds; fails after [seconds]. */
internal fun waitFor(seconds: Long = 30, done: () -> Boolean) {
    // The deadline is wall time, not the looper's clock, which moves only 10 ms per turn.
    val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
    while (!done()) {
        check(System.nanoTime() < end) { "timed out after $seconds s" }
        // Advancing the shadow looper's clock lets delayed main-thread work such as timers and
        // posted callbacks come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // The sleep gives background threads, such as the HTTP calls and the download, real time
        // to make progress between turns.
        Thread.sleep(5)
    }
}

/** Runs [block] in the app's main-thread scope, as the app's own callers do, and returns its result. */
internal fun <T> onMain(seconds: Long = 60, block: suspend CoroutineScope.() -> T): T {
    // The block runs in the app's own scope, so main-thread work inside it is run by the looper
    // turns in waitFor.
    val result = SolriRaApp.appScope.async(block = block)
    waitFor(seconds) { result.isCompleted }
    // The result has already completed here, so await returns at once, or rethrows the block's
    // exception.
    return runBlocking { result.await() }
}

/** Sends a test-only control call to the stand-in: POST [body] to [url]. */
internal fun standInControl(url: String, body: String) {
    // use closes the response. Any non-2xx answer fails the test through check.
    OkHttpClient().newCall(Request.Builder().url(url).post(body.toRequestBody()).build()).execute().use {
        check(it.isSuccessful) { "stand-in control $url: ${it.code}" }
    }
}

/** The update issue: the release feed, the APK download, the forced-update gate and the install. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdatesTest {
    init {
        StandIn.ensureStarted()
    }

    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Makes the update server answer with its feed [name] (releases.json). */
    private fun selectFeed(name: String) = standInControl("https://downloads.example/standin/feed", name)

    /** Lets the launch's own update check (against the default, current feed) end first. */
    @Before
    fun settleLaunchCheck() = waitFor {
        // A last-checked time above 0 shows the launch check has run at least once. It counts as
        // done only once it is neither checking nor downloading.
        AutoUpdater.getLastCheckedAt() > 0 &&
            AutoUpdater.status.value.let { it !is AutoUpdater.Status.Checking && it !is AutoUpdater.Status.Downloading }
    }

    /**
     * Each test starts from the "current" feed, which settleLaunchCheck's launch check runs
     * against.
     */
    @After
    fun restoreFeed() = selectFeed("current")

    /** A newer release is found and downloaded with progress to a ready APK; installing it goes to the package installer, whose failure is recorded. */
    @Test
    fun newerReleaseDownloadsToReadyAndAFailedInstallIsRecorded() {
        selectFeed("newer")
        val seen = CopyOnWriteArrayList<AutoUpdater.Status>()
        // status.value ends at Ready, so an Unconfined collector records each state as it is set
        // to catch the passing Downloading states.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { AutoUpdater.status.collect { seen += it } }
        onMain { AutoUpdater.checkAndDownload(context, manual = true) }
        watch.cancel()

        assertEquals(AutoUpdater.Status.Ready("4.8.0"), AutoUpdater.status.value)
        // 262_144 bytes is 256 KiB. At least one progress report must fall strictly after the
        // start and report the full size.
        assertTrue(seen.toString(), seen.any { it is AutoUpdater.Status.Downloading && it.downloadedBytes in 1..262_144 && it.totalBytes == 262_144L })
        assertEquals("4.8.0", AutoUpdater.readyVersion)
        assertEquals(262_144L, File(context.filesDir, "updates/solrira-4.8.0.apk").length())
        assertEquals("https://downloads.example/solrira-releases/releases/download/4.8.0/solrira-4.8.0.apk", AutoUpdater.currentUpdateInfo?.apkUrl)

        AutoUpdater.installNow(context)
        // single() also requires that exactly one install session was opened.
        val session = context.packageManager.packageInstaller.allSessions.single()
        assertEquals(context.packageName, session.appPackageName)
        // The install result arrives asynchronously, so the test waits for the recorded error.
        waitFor { AutoUpdater.lastError != null }
        assertEquals("Install failed", AutoUpdater.lastError)
        assertEquals(false, AutoUpdater.needsConfirmation)
    }

    /** A download that drops part of the way ends Failed with its error kept and no file; a feed with nothing newer ends UpToDate. */
    @Test
    fun brokenDownloadEndsFailedAndNoNewerReleaseEndsUpToDate() {
        selectFeed("broken")
        onMain { AutoUpdater.checkAndDownload(context, manual = true) }
        assertEquals(AutoUpdater.Status.Failed, AutoUpdater.status.value)
        assertNotNull(AutoUpdater.lastError)
        assertNull(AutoUpdater.readyVersion)
        // list() gives null for a missing directory, which would fail here: the updates directory
        // must exist and be empty.
        assertEquals(emptyList<String>(), File(context.filesDir, "updates").list()?.toList())

        selectFeed("current")
        onMain { AutoUpdater.checkAndDownload(context, manual = true) }
        assertEquals(AutoUpdater.Status.UpToDate, AutoUpdater.status.value)
        assertEquals(false, AutoUpdater.blocked.value)
    }

    /** A minimum newer than 4.7.1 blocks the whole UI and the playback service, and still does after a restart. */
    @Test
    fun minimumAboveRunningVersionBlocksAppAndSurvivesRestart() {
        selectFeed("required")
        // This is not a manual check: an automatic check with a high enough minimum also sets
        // blocked.
        onMain { AutoUpdater.checkAndDownload(context) }
        assertTrue(AutoUpdater.blocked.value)

        ActivityScenario.launch(MainActivity::class.java).use {
            // 20_000 is in milliseconds.
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Update required").fetchSemanticsNodes().isNotEmpty() }
        }
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val controller = MediaController.Builder(context, token).buildAsync()
        waitFor { controller.isDone }
        // The service refuses the connection while blocked, so the future fails with
        // ExecutionException.
        assertThrows(ExecutionException::class.java) { controller.get() }

        // A fresh init must restore the block from what it reads at start, not only from the
        // earlier check.
        AutoUpdater.init(context)
        assertTrue(AutoUpdater.blocked.value)
    }
}
