package com.solrira.app.data

import android.content.Context

/** Merges the remote backup into the local data. */
internal suspend fun connectMerge(context: Context, remote: CloudBackup) =
    CloudSync.merge(context, remote)
