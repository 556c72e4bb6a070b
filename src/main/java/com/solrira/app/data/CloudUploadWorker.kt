/*
 * WorkManager worker that runs CloudSync.upload and turns its outcome into a work result.
 */
package com.solrira.app.data

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Background upload of the cloud backup. */
class CloudUploadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        try {
            CloudSync.upload(applicationContext)
            Result.success()
        } catch (e: CloudSyncException) {
            // don't retry
            Result.failure()
        } catch (e: Exception) {
            // Any other exception asks WorkManager to retry the upload later, under its backoff
            // policy.
            Result.retry()
        }
}
