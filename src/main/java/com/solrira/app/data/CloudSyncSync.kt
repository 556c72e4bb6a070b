package com.solrira.app.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Automatic sync. Syncs the backend (fail-soft), authorizes Drive, downloads and restores the backup
 * with the fresh access token, then uploads the current snapshot.
 * true if the backend or the Drive upload succeeded; last_sync is then recorded.
 */
suspend fun CloudSync.sync(context: Context): Boolean {
    // Without a signed-in email there is nothing to sync, so neither the backend nor Drive is
    // tried.
    val e = email ?: return false
    var ok = syncBackend(e)
    try {
        val auth = authorize(context)
        // No usable token while a consent is still required
        val tok = auth.accessToken?.takeUnless { auth.hasResolution() }
        if (tok != null) {
            // The Drive backup is restored before the upload, so the snapshot uploaded afterwards
            // already includes it.
            download(tok)?.let { withContext(Dispatchers.Main) { merge(context, it) } }
            uploadDrive(tok, snapshot())
            ok = true
        }
    } catch (ex: Exception) {
        // fail-soft: Drive unavailable, the backend result is kept
    }
    // last_sync is written only when at least one path succeeded.
    if (ok) prefs.edit().putLong("last_sync", System.currentTimeMillis()).apply()
    return ok
}
