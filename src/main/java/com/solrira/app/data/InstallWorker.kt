package com.solrira.app.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

// Runs the auto-updater's quiet install in the background.
class InstallWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        AutoUpdater.installIfQuiet(applicationContext)
        // Reports success even when installIfQuiet does nothing, so WorkManager never retries this
        // work.
        return Result.success()
    }
}
