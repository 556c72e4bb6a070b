/*
 * Looks up the Drive id of the backup file by querying the app-data space for one fixed file name.
 */
package com.solrira.app.data

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/** The single backup file lives in appDataFolder under a fixed name. */
private fun findFileId(accessToken: String): String? {
    // The encoded query matches name='zeromusic-backup.json' and asks only for each file's id.
    val json = CloudSync.call(
        Request.Builder().url(
            "https://www.googleapis.com/drive/v3/files?spaces=appDataFolder" +
                "&fields=files(id)&q=name%3D%27zeromusic-backup.json%27",
        ),
        accessToken,
    )
    val obj = CloudSync.json.parseToJsonElement(json).jsonObject
    // Only the first match is used, so any duplicates are ignored; null means no match or no files
    // list.
    return obj["files"]?.jsonArray?.firstOrNull()
        ?.jsonObject?.get("id")?.jsonPrimitive?.content
}
