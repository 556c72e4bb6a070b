package com.solrira.app.ui

import android.webkit.CookieManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrira.app.SolriRaApp
import com.solrira.app.data.SpotifyDiscovery
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SpotifyViewModel : ViewModel() {
    private val account = SolriRaApp.spotify
    private var importJob: Job? = null

    /** True once a session is established (token or cookies). */
    var signedIn by mutableStateOf(account.isSignedIn); private set
    var accountName by mutableStateOf(account.accountName); private set

    /** The embedded-login sheet is open. */
    var signingIn by mutableStateOf(false); private set

    /** Account e-mail chosen for sign-in (may be null). */
    var chosenEmail by mutableStateOf<String?>(null); private set

    var busy by mutableStateOf(false); private set
    var progress by mutableStateOf<Pair<Int, Int>?>(null); private set   // done/total bar
    var progressStatus by mutableStateOf<String?>(null); private set    // text label
    var message by mutableStateOf<String?>(null); private set
    var failed by mutableStateOf(false); private set

    // ---- Selection review state ----
    var showSelectionDialog by mutableStateOf(false); private set
    var discovery by mutableStateOf<SpotifyDiscovery?>(null); private set
    var selectedLiked by mutableStateOf(true)
    val selectedPlaylistIds = mutableStateMapOf<String, Boolean>()

    /** Open sign-in (non-blocking). If [forceNew], clear the WebView's cookies
     *  first so the next login does not reuse the last cached session. */
    fun startSignIn(email: String? = null, forceNew: Boolean = false) {
        account.resetRateLimit()
        message = null
        failed = false
        chosenEmail = email
        if (forceNew) {
            // Removing cookies before opening the sheet makes the WebView show a fresh login
            // instead of the cached account.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        }
        signingIn = true
    }

    /**
     * Sign in using a manually copied [sp_dc] cookie, then discover.
     */
    fun signInWithCookie(spDc: String) {
        // Accepts the raw value or a pasted "sp_dc=…" pair, with stray quotes, spaces or
        // semicolons stripped; an empty result leaves everything unchanged.
        val clean = spDc.trim().removePrefix("sp_dc=").trim('"', ' ', ';')
        if (clean.isBlank()) return
        account.resetRateLimit(); message = null; failed = false
        run {
            // The cookie path has no client token, so an empty one is passed.
            account.signIn(spClientToken = "", cookies = "sp_dc=$clean")
            signedIn = true; accountName = account.accountName
            startDiscovery()
        }
    }

    fun cancelSignIn() { signingIn = false }

    /** Called from the embedded-login sheet with what it captured; signs in,
     *  then discovers the library. */
    fun onSignedIn(token: String, cookies: String) {
        signingIn = false
        account.resetRateLimit(); message = null; failed = false
        run {
            account.signIn(token, cookies)
            signedIn = true
            accountName = account.accountName
            startDiscovery()
        }
    }

    /** Re-scan and re-import using the saved session. */
    fun reimport() {
        account.resetRateLimit(); message = null; failed = false
        run { startDiscovery() }
    }

    /** Dismiss the selection dialog without importing. */
    fun dismissSelection() { showSelectionDialog = false }

    /** Toggle every row in the dialog at once. */
    fun toggleSelectAll(select: Boolean) {
        val d = discovery ?: return
        // The liked row is only changed when it exists, so it stays unchecked after select-all
        // when there are no liked songs.
        if (d.hasLikedSongs) selectedLiked = select
        d.playlists.forEach { selectedPlaylistIds[it.id] = select }
    }

    /** Discover only, then surface the selection dialog (no tracks fetched yet). */
    private suspend fun startDiscovery() {
        progressStatus = "Scanning your library…"
        val d = account.discoverLibrary()
        discovery = d
        // Default selections: liked songs if present, every playlist checked.
        selectedLiked = d.hasLikedSongs
        // Clearing first drops ids from an earlier scan that this one no longer returned.
        selectedPlaylistIds.clear()
        d.playlists.forEach { selectedPlaylistIds[it.id] = true }
        showSelectionDialog = true
    }

    /** Import exactly the liked songs + playlists still selected in the dialog. */
    fun confirmImport() {
        // The dialog closes even when nothing was selected, and the message explains why no import
        // started.
        showSelectionDialog = false
        val d = discovery ?: return
        // A stale true from an earlier scan is ignored when this scan found no liked songs.
        val liked = selectedLiked && d.hasLikedSongs
        // Only ids explicitly true count; a playlist absent from the map is not imported.
        val chosen = d.playlists.filter { selectedPlaylistIds[it.id] == true }
        if (!liked && chosen.isEmpty()) { message = "No items selected to import."; return }
        run {
            val out = account.importSelected(
                likedSongsSelected = liked,
                selectedPlaylists = chosen,
                onProgress = { done, total, name ->
                    progress = done to total
                    progressStatus = "Importing $name (${(done + 1).coerceAtMost(total)} of $total)…"
                },
                onSavePlaylist = { SolriRaApp.playlists.save(it)
                    if (it.id == "spotify:liked" && it.tracks.isNotEmpty()) {
                        SolriRaApp.liked.addAll(it.tracks) } }
            )
            failed = false
            message = if (out.isEmpty()) "Your library looks empty."
            else "Imported ${out.size} playlists (${out.sumOf { it.tracks.size }} songs). They're in your Library."
        }
    }

    /**
     * Stop an in-progress import without signing out. Cancels the running
     * coroutine via [importJob], resets the UI, and surfaces a brief
     * confirmation — unlike [signOut], the account is kept.
     */
    fun cancel() {
        importJob?.cancel()
        importJob = null
        busy = false
        progress = null
        progressStatus = null
        showSelectionDialog = false
        message = "Import cancelled."
        failed = false
    }

    /** Forget the Spotify session completely. */
    fun signOut() {
        importJob?.cancel(); importJob = null
        account.signOut()
        // Also wipe the embedded-login WebView's cookies so the next "Sign in"
        // does not silently return the previous account's session.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        signedIn = false; accountName = null; message = null; failed = false
        busy = false; progress = null; progressStatus = null
        showSelectionDialog = false; discovery = null
        selectedPlaylistIds.clear()
    }

    private fun run(block: suspend () -> Unit) {
        // A second call while a job is active is dropped, so sign-in, re-import and confirm cannot
        // overlap; cancel() and signOut() clear busy so a new run can start at once.
        if (busy) return
        importJob?.cancel()
        // busy is set inside the coroutine, so two calls made before it starts can both pass the
        // check above; cancelling the previous job keeps only the newest one running.
        importJob = viewModelScope.launch {
            busy = true
            try {
                block()
            } catch (ce: CancellationException) {
                // Stopped on purpose (cancel, sign-out or a newer run) — not a
                // failure. Swallow the cancellation.
            } catch (e: Exception) {
                failed = true
                message = e.message ?: "Import failed"
                // A failure may have ended the session, so the flag is re-read from the account,
                // not left as set on entry.
                signedIn = account.isSignedIn
            } finally {
                // This runs on success, failure and cancellation alike, so the progress bar and
                // label never stay visible after a run ends.
                busy = false; progress = null; progressStatus = null
            }
        }
    }
}
