/*
 * Holds a name, url, optional owner and image url, and an album flag.
 */
package com.solrira.app.data

data class PlaylistRef(
    val name: String,
    val url: String,
    val owner: String?,
    val imageUrl: String?,
    val isAlbum: Boolean,
)
