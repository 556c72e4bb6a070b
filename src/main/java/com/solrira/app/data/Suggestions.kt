package com.solrira.app.data

/**
 * What YouTube Music suggests while [input] is being typed: completed search
 * [queries] and songs that match already ([tracks]). Either list may be empty.
 */
data class Suggestions(
    val input: String,
    val queries: List<String>,
    val tracks: List<Track>,
)
