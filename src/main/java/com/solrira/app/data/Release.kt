package com.solrira.app.data

/** New playlist to surface in "new from your artists". */
data class Release(val ref: PlaylistRef, val kind: String, val year: Int?)
