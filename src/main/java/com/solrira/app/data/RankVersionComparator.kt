/*
 * Orders search results so the version asked for sorts first. Each track gets a score from its
 * lowercased title and artist, checked against the version flags and the lowercased query, and the
 * comparator returns tracks by descending score.
 */
package com.solrira.app.data

class RankVersionComparator(
    private val wantsUltraSlowed: Boolean,
    private val wantsSlowed: Boolean,
    private val wantsFast: Boolean,
    private val wantsSpedUp: Boolean,
    private val wantsRemix: Boolean,
    private val qLower: String
) : Comparator<Track> {
    override fun compare(a: Track, b: Track): Int {
        // The score is recomputed for both tracks on every comparison, so a sort scores each track
        // many times.
        fun score(t: Track): Int {
            var s = 0
            val tl = t.title.lowercase()
            val al = t.artist.lowercase()

            // Ultra slowed wins over plain slowed. With wantsUltraSlowed, a title that is only
            // slowed scores 40, and one that is neither loses 50.
            if (wantsUltraSlowed) {
                if (YouTube.isUltraOrSuperSlowed(tl)) s += 100
                else if (YouTube.isSlowed(tl)) s += 40
                else s -= 50
            } else if (wantsSlowed) {
                if (YouTube.isSlowed(tl) && !YouTube.isUltraOrSuperSlowed(tl)) s += 100
                else if (YouTube.isSlowed(tl)) s += 50
                else s -= 50
            }

            if (wantsFast) {
                if (YouTube.isFast(tl)) s += 100
                else if (YouTube.isSpedUp(tl)) s += 40
                else s -= 50
            } else if (wantsSpedUp) {
                if (YouTube.isSpedUp(tl)) s += 100
                else s -= 50
            }

            if (wantsRemix) {
                if (YouTube.isRemix(tl)) s += 100
                else s -= 50
            }

            if (tl.contains("extended") && !qLower.contains("extended")) s -= 30

            // An artist counts here if the name contains topic, or if it lacks all of edit, status
            // and vibes; either way it earns 30.
            val isTopic = al.contains("topic") || (!al.contains("edit") && !al.contains("status") && !al.contains("vibes"))
            if (isTopic) s += 30

            // Words under three characters and the listed filler words are dropped. Any remaining
            // query word found in the artist adds 50 once.
            val qTokens = qLower.split("\\s+".toRegex()).filter { it.length >= 3 && it !in setOf("the", "and", "for", "with", "from", "feat", "featuring", "prod") }
            if (qTokens.any { al.contains(it) }) {
                s += 50
            }

            return s
        }

        // Descending: higher score first
        return compareValues(score(b), score(a))
    }
}
