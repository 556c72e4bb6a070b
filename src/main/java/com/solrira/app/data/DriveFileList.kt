package com.solrira.app.data

import kotlinx.serialization.Serializable

/** Google Drive's `files.list` answer: the files found (only their ids are asked for). */
@Serializable
data class DriveFileList(val files: List<DriveFile> = emptyList())

/** One Drive file of a [DriveFileList]. */
@Serializable
data class DriveFile(val id: String)
