/*
 * Sends backup content to Google Drive on the IO dispatcher and returns the string from
 * CloudSync.call. With a known file id it replaces that file's media; without one it creates a
 * file in appDataFolder.
 */
package com.solrira.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Upload to Drive hidden app-data folder. */
suspend fun uploadDrive(existing: String?, content: RequestBody, token: String): String =
    withContext(Dispatchers.IO) {
        // Both branches yield an unbuilt Request.Builder, which is passed with the token to
        // CloudSync.call.
        val req =
            if (existing != null) {
                // Update the existing file in place (keeps the same file id).
                Request.Builder()
                    .url(
                        "https://www.googleapis.com/upload/drive/v3/files/$existing?uploadType=media",
                    )
                    .patch(content)
            } else {
                // Create new file inside the hidden appDataFolder. multipart.
                val metadata =
                    "{\"name\":\"zeromusic-backup.json\",\"parents\":[\"appDataFolder\"]}".toRequestBody(
                        CloudSync.JSON,
                    )
                // The metadata part must come before the content part, because Drive's multipart
                // upload reads the first part as file metadata and the second as file data.
                val multipartBody: RequestBody =
                    MultipartBody.Builder()
                        .setType(
                            "multipart/related"
                                .toMediaType(),
                        )
                        .addPart(metadata)
                        .addPart(content)
                        .build()
                Request.Builder()
                    .url("https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart")
                    .post(multipartBody)
            }
        CloudSync.call(req, token)
    }
