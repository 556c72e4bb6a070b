package com.solrira.app.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sync auto. Sync le backend (fail-soft), autorise Drive, download et restaure la sauvegarde
 * avec l'access token frais, puis upload le snapshot courant.
 * true si le backend ou l'upload Drive a reussi ; last_sync est alors enregistre.
 */
suspend fun CloudSync.sync(context: Context): Boolean {
    // Without a signed-in email there is nothing to sync, so neither the backend nor Drive is
    // tried.
    val e = email ?: return false
    var ok = false
    ok = syncBackend(e)
    try {
        val auth = authorize(context)
        // Pas de token utilisable si un consentement est encore requis
        val tok = auth.accessToken?.takeUnless { auth.hasResolution() }
        if (tok != null) {
            // The Drive backup is restored before the upload, so the snapshot uploaded afterwards
            // already includes it.
            download(tok)?.let { withContext(Dispatchers.Main) { merge(context, it) } }
            uploadDrive(tok, snapshot())
            ok = true
        }
    } catch (ex: Exception) {
        // fail-soft : Drive indisponible, on garde le resultat du backend
    }
    // last_sync is written only when at least one path succeeded.
    if (ok) prefs.edit().putLong("last_sync", System.currentTimeMillis()).apply()
    return ok
}
