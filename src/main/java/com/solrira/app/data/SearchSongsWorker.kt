/*
 * Delegates a blocking song search for the query to YouTube.
 */
package com.solrira.app.data

private fun searchSongsWorker(query: String): List<Track> = YouTube.searchSongsBlocking(query)
