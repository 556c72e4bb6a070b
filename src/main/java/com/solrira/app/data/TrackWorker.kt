/*
 * Delegates a blocking single-track lookup by video id to YouTube.
 */
package com.solrira.app.data

private fun trackWorker(videoId: String): Track = YouTube.trackBlocking(videoId)
