/*
 * Runs the release check as a WorkManager job; it skips the check when the release-alerts setting
 * is off, and it reports success whether the check finishes or throws.
 */
package com.solrira.app.data

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.solrira.app.Settings

/** Background wrapper — scheduled only while the user opts in. */
class ReleaseAlertWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        if (!Settings.releaseAlerts) return Result.success()
        // Any exception is swallowed so the job still reports success, leaving the next periodic
        // run to try again.
        runCatching { ReleaseAlerts.check(applicationContext) }
        return Result.success()
    }
}
