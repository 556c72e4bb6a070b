/*
 * Keeps the app's self-update state: it asks the updater for a newer build, downloads the APK, and
 * installs it only when the app is neither visible nor playing. Each step is published as a Status
 * through a StateFlow. The ready APK's version and path are stored in SharedPreferences, so a
 * finished download survives restarts, and init must run before anything that reads prefs.
 * WorkManager runs the delayed checks through UpdateWorker and the delayed install through
 * InstallWorker, while onAppOpened and onAppStopped start checks and quiet installs from the app's
 * lifecycle. A Mutex runs checks one at a time, and a synchronized flag guards installs.
 */
package com.solrira.app.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.solrira.app.R
import com.solrira.app.SolriRaApp

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Automatic app updater backed by a small state machine.
 *
 * Flow:
 *   check()  →  download()  →  install (only when app not in use)
 *
 * Exposes [status] as a StateFlow so any UI can observe progress.
 */
object AutoUpdater {

    private const val CHECK_WORK = "update-check"
    private const val CHANNEL = "updates"
    private const val WORK_NAME = "auto-update"
    private const val CHECK_INTERVAL_MINUTES = 5L
    private const val NOTIFY_PERMISSION = 10
    private const val NOTIFY_CONFIRM = 11
    private const val NOTIFY_UPDATED = 12

    /**
     * States written to _status as a check moves through checking, downloading and ready; Failed
     * is set only on manual checks, and quiet failures fall back to UpToDate or Idle.
     */
    sealed interface Status {
        data object Idle : Status
        data object Checking : Status
        data object UpToDate : Status
        data class Downloading(val version: String, val progress: Float = 0f, val downloadedBytes: Long = 0, val totalBytes: Long = 0) : Status {
            /**
             * Divides by 1,048,576 bytes per MiB, so 5,242,880 downloaded bytes show as 5.0.
             */
            val downloadedMb: Float
                get() = downloadedBytes / 1_048_576f
            val totalMb: Float
                get() = totalBytes / 1_048_576f
        }
        data class Ready(val version: String) : Status
        data object Failed : Status
    }

    private val lock = Mutex()
    private val _status = MutableStateFlow<Status>(Status.Idle)
    val status: StateFlow<Status> = _status.asStateFlow()

    /**
     * Holds the last check's result, or null when nothing newer was found or the check threw.
     */
    @Volatile var currentUpdateInfo: UpdateInfo? = null
        private set

    private val _blocked = MutableStateFlow(false)
    /**
     * True when the server's minimum supported version is newer than 4.7.1; it is recomputed after
     * every successful check.
     */
    val blocked: StateFlow<Boolean> = _blocked
    private fun computeBlocked(): Boolean {
        // A missing minimum means no block, so a first run without any stored check is never
        // blocked.
        val min = prefs.getString(KEY_MIN, null) ?: return false
        return Updater.isNewer(min, "4.7.1")
    }

    @Volatile private var isInstalling = false

    /**
     * Set from inside the download's timeout block so cancelDownload can stop it, and cleared once
     * that block ends.
     */
    private var activeDownloadJob: Job? = null

    /**
     * installIfQuiet returns without installing while either flag is true, so a ready APK waits
     * until the app is hidden and nothing is playing.
     */
    @Volatile var appVisible = false
    @Volatile var playing = false

    /**
     * Cleared by both installNow and clearReady.
     */
    var pendingConfirmationIntent: Intent? = null

    /**
     * Reports a version only when its APK file still exists on disk, so a deleted file does not
     * count as ready.
     */
    val readyVersion: String?
        get() {
            val version = prefs.getString(KEY_READY_VERSION, null)
            val apk = readyApk()
            return if (version != null && apk?.exists() == true) version else null
        }

    val lastError: String?
        get() = prefs.getString(KEY_LAST_ERROR, null)

    val needsConfirmation: Boolean
        get() = prefs.getBoolean(KEY_NEEDS_CONFIRM, false)

    private lateinit var prefs: SharedPreferences

    private const val PREFS = "auto_update"
    private const val KEY_READY_VERSION = "ready_version"
    private const val KEY_READY_PATH = "ready_path"
    private const val KEY_NEEDS_CONFIRM = "needs_confirm"
    private const val KEY_LAST_ERROR = "last_error"
    private const val KEY_LAST_CHECKED = "last_checked"
    private const val KEY_MIN = "min_version"

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Restores the blocked flag from the last stored minimum before any new check runs.
        _blocked.value = computeBlocked()
        val version = prefs.getString(KEY_READY_VERSION, null)
        val apk = readyApk()
        // Restores Ready after a restart only when the saved APK exists and its version is still
        // newer than 4.7.1.
        if (version != null && apk?.exists() == true && Updater.isNewer(version, "4.7.1")) {
            _status.value = Status.Ready(version)
        }
        // Cancel the legacy auto-update work, then schedule the next check.
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        // KEEP leaves an already queued check alone, so each startup does not push the next check
        // back by another five minutes.
        scheduleNextCheck(context, ExistingWorkPolicy.KEEP)
    }

    /**
     * Returns 0 when no check has ever finished.
     */
    fun getLastCheckedAt(): Long = prefs.getLong(KEY_LAST_CHECKED, 0L)

    /**
     * Schedule one-time work for the next check.
     * [policy] controls whether to keep or replace any existing scheduled check.
     */
    internal fun scheduleNextCheck(context: Context, policy: ExistingWorkPolicy = ExistingWorkPolicy.APPEND_OR_REPLACE) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // Runs once after a five-minute delay and only on a connected network; the unique name
        // CHECK_WORK lets a later call append to or replace this request.
        val request = OneTimeWorkRequestBuilder<UpdateWorker>()
            .setInitialDelay(CHECK_INTERVAL_MINUTES, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            CHECK_WORK, policy, request
        )
    }

    /** Cancel any pending install work and enqueue a new one with [delaySeconds] delay. */
    fun scheduleInstall(context: Context, delaySeconds: Long = 15) {
        val apk = readyApk()
        // Without a ready file there is nothing to install, so no work is queued.
        if (apk?.exists() != true) return
        // REPLACE restarts the countdown on each call, so repeated calls push the install back
        // instead of stacking installs.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "install-update",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<InstallWorker>()
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .build()
        )
    }

    fun onAppOpened(context: Context) {
        val version = prefs.getString(KEY_READY_VERSION, null)
        val apk = readyApk()
        val effectiveVersion = if (version != null && apk?.exists() == true) version else null
        // Sets Ready before the state test below, so a ready APK stops a new check from starting.
        if (effectiveVersion != null && Updater.isNewer(effectiveVersion, "4.7.1")) {
            _status.value = Status.Ready(effectiveVersion)
        }
        val current = _status.value
        // Checking, Downloading and Ready are left alone, so opening the app mid-download does not
        // start a second check.
        if (current is Status.Idle || current is Status.UpToDate || current is Status.Failed) {
            SolriRaApp.appScope.launch(Dispatchers.IO) {
                checkAndDownload(context)
            }
        }
    }

    fun confirmUpdate(context: Context) {
        installNow(context)
    }

    fun onAppStopped(context: Context) {
        appVisible = false
        SolriRaApp.appScope.launch(Dispatchers.IO) {
            // Waits 1.2 seconds, so installIfQuiet reads appVisible and playing after any change
            // made in that window.
            delay(1200)
            installIfQuiet(context)
        }
    }

    fun cancelDownload() {
        activeDownloadJob?.cancel()
        activeDownloadJob = null
        _status.value = Status.Idle
        // Also deletes any finished APK and its stored keys, so a cancel drops a ready update too.
        clearReady()
    }

    suspend fun checkAndDownload(context: Context, manual: Boolean = false) {
        // Automatic calls back off while a download runs, but a manual call cancels it and starts
        // over.
        if (_status.value is Status.Downloading && !manual) return
        if (manual && _status.value is Status.Downloading) cancelDownload()
        // Serializes whole check-and-download runs, so two checks can't both write the status or
        // prefs at once.
        lock.withLock {
            val updater = SolriRaApp.updater
            val result = runCatching {
                _status.value = Status.Checking
                updater.check()
            }

            // Stored even when the check threw, so getLastCheckedAt reports attempts, not only
            // successes.
            prefs.edit().putLong(KEY_LAST_CHECKED, System.currentTimeMillis()).apply()

            if (result.isSuccess) {
                val min = updater.minSupportedVersion
                // A null minimum is written as null, which SharedPreferences treats as removing
                // the key, so computeBlocked then returns false.
                prefs.edit().putString(KEY_MIN, min).apply()
                _blocked.value = computeBlocked()
            }

            val info = result.getOrNull()
            currentUpdateInfo = info
            if (info == null) {
                // A failed automatic check is shown as UpToDate; only a manual one surfaces
                // Failed.
                val hadError = result.isFailure && manual
                _status.value = if (hadError) Status.Failed else Status.UpToDate
                return
            }

            // If this version was already downloaded and its file still exists, the download is
            // skipped and the install is tried at once.
            if (info.version == prefs.getString(KEY_READY_VERSION, null)) {
                val existing = readyApk()
                if (existing?.exists() == true) {
                    _status.value = Status.Ready(info.version)
                    installIfQuiet(context)
                    return
                }
            }

            _status.value = Status.Downloading(info.version, 0f, 0, info.sizeBytes)
            var lastUpdate = 0L
            // The download gets 180,000 ms (three minutes); a timeout or any exception from
            // download leaves apk null.
            val apk = withTimeoutOrNull(180_000) {
                currentCoroutineContext()[Job]?.let { activeDownloadJob = it }
                runCatching {
                    updater.download(context, info) { progress, downloaded, total ->
                        val now = System.currentTimeMillis()
                        // lastUpdate starts at 0, so the first callback always publishes. After
                        // that, updates come at most every 120 ms, and progress 1.0 always gets
                        // through, so the bar ends at 100%.
                        if (now - lastUpdate >= 120 || progress >= 1f) {
                            lastUpdate = now
                            _status.value = Status.Downloading(info.version, progress, downloaded, total)
                        }
                    }
                }.getOrNull()
            }
            activeDownloadJob = null

            if (apk == null) {
                // Calling with only error also resets the needs-confirm flag to false; automatic
                // failures store a null error, which clears any old message.
                recordResult(error = if (manual) "Download timed out or failed. Tap retry or download via browser." else null)
                _status.value = if (manual) Status.Failed else Status.Idle
                return
            }
            // The version and path are saved only after a successful download, so readyApk never
            // points at a partial file from this run.
            prefs.edit()
                .putString(KEY_READY_VERSION, info.version)
                .putString(KEY_READY_PATH, apk.absolutePath)
                .apply()

            _status.value = Status.Ready(info.version)
            installIfQuiet(context)
        }
    }

    fun needsPermission(context: Context): Boolean {
        return !SolriRaApp.updater.canInstall(context)
    }

    fun installNow(context: Context) {
        // Clears the confirmation flag, the stored error and the pending intent before launching,
        // so a stale prompt does not linger.
        val apk = readyApk()?.takeIf { it.exists() } ?: return
        recordResult(pendingConfirmation = false, error = null)
        pendingConfirmationIntent = null
        // Even without install permission, the system dialog is tried first; only if launching it
        // throws does the permission settings screen open.
        if (needsPermission(context)) {
            val launched = runCatching { SolriRaApp.updater.installWithSystemDialog(context, apk) }.isSuccess
            if (!launched) {
                SolriRaApp.updater.openInstallPermissionSettings(context)
            }
            return
        }
        val failure = runCatching { SolriRaApp.updater.installWithSystemDialog(context, apk) }.exceptionOrNull()
        // The installer's message, or a fixed text when it has none, is stored for lastError.
        if (failure != null) {
            recordResult(error = failure.localizedMessage ?: "Failed to open installer")
        }
    }

    @Synchronized
    internal fun installIfQuiet(context: Context) {
        val apk = readyApk()?.takeIf { it.exists() } ?: return
        val version = prefs.getString(KEY_READY_VERSION, null) ?: return
        // Stale APK: version is not newer than what we're running. Clear it.
        if (!Updater.isNewer(version, "4.7.1")) {
            clearReady()
            return
        }
        // Checked after the stale-APK test, so an outdated file is cleared even while the app is
        // in use.
        if (appVisible || playing || isInstalling) return

        // A silent install is not tried without permission; installNow handles that case through
        // the system dialog.
        if (needsPermission(context)) return

        // The flag is set before launching and cleared in finally, so a second call made while an
        // install runs returns early (calls are synchronized, so two can't both pass the check) and
        // a thrown install does not leave the flag stuck.
        isInstalling = true
        SolriRaApp.appScope.launch(Dispatchers.IO) {
            try {
                SolriRaApp.updater.installSilently(context, apk)
            } catch (_: Exception) {
            } finally {
                isInstalling = false
            }
        }
    }

    /** Stores whether the install still needs user confirmation and the last error, if any. */
    internal fun recordResult(pendingConfirmation: Boolean = false, error: String? = null) {
        // Uses apply, so the write is asynchronous; readers in this process see the new values at
        // once.
        prefs.edit()
            .putBoolean(KEY_NEEDS_CONFIRM, pendingConfirmation)
            .putString(KEY_LAST_ERROR, error)
            .apply()
    }

    fun clearReady() {
        // Deletes the file before removing its path, since readyApk needs the stored path to find
        // it.
        readyApk()?.delete()
        prefs.edit().remove(KEY_READY_VERSION).remove(KEY_READY_PATH).remove(KEY_NEEDS_CONFIRM).remove(KEY_LAST_ERROR).apply()
        pendingConfirmationIntent = null
    }

    private fun readyApk(): File? = prefs.getString(KEY_READY_PATH, null)?.let { File(it) }

    internal fun notifyUpdated(context: Context) {
        // Dismisses the confirmation notification by its fixed id.
        NotificationManagerCompat.from(context).cancel(NOTIFY_CONFIRM)
    }

    private fun notify(context: Context, id: Int, title: String, text: String, tap: PendingIntent) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Creating a channel with an existing id does not recreate it, so calling this on every
        // notification is harmless.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "App updates", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_music_note)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // Any failure to post is swallowed, so a notification problem never breaks the update
        // flow.
        runCatching { NotificationManagerCompat.from(context).notify(id, notification) }
    }

    private fun notifyPermissionNeeded(context: Context) {
        // Intentionally empty.
    }

    internal fun notifyConfirmationNeeded(context: Context, confirm: Intent) {
        // Intentionally empty.
    }
}
