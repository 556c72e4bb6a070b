package com.solrira.app.data

import okhttp3.Request

/**
 * Returns null when the file body is not a valid CloudBackup; network or HTTP errors from the call
 * still throw.
 */
private fun downloadBackup(token: String, fileId: String): CloudBackup? {
    val json = CloudSync.call(
        Request.Builder().url("https://www.googleapis.com/drive/v3/files/$fileId?alt=media"),
        token,
    )
    // Only a backup that fails to parse yields null; request errors propagate.
    return runCatching {
        CloudSync.json.decodeFromString(CloudBackup.serializer(), json)
    }.getOrNull()
}
