/*
 * Bundles one Artist with its top Track list and PlaylistRef albums.
 */
package com.solrira.app.data

data class ArtistPage(val artist: Artist, val topSongs: List<Track>, val albums: List<PlaylistRef>)
