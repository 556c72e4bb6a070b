package com.solrira.app

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.solrira.app.data.AutoUpdater
import com.solrira.app.data.PlaylistRef
import com.solrira.app.data.ReleaseAlerts
import com.solrira.app.playback.PlayerConnection
import com.solrira.app.ui.Navigator
import com.solrira.app.ui.SharedLinks
import com.solrira.app.ui.SolriRaAppUi

/**
 * The launcher activity. Owns the [PlayerConnection] for its lifetime, shows [SolriRaAppUi], and
 * hands what reaches it (launcher shortcuts, shared or opened links, voice searches and release
 * notification taps) to the root UI through [Navigator] and [SharedLinks].
 */
class MainActivity : ComponentActivity() {

    private lateinit var connection: PlayerConnection

    /** Connects to the playback service, routes the starting intent and sets the root UI. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the first composed frame is already laid out edge to edge.
        enableEdgeToEdge()
        // Created before setContent because SolriRaAppUi reads it; a lateinit read before this
        // line throws.
        connection = PlayerConnection(this)
        // A recreated activity (rotation) gets the same intent again; it was handled already.
        if (savedInstanceState == null) handle(intent)
        setContent {
            MaterialTheme(colorScheme = AppColors) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // The UI shares the one connection that onDestroy releases; it must not
                    // outlive this activity.
                    SolriRaAppUi(connection)
                }
            }
        }
    }

    /** Routes an intent delivered to the running activity (shortcut, link, notification tap). */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, a later read of intent would still return the intent that first launched
        // the activity.
        setIntent(intent)
        handle(intent)
    }

    /** Tells the auto-updater the app is in front, so it never installs under the listener. */
    override fun onStart() {
        super.onStart()
        // The flag is set before onAppOpened runs, so that call already sees the app as visible.
        AutoUpdater.appVisible = true
        AutoUpdater.onAppOpened(applicationContext)
    }

    /** Tells the auto-updater the app left the front; a quiet install may follow. */
    override fun onStop() {
        AutoUpdater.onAppStopped(applicationContext)
        super.onStop()
    }

    /** Releases the media controller connection. */
    override fun onDestroy() {
        // Released before super.onDestroy, while the activity is still a valid context.
        connection.release()
        super.onDestroy()
    }

    /**
     * Hands [intent] on: a launcher shortcut to [Navigator.shortcut], a release notification's
     * playlist to [Navigator.pending], and an opened or shared link or a voice search to
     * [SharedLinks.pending]. Anything else (a plain launch) is ignored.
     */
    private fun handle(intent: Intent?) {
        intent ?: return
        when (intent.action) {
            // A shortcut without its extra is ignored.
            ACTION_SHORTCUT -> intent.getStringExtra(EXTRA_SHORTCUT)?.let { Navigator.shortcut.value = it }
            ACTION_OPEN_RELEASE -> {
                // A release tap without a url is dropped; this return leaves handle only.
                val url = intent.getStringExtra(ReleaseAlerts.EXTRA_URL) ?: return
                Navigator.pending.value = Navigator.Request.Playlist(
                    PlaylistRef(
                        name = intent.getStringExtra(ReleaseAlerts.EXTRA_NAME) ?: "New release",
                        url = url,
                        owner = intent.getStringExtra(ReleaseAlerts.EXTRA_OWNER),
                        imageUrl = intent.getStringExtra(ReleaseAlerts.EXTRA_IMAGE),
                        isAlbum = true,
                    ),
                )
            }
            Intent.ACTION_VIEW -> intent.dataString?.let { SharedLinks.pending.value = it }
            // Shared text may wrap the link in other words ("Listen to this: https://…").
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
                ?.let { LINK.find(it)?.value }
                ?.let { SharedLinks.pending.value = it }
            // "Play X in SolriRa": an empty query means "play something", resolved by the handler.
            MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH -> {
                val query = intent.getStringExtra(SearchManager.QUERY)?.trim().orEmpty()
                // The "search:" prefix tells the link handler this is a query, not a link. "adele"
                // becomes "search:adele", and a blank query becomes "search:RESUME_OR_FAVORITES".
                SharedLinks.pending.value = "search:" + query.ifEmpty { "RESUME_OR_FAVORITES" }
            }
        }
    }

    private companion object {
        /** The action of the launcher shortcuts in res/xml/shortcuts.xml. */
        const val ACTION_SHORTCUT = "com.solrira.app.SHORTCUT"
        /**
         * The intent extra that names which shortcut was used.
         */
        const val EXTRA_SHORTCUT = "shortcut"

        /** The action [ReleaseAlerts] puts on its notification tap. */
        const val ACTION_OPEN_RELEASE = "com.solrira.app.OPEN_RELEASE"

        /**
         * The first http or https address in the text. The match runs to the next whitespace, so a
         * character right after the link, such as a full stop, is kept in it.
         */
        val LINK = Regex("""https?://\S+""")

        /** The app's dark palette: black background, sky-blue accent, slate text. */
        val AppColors = darkColorScheme(
            primary = Color(0xFF38BDF8),
            onPrimary = Color.Black,
            background = Color.Black,
            onBackground = Color.White,
            surface = Color(0xFF0D0E15),
            onSurface = Color.White,
            surfaceVariant = Color(0xFF13151D),
            onSurfaceVariant = Color(0xFF94A3B8),
        )
    }
}
