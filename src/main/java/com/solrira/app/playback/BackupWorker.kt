package com.solrira.app.playback

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** The offline backup's scheduled run, enqueued by [OfflineBackup.schedule]. */
class BackupWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * Runs [OfflineBackup.sync] without the UI: plans the set, queues the missing downloads on the
     * download manager and sweeps backup downloads that left the plan. A failed run is retried.
     */
    override suspend fun doWork(): Result =
        runCatching { OfflineBackup.sync(applicationContext, false) }
            .fold(onSuccess = { Result.success() }, onFailure = { Result.retry() })
}
