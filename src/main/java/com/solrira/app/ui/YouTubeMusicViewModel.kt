package com.solrira.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrira.app.SolriRaApp
import com.solrira.app.data.CloudSync
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Drives the in-app YouTube Music sign-in + library import. Holds the WebView sign-in state and the import
 * progress / result messages the screen renders.
 */
class YouTubeMusicViewModel : ViewModel() {

    private val account = SolriRaApp.youTubeMusic

    var signedIn by mutableStateOf(account.isSignedIn); private set
    var accountName by mutableStateOf(account.accountName); private set

    var signingIn by mutableStateOf(false)               // true while the WebView account-picker is up
        private set
    var chosenEmail by mutableStateOf<String?>(null)     // optional preferred account
        private set
    var busy by mutableStateOf(false)                    // true while importing
        private set
    var progress by mutableStateOf<Pair<Int, Int>?>(null)   // (done, total) while importing
        private set
    var message by mutableStateOf<String?>(null)         // result text
        private set
    var failed by mutableStateOf(false)                  // true when the last import failed
        private set

    private var importJob: Job? = null

    // ---- Sign-in ----

    /** Begin signing in. [forceNew] or an [email] wipes the WebView session first.
     *  With neither, it reuses a remembered session if one exists, otherwise it opens the picker. */
    fun startSignIn(email: String? = null, forceNew: Boolean = false) {
        message = null
        chosenEmail = email
        if (forceNew || email != null) {
            // Clearing cookies forces the WebView to ask for an account again instead of reusing
            // the last one.
            android.webkit.CookieManager.getInstance().removeAllCookies(null)
            android.webkit.CookieManager.getInstance().flush()
        } else {
            val existing = android.webkit.CookieManager.getInstance().getCookie("https://music.youtube.com")
            // A session counts as remembered only when the cookie string contains SAPISID; any
            // other cookies still send the user through the picker.
            if (existing != null && "SAPISID" in existing) {
                onSignedIn(existing); return        // remembered session: skip the WebView and just import
            }
        }
        signingIn = true
    }

    fun cancelSignIn() { signingIn = false }

    /** Called by the WebView once it captures auth cookies: persist them, then import the library. */
    fun onSignedIn(cookies: String) {
        signingIn = false
        // A finished sign-in replaces an import still running, so its cookies are never dropped.
        busy = false
        run {
            account.signIn(cookies); signedIn = true; accountName = account.accountName
            // The account name is copied to cloud sync only when no sync email is set and the name
            // contains "@", so an existing sync email is never replaced.
            if (CloudSync.email.isNullOrBlank() && !account.accountName?.takeIf { "@" in it }.isNullOrBlank())
                account.accountName?.let { CloudSync.setEmail(it); CloudSync.triggerSync() }
            importLibrary()
        }
    }

    /** Re-import using the stored session, no WebView. */
    fun reimport() {
        run { importLibrary() }
    }

    private suspend fun importLibrary() {
        val imported = account.importLibrary { done, total -> progress = done to total }
        // Every imported playlist is saved before the liked list is touched, so a failure while
        // adding liked tracks still leaves the playlists stored.
        imported.forEach { SolriRaApp.playlists.save(it) }
        // The playlist with id "ytm:LM" is treated as the liked songs; its tracks are also merged
        // into the app's liked list, and an empty one adds nothing.
        val liked = imported.firstOrNull { it.id == "ytm:LM" }
        if (liked != null && liked.tracks.isNotEmpty()) SolriRaApp.liked.addAll(liked.tracks)
        failed = false
        message = if (imported.isEmpty()) "Your library looks empty."
        else "Imported ${imported.size} playlists (${imported.sumOf { it.tracks.size }} songs). They're in your Library."
    }

    /** Stop an in-progress import. */
    fun cancel() {
        importJob?.cancel()
        importJob = null
        busy = false; progress = null
        message = "Import cancelled."; failed = false
    }

    /** Forget the YouTube Music account. */
    fun signOut() {
        importJob?.cancel(); importJob = null
        account.signOut()
        android.webkit.CookieManager.getInstance().removeAllCookies(null)
        android.webkit.CookieManager.getInstance().flush()
        signedIn = false; accountName = null; message = null; failed = false
        busy = false; progress = null
    }

    // Run a block with the busy flag set (cleared even on failure), as a tracked background coroutine.
    private fun run(block: suspend () -> Unit) {
        // A second call while an import runs is dropped rather than queued; onSignedIn clears busy
        // first, so a sign-in replaces the running import.
        if (busy) return
        importJob?.cancel()
        importJob = viewModelScope.launch {
            busy = true
            try { block() }
            catch (e: CancellationException) { /* cancelled: nothing to report */ }
            catch (e: Exception) { failed = true; message = e.message ?: "Import failed"; signedIn = account.isSignedIn }
            // A cancelled job leaves busy and progress to whoever cancelled it, which may have
            // started the next import already.
            finally { if (isActive) { busy = false; progress = null } }
        }
    }
}
