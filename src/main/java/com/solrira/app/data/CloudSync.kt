/*
 * Keeps a JSON backup of the liked songs, playlists, play history, mix, track matches, taste and a
 * few playback settings in the Google Drive app-data folder, and merges that copy into the local
 * stores. init loads the preferences, starts a sync when an account is remembered, and watches the
 * liked and playlist flows so that each later edit queues a WorkManager upload. signIn and
 * finishSignIn get an access token through Google's authorization client. connect then stores the
 * profile, downloads any existing backup, merges it on the main thread and syncs. Every Drive
 * request passes through call, which adds the bearer token and turns HTTP failures into
 * exceptions. init must run before setEmail, signOut, authorize or connect, because they read
 * prefs directly.
 */
package com.solrira.app.data

import android.accounts.Account
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.solrira.app.Settings
import com.solrira.app.SolriRaApp
import com.solrira.app.playback.OfflineBackup
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Backs the library up to the user's Google Drive app-data folder and merges
 * the stored copy back into this device.
 */
object CloudSync {
    /**
     * findFileId looks the backup up by this exact name, so a different name would miss backups
     * that already exist and create a new file.
     */
    private const val FILE_NAME = "solrira-backup.json"
    /**
     * Set only by init; email and lastSyncedAt check isInitialized and return defaults before
     * then, but other members throw if they reach it first.
     */
    internal lateinit var prefs: SharedPreferences

    /**
     * drive.appdata limits Drive access to the app's hidden folder; the two userinfo scopes let
     * fetchUserInfo read the email, name and picture.
     */
    private val SCOPES by lazy {
        listOf(
            Scope("https://www.googleapis.com/auth/drive.appdata"),
            Scope("https://www.googleapis.com/auth/userinfo.email"),
            Scope("https://www.googleapis.com/auth/userinfo.profile"),
        )
    }

    fun init(context: Context) {
        prefs = context.getSharedPreferences("cloud_sync", Context.MODE_PRIVATE)
        appContext = context.applicationContext
        // A remembered account syncs on startup.
        val knownEmail = prefs.getString("email", null)
        // Uses the same "@" test as setEmail, so a blank or malformed stored value never starts a
        // sync.
        if (!knownEmail.isNullOrBlank() && knownEmail.contains("@")) triggerSync(context)
        // Later edits of the liked songs or playlists are pushed by a background upload.
        scope.launch {
            // drop(1) skips the value each flow emits when collection starts, so startup itself
            // queues no upload; only later changes do.
            merge(SolriRaApp.liked.liked.drop(1), SolriRaApp.playlists.playlists.drop(1))
                .collect { scheduleUpload(context.applicationContext) }
        }
    }

    /** A background scope for fire-and-forget syncs. */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** The application context from [init], for syncs started without one. */
    private var appContext: Context? = null

    /**
     * lastSyncedAt is 0 until a sync records a time, and merge reads that 0 as "first sync with
     * this account".
     */
    val email: String? get() = if (::prefs.isInitialized) prefs.getString("email", null) else null
    val lastSyncedAt: Long get() = if (::prefs.isInitialized) prefs.getLong("last_sync", 0) else 0

    fun setEmail(email: String, name: String? = null, avatar: String? = null) {
        // The "@" test runs before trimming; input without one is ignored and nothing is written.
        if (!email.contains("@")) return
        val editor = prefs.edit().putString("email", email.trim().lowercase(Locale.ROOT))
        // A blank name or avatar leaves any value already stored in place.
        if (!name.isNullOrBlank()) editor.putString("name", name)
        if (!avatar.isNullOrBlank()) editor.putString("avatar", avatar)
        editor.apply()
    }

    /** Outcome of [signIn]. */
    sealed interface SignInStep {
        data object Done : SignInStep
        /**
         * The caller launches this intent and passes its result Intent to finishSignIn.
         */
        class NeedsUi(val intent: PendingIntent) : SignInStep
    }

    /**
     * Starts Google sign-in. Returns [SignInStep.NeedsUi] when Google has to show
     * its consent screen first.
     */
    suspend fun signIn(context: Context, accountName: String? = null): SignInStep {
        val result = try {
            authorize(context, accountName)
        } catch (error: Exception) {
            // Without Google access, the account already signed in here still syncs with the
            // backend; an email Google hasn't confirmed is never stored.
            val known = email
            if (known == null || known != accountName?.trim()?.lowercase(Locale.ROOT) || !syncBackend(known)) throw error
            return SignInStep.Done
        }

        if (result.hasResolution()) {
            // The consent screen must be finished before there is a token, so nothing is stored
            // yet.
            return SignInStep.NeedsUi(result.pendingIntent!!)
        }

        val token = result.accessToken ?: throw CloudSyncException("Google didn't return access")
        // connect also downloads, merges and syncs before signIn returns.
        connect(context, token)
        return SignInStep.Done
    }

    /** Turns [signIn]'s consent-screen result into a connected account. */
    suspend fun finishSignIn(context: Context, data: Intent?) {
        val result = try {
            Identity.getAuthorizationClient(context).getAuthorizationResultFromIntent(data)
        } catch (error: ApiException) {
            // As in signIn(): a known email falls back to the backend sync, unless the listener
            // cancelled.
            val server = email
            // Cancellation always throws, even when an email is stored; otherwise the fallback
            // needs a stored email containing "@" and a true result from syncBackend.
            if (error.statusCode == CommonStatusCodes.CANCELED || server.isNullOrBlank() || !server.contains("@") ||
                !syncBackend(server)) {
                throw CloudSyncException(
                    if (error.statusCode == CommonStatusCodes.CANCELED) "Sign-in cancelled"
                    else describe(error)
                )
            }
            // The fallback returns without connect, so the stored name and avatar stay as they
            // were.
            return
        }
        val token = result.accessToken ?: throw CloudSyncException("Google didn't return access")
        connect(context, token)
    }

    fun signOut(context: Context? = null) {
        // Clearing also drops last_sync, so the next sign-in counts as a first sync and merge
        // adopts the remote settings again.
        prefs.edit().clear().apply()
        // Also end the Google session, if there is one.
        context?.let { runCatching { Identity.getSignInClient(it).signOut() } }
    }

    /**
     * Returns whatever sync reports.
     */
    suspend fun upload(context: Context): Boolean = sync(context)

    fun triggerSync(context: Context? = null) {
        // Also returns before init, since email is then null.
        if (email.isNullOrBlank()) return
        // The given context is used first; without one, the context from init is used, and without
        // either the coroutine ends without syncing.
        scope.launch { context?.let { sync(it) } ?: sync(appContext ?: return@launch) }
    }

    /**
     * Queues a background upload that runs once the device is online,
     * replacing any upload still pending.
     */
    fun scheduleUpload(context: Context) {
        // Only a null email stops this; a stored blank value still queues work.
        if (email == null) return // signed out: nothing to push to
        val request = OneTimeWorkRequest.Builder(CloudUploadWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        // The fixed unique name with REPLACE means a burst of edits leaves one request: an earlier
        // request under this name that hasn't finished is cancelled in favour of the newest.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "cloud-upload",
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    private suspend fun connect(context: Context, token: String) {
        val (email, name, picture) = fetchUserInfo(token)
        // The profile is written before sync runs, so sync can read the new email; a null name or
        // picture removes the old value.
        prefs.edit()
            .putString("email", email)
            .putString("name", name)
            .putString("avatar", picture)
            .apply()

        // No backup file yields null and skips the merge; merging before sync means the sync that
        // follows already includes the remote data.
        download(token)?.let {
            withContext(Dispatchers.Main) {
                // Merged on the main thread.
                merge(context, it)
            }
        }
        sync(context)
    }

    /**
     * Collects the current value of each store into one backup, stamped with the time it was
     * taken.
     */
    internal fun snapshot() = CloudBackup(
        savedAt = System.currentTimeMillis(),
        liked = SolriRaApp.liked.liked.value,
        playlists = SolriRaApp.playlists.playlists.value,
        history = SolriRaApp.history.history.value,
        mix = SolriRaApp.mix.current,
        spotifyMatches = YouTube.exportMatches(),
        autoplay = Settings.autoplay,
        offlineBackup = OfflineBackup.enabled,
        offlineBackupSize = OfflineBackup.size,
        offlineBackupWifiOnly = OfflineBackup.wifiOnly,
        taste = SolriRaApp.taste.current,
    )

    internal fun merge(context: Context, remote: CloudBackup) {
        // Local likes come first in the combined list passed to replaceAll.
        SolriRaApp.liked.replaceAll((SolriRaApp.liked.liked.value + remote.liked))
        val knownPlaylists = SolriRaApp.playlists.playlists.value.map { it.url }.toSet()
        // Only playlists whose url is not known locally are saved, and the remote list is saved
        // from last to first.
        remote.playlists.filterNot { it.url in knownPlaylists }.reversed().forEach {
            SolriRaApp.playlists.save(it)
        }
        // Per track, keep the latest play time and the higher play count.
        val combined = (SolriRaApp.history.history.value + remote.history)
            .groupBy { it.track.id }
            .values
            .map { group ->
                PlayRecord(
                    track = group.first().track,
                    lastPlayedAt = group.maxOf { it.lastPlayedAt },
                    plays = group.maxOf { it.plays },
                )
            }
        // Example: local plays=3 at t=100 and remote plays=5 at t=80 give plays=5 at t=100; the
        // track object comes from the local record, which comes first in the list.
        SolriRaApp.history.replaceAll(combined)
        // A remote mix is taken only when this device has none.
        if (SolriRaApp.mix.current == null) remote.mix?.let { SolriRaApp.mix.save(it) }
        YouTube.importMatches(remote.spotifyMatches)
        remote.taste?.let { SolriRaApp.taste.merge(it) }

        // Settings are taken only on the first sync against an account.
        if (lastSyncedAt == 0L) {
            // Remote settings overwrite local ones only while lastSyncedAt is 0; after that, local
            // settings win.
            Settings.autoplay = remote.autoplay
            OfflineBackup.size = remote.offlineBackupSize
            OfflineBackup.wifiOnly = remote.offlineBackupWifiOnly
            // A remote "off" never turns off local offline backup; a remote "on" enables it and
            // schedules the work.
            if (remote.offlineBackup && !OfflineBackup.enabled) {
                OfflineBackup.enabled = true
                OfflineBackup.schedule(context)
            }
        }
    }

    internal suspend fun authorize(context: Context, accountName: String? = null): AuthorizationResult {
        return try {
            // Falls back to the stored email; when both are blank no account is set and Google
            // chooses the account.
            val account = accountName ?: prefs.getString("email", null)
            val request = AuthorizationRequest.builder()
                .setRequestedScopes(SCOPES)
                .apply {
                    if (!account.isNullOrBlank()) setAccount(Account(account, "com.google"))
                }
                .build()
            await(Identity.getAuthorizationClient(context).authorize(request))
        } catch (error: ApiException) {
            // Only ApiException is rewritten; other failures reach the caller unchanged.
            throw CloudSyncException(describe(error))
        }
    }

    private fun describe(error: ApiException): String {
        // Example: a network failure gives "NETWORK_ERROR, code 7".
        val code = CommonStatusCodes.getStatusCodeString(error.statusCode) + ", code ${error.statusCode}"
        // Adds ": message" only when the exception carries non-blank text.
        val detail = error.message?.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()
        return when (error.statusCode) {
            CommonStatusCodes.NETWORK_ERROR -> "No internet connection ($code)"
            // Usually a signing certificate that Google Cloud doesn't know yet.
            CommonStatusCodes.DEVELOPER_ERROR, CommonStatusCodes.INTERNAL_ERROR ->
                "Google sign-in failed ($code)$detail. This usually means Google Cloud doesn't know this " +
                    "app's SHA-1 below (or the change hasn't reached Google yet; give it a few minutes)."
            else -> "Google sign-in failed ($code)$detail"
        }
    }

    /** The package name and SHA-1 signing fingerprint that Google Cloud has to know. */
    fun appIdentity(context: Context): Pair<String, String?> {
        val fingerprint = runCatching {
            val info = context.packageManager.getPackageInfo(
                context.packageName, PackageManager.GET_SIGNING_CERTIFICATES,
            )
            // Any failure along the way, or no signer, yields a null fingerprint; bytes 0x0A, 0xFF
            // would format as "0A:FF".
            info.signingInfo?.apkContentsSigners?.firstOrNull()?.let { signature ->
                MessageDigest.getInstance("SHA-1").digest(signature.toByteArray())
                    .joinToString(":") { "%02X".format(it) }
            }
        }.getOrNull()
        return context.packageName to fingerprint
    }

    internal suspend fun fetchUserInfo(token: String): Triple<String, String?, String?> = withContext(Dispatchers.IO) {
        SolriRaApp.http.newCall(
            Request.Builder()
                .url("https://www.googleapis.com/oauth2/v2/userinfo")
                .header("Authorization", "Bearer $token")
                .build()
        ).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // This request bypasses call, so a failure here gives this message instead of a Drive
            // error.
            if (!response.isSuccessful) throw CloudSyncException("Couldn't read your Google account")

            // getString throws when "email" is missing, while optString returns "" for a missing
            // name or picture, which becomes null.
            val parsed = org.json.JSONObject(body)
            Triple(
                parsed.getString("email"),
                parsed.optString("name").takeIf { it.isNotBlank() },
                parsed.optString("picture").takeIf { it.isNotBlank() },
            )
        }
    }

    /** Just the signed-in email, from Google's userinfo endpoint. */
    private suspend fun fetchEmail(token: String): String? = withContext(Dispatchers.IO) {
        // Goes through call, so HTTP errors surface as in call; a missing email gives null.
        val body = call(Request.Builder().url("https://www.googleapis.com/oauth2/v2/userinfo"), token)
        org.json.JSONObject(body).optString("email").takeIf { it.isNotBlank() }
    }

    private suspend fun findFileId(token: String): String? = withContext(Dispatchers.IO) {
        // The whole query is URL-encoded, and trashed files are excluded.
        val query = URLEncoder.encode("name='$FILE_NAME' and trashed=false", "UTF-8")
        val request = Request.Builder()
            .url("https://www.googleapis.com/drive/v3/files?spaces=appDataFolder&q=$query&fields=files(id)")
        val response = call(request, token)
        // Only the first match is used if several files share the name.
        json.decodeFromString(DriveFileList.serializer(), response).files.firstOrNull()?.id
    }

    internal suspend fun download(token: String): CloudBackup? {
        val id = findFileId(token) ?: return null
        return withContext(Dispatchers.IO) {
            val body = call(
                Request.Builder().url("https://www.googleapis.com/drive/v3/files/$id?alt=media"),
                token
            )
            // A body that doesn't decode as a CloudBackup throws to the caller.
            json.decodeFromString(CloudBackup.serializer(), body)
        }
    }

    internal suspend fun uploadDrive(token: String, backup: CloudBackup) {
        // The body is encoded before any request, so an encoding failure sends nothing.
        val body = json.encodeToString(CloudBackup.serializer(), backup).toRequestBody(JSON)
        val existing = findFileId(token)
        withContext(Dispatchers.IO) {
            if (existing == null) {
                // A new file needs two requests: POST the metadata to create it in appDataFolder,
                // then PATCH the content into the returned id.
                val metadata = Request.Builder()
                    .url("https://www.googleapis.com/drive/v3/files")
                    .post("""{"name":"$FILE_NAME","parents":["appDataFolder"]}""".toRequestBody(JSON))
                val created = call(metadata, token)
                val id = org.json.JSONObject(created).getString("id")
                call(
                    Request.Builder()
                        .url("https://www.googleapis.com/upload/drive/v3/files/$id?uploadType=media")
                        .patch(body),
                    token
                )
            } else {
                // An existing file has its content replaced in place, keeping the same id.
                call(
                    Request.Builder()
                        .url("https://www.googleapis.com/upload/drive/v3/files/$existing?uploadType=media")
                        .patch(body),
                    token
                )
            }
        }
    }

    /**
     * execute blocks, so this must run off the main thread; the callers shown wrap it in
     * Dispatchers.IO.
     */
    internal fun call(builder: Request.Builder, token: String): String {
        val request = builder.header("Authorization", "Bearer $token").build()
        SolriRaApp.http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // A 403 with accessNotConfigured means the Drive API is off on the
                // Google Cloud project.
                if (response.code == 403 && body.contains("accessNotConfigured")) {
                    // A 403 with accessNotConfigured in the body gets this message; any other
                    // non-success status becomes an IOException carrying the code.
                    throw CloudSyncException("Turn on the Google Drive API in your Google Cloud project (see README)")
                }
                throw IOException("Google Drive error ${response.code}")
            }
            // A response without a body returns an empty string.
            return body
        }
    }

    /** Suspending wrapper so callers stay in coroutine world instead of callbacks. */
    private suspend fun <T> await(task: Task<T>): T = suspendCancellableCoroutine { continuation ->
        task.addOnSuccessListener { continuation.resume(it) }
        // A Task failure resumes the coroutine with that exception, which authorize maps when it
        // is an ApiException.
        task.addOnFailureListener { continuation.resumeWithException(it) }
        // A cancelled Task cancels the waiting coroutine instead of leaving it suspended.
        task.addOnCanceledListener { continuation.cancel() }
    }

    internal val json = Json {
        // Lets Drive responses and backups with extra fields decode into the smaller classes.
        ignoreUnknownKeys = true
        // Nulls or unknown enum values for non-nullable fields fall back to the property defaults
        // instead of failing.
        coerceInputValues = true
    }
    /**
     * Content type for both the file metadata and the backup content uploads.
     */
    internal val JSON = "application/json; charset=UTF-8".toMediaType()
}
