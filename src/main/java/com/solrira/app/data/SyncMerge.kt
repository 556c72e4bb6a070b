package com.solrira.app.data

import android.content.Context

/** Merges the remote backup into the local data during a sync. */
internal suspend fun syncMerge(context: Context, remote: CloudBackup) =
    CloudSync.merge(context, remote)
