/*
 * Drives the Account screen by running sign-in, sync and manual-email actions through one
 * coroutine launcher that keeps email, busy and message as Compose state. Each action calls
 * CloudSync with the application context. Sign-in may pause at pendingUi until onUiResult finishes
 * it. While busy is set, new actions are dropped, and signOut cancels the tracked job and resets
 * state directly.
 */
package com.solrira.app.ui

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrira.app.data.CloudSync
import com.solrira.app.data.sync
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Holds sign-in state + async cloud-sync operations for the Account screen. */
class AccountViewModel : ViewModel() {
    /**
     * Job from the latest run call, kept so that signOut or a later run can cancel it.
     */
    private var syncJob: Job? = null
    var email by mutableStateOf(CloudSync.email); private set
    var busy by mutableStateOf(false); private set
    var message by mutableStateOf<String?>(null); private set

    /** When non-null, the UI must launch this intent to continue sign-in. */
    var pendingUi by mutableStateOf<PendingIntent?>(null); private set

    /**
     * On NeedsUi, only pendingUi is set and busy clears when the block ends; the UI launches the
     * intent and hands the result to onUiResult.
     */
    fun signIn(context: Context, accountName: String? = null) = run(context) {
        when (val step = CloudSync.signIn(it, accountName)) {
            is CloudSync.SignInStep.NeedsUi -> pendingUi = step.intent
            CloudSync.SignInStep.Done -> signedIn()
        }
    }

    /** Called with the result of the sign-in UI. */
    fun onUiResult(context: Context, data: Intent?) {
        // Cleared even when run then ignores the call because busy is still set.
        pendingUi = null
        run(context) {
            CloudSync.finishSignIn(it, data)
            signedIn()
        }
    }

    fun syncNow(context: Context) = run(context) {
        val ok = CloudSync.sync(it)
        message = if (ok) "Synced" else "Sign in again to sync"
    }

    /** Manual sign-in: stores the email and syncs the library. */
    fun setManualEmail(context: Context, rawEmail: String) = run(context) {
        val clean = rawEmail.trim().lowercase()
        if (!clean.contains("@")) {
            message = "Please enter a valid email address"
            return@run
        }
        CloudSync.setEmail(clean)
        val synced = CloudSync.sync(it)
        // Read back from CloudSync rather than taken from clean.
        email = CloudSync.email
        message = if (synced) "Signed in as $clean. Your library is synced."
                  else "Failed to reach sync server. Check connection."
    }

    fun signOut(context: Context? = null) {
        // Skips the busy check, so it can interrupt a running operation before clearing state.
        syncJob?.cancel()
        syncJob = null
        CloudSync.signOut(context)
        email = null
        message = null
        busy = false
    }

    private fun signedIn() { email = CloudSync.email; message = "Signed in. Your library is synced." }

    private fun run(context: Context, block: suspend (Context) -> Unit) {
        // A call made during another operation is ignored, not queued.
        if (busy) return
        // The launched block gets only the application context, never the caller's context.
        val app = context.applicationContext
        syncJob?.cancel()
        syncJob = viewModelScope.launch {
            busy = true; message = null
            try {
                block(app)
            } catch (e: CancellationException) {
                // Cancelled: nothing to report.
            } catch (e: Exception) {
                // A failure with no message falls back to generic text.
                message = e.message ?: "Something went wrong"
            } finally {
                // A cancelled job leaves busy to signOut, which may be followed by a new operation.
                if (isActive) busy = false
            }
        }
    }
}
