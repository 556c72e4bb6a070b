/*
 * Holds an artist's name, with image URL and subtitle both nullable.
 */
package com.solrira.app.data

data class Artist(val name: String, val imageUrl: String?, val subtitle: String?)
