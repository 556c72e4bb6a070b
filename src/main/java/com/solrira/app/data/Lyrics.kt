package com.solrira.app.data

import kotlinx.serialization.Serializable

/**
 * Paroles d'un morceau. Soit tableau de lignes synchronisées, soit
 * texte plain (pas de timestamps).
 *
 * Source optionnelle, null par défaut.
 */
@Serializable
data class Lyrics(
    val lines: List<LyricLine>,
    val plain: String?,
    val source: String? = null,
) {
    /**
     * An empty lines list means unsynced, even when plain text is present.
     */
    val isSynced: Boolean get() = lines.isNotEmpty()
}
