package com.solrira.app.data

/** A release the server says the app can move to. */
data class UpdateInfo(
    val version: String,
    val notes: String,
    val apkUrl: String,
    val sizeBytes: Long,
    val mirrors: List<String> = emptyList(),
    // Null when the release sets no minimum version.
    val minVersion: String? = null,
)
