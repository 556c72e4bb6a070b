package com.solrira.app.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

// The auto-updater's periodic check, scheduled by AutoUpdater.scheduleNextCheck.
class UpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * Checks the update server (downloading a newer release, installing it when the app is quiet),
     * then schedules the next check. Always reports success, so the chain of checks never stops.
     */
    override suspend fun doWork(): Result {
        runCatching { AutoUpdater.checkAndDownload(applicationContext) }
        AutoUpdater.scheduleNextCheck(applicationContext)
        return Result.success()
    }
}
