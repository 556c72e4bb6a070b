/*
 * Sorts tracks into a VibeType by reading their title and artist text: Unicode script ranges are
 * checked first, then keyword lists in a fixed priority order. That classification drives the
 * rest. scoreCohesion adds artist, vibe and duration terms to a base of 100. sequenceCohesively
 * then builds a greedy chain, each time taking the remaining track that scores highest against the
 * last one chosen. The remaining functions map a VibeType or artist to display text and search
 * queries; the object keeps no state, and each keyword list is rebuilt on every call.
 */
package com.solrira.app.data

object MusicVibe {

    fun detectVibe(title: String, artist: String): VibeType {
        // Title and artist are joined with a space and lowercased, so keyword tests ignore case
        // and a keyword can span both parts, e.g. title "Old Hip" with artist "Hop Crew" gives
        // "old hip hop crew", which matches "hip hop".
        val raw = (title + " " + artist).lowercase()

        // 1. Script-based matching
        raw.forEach { char ->
            when {
                // The first character that falls in any listed range decides the result, so
                // mixed-script text is classified by whichever script appears first; the return
                // leaves detectVibe itself, because forEach is inline.
                char.code in 0x0900..0x097F -> return VibeType.BOLLYWOOD_HINDI // Devanagari
                char.code in 0x0A00..0x0A7F -> return VibeType.PUNJABI // Gurmukhi
                char.code in 0x0B80..0x0BFF -> return VibeType.SOUTH_ASIAN // Tamil
                char.code in 0x0C00..0x0C7F -> return VibeType.SOUTH_ASIAN // Telugu
                char.code in 0x0C80..0x0CFF -> return VibeType.SOUTH_ASIAN // Kannada
                char.code in 0x0D00..0x0D7F -> return VibeType.SOUTH_ASIAN // Malayalam
                // Hangul Syllables plus the Hangul Jamo block.
                char.code in 0xAC00..0xD7AF || char.code in 0x1100..0x11FF -> return VibeType.K_POP // Hangul
                // Hiragana and Katakana only; text written purely in Han characters falls through
                // to keyword matching.
                char.code in 0x3040..0x309F || char.code in 0x30A0..0x30FF -> return VibeType.J_POP_ANIME // Japanese
            }
        }

        // 2. Keyword matching on artist names and common words
        return when {
            // The first true check wins, so "badshah" or "honey singh" gives PUNJABI before the
            // Hindi list is tried. No branch returns GENERAL; text with no match becomes
            // MAINSTREAM_POP.
            isPunjabi(raw) -> VibeType.PUNJABI
            isBollywoodHindi(raw) -> VibeType.BOLLYWOOD_HINDI
            isSouthAsian(raw) -> VibeType.SOUTH_ASIAN
            isKPop(raw) -> VibeType.K_POP
            isLoFi(raw) -> VibeType.LO_FI_CHILL
            isPhonkOrEdm(raw) -> VibeType.PHONK_EDM
            isHipHop(raw) -> VibeType.HIP_HOP_RAP
            isRock(raw) -> VibeType.ROCK_METAL
            else -> VibeType.MAINSTREAM_POP
        }
    }

    private fun isPunjabi(text: String): Boolean {
        val keywords = listOf(
            "punjabi", "diljit", "sidhu moose", "karan aujla", "ap dhillon", "shubh", "jass manak",
            "b praak", "amrit maan", "gurdas maan", "hardy sandhu", "guru randhawa", "honey singh",
            "badshah", "ammy virk", "jassie gill", "parmish verma", "sunanda sharma",
            "mankirt", "jatt", "pind", "soorme", "gabru", "yaar", "yaarian", "patiala", "bhangra", "gedi"
        )
        // A plain substring test anywhere in the text, unlike the whole-word test in isKPop.
        return keywords.any { text.contains(it) }
    }

    private fun isBollywoodHindi(text: String): Boolean {
        val keywords = listOf(
            "arijit", "pritam", "atif aslam", "shreya ghoshal", "neha kakkar", "kumar sanu",
            "udit narayan", "alka yagnik", "sonu nigam", "kishore kumar", "lata mangeshkar",
            "mohd rafi", "rafi", "kk", "mohit chauhan", "jubin nautiyal", "darshan raval",
            "sachin-jigar", "vishal-shekhar", "amit trivedi", "sunidhi chauhan", "armaan malik",
            "amaal mallik", "mithoon", "shankar-ehsaan-loy", "himesh", "t-series", "zee music",
            "yrf", "sony music india", "bollywood", "hindi", "tere", "mera", "meri", "dil",
            "pyaar", "ishq", "tum", "jaana", "deewana", "zindagi", "mohabbat", "khuda", "sanam", "hum"
        )
        // Same substring test as isPunjabi, reached only when no Punjabi keyword matched.
        return keywords.any { text.contains(it) }
    }

    private fun isSouthAsian(text: String): Boolean {
        val keywords = listOf(
            "a.r. rahman", "ar rahman", "anirudh", "sid sriram", "ilayaraja", "harris jayaraj",
            "yuvan", "dsp", "devi sri prasad", "thaman", "santhosh narayanan", "tamil",
            "telugu", "malayalam", "kannada", "kollywood", "tollywood"
        )
        return keywords.any { text.contains(it) }
    }

    /**
     * Builds one Regex per keyword on every call.
     */
    private fun isKPop(text: String): Boolean {
        val keywords = listOf(
            "bts", "blackpink", "twice", "stray kids", "newjeans", "le sserafim", "enhypen",
            "seventeen", "txt", "tomorrow x together", "ive", "aespa", "itzy", "red velvet",
            "exo", "nct", "iu", "kpop", "k-pop"
        )
        // Matched as whole words, so short names like "ive", "txt" and "iu" don't match inside
        // longer words such as "alive" or "live".
        return keywords.any { Regex("\\b${Regex.escape(it)}\\b").containsMatchIn(text) }
    }

    private fun isLoFi(text: String): Boolean {
        val keywords = listOf(
            "lofi", "lo-fi", "chillhop", "study beats", "sleep beats", "ambient chill", "relaxing beats"
        )
        return keywords.any { text.contains(it) }
    }

    private fun isPhonkOrEdm(text: String): Boolean {
        val keywords = listOf(
            "phonk", "drift phonk", "kordhell", "gvrx", "dvrst", "interworld", "edm", "house music", "techno", "dubstep"
        )
        return keywords.any { text.contains(it) }
    }

    private fun isHipHop(text: String): Boolean {
        val keywords = listOf(
            "hip hop", "hip-hop", "rap", "trap", "drake", "eminem", "kendrick", "travis scott", "kanye", "21 savage", "metro boomin", "lil baby"
        )
        return keywords.any { text.contains(it) }
    }

    private fun isRock(text: String): Boolean {
        val keywords = listOf(
            "rock", "metal", "queen", "ac/dc", "metallica", "linkin park", "nirvana", "pink floyd", "led zeppelin", "green day", "radiohead"
        )
        return keywords.any { text.contains(it) }
    }

    fun scoreCohesion(
        candidate: Track,
        currentTitle: String,
        currentArtist: String,
        targetVibe: VibeType
    ): Int {
        // Example: same artist +60, same vibe +40 and a 3-minute track +10 gives 210. A different
        // artist with a mismatched vibe and a 12-minute track gives 100 - 80 - 30 = -10.
        // currentTitle is not read here.
        var score = 100

        // Is same artist? (Highest cohesive priority)
        val candidateArtist = candidate.artist.lowercase()
        // The lead artist is the text before the first "," and then before "&", e.g. "Arijit
        // Singh, Shreya Ghoshal & X" becomes "arijit singh".
        val currentArtistFirstName = currentArtist.lowercase().substringBefore(",").substringBefore("&").trim()
        if (currentArtistFirstName.isNotBlank() && candidateArtist.isNotBlank() &&
            (candidateArtist.contains(currentArtistFirstName) || currentArtistFirstName.contains(candidateArtist))) {
            // Substring test in both directions: "arijit singh" matches a candidate artist
            // "arijit", and the reverse also holds. A blank artist on either side never matches.
            score += 60 // Massive priority to keep artist continuity
        }

        // Does vibe match?
        val candidateVibe = detectVibe(candidate.title, candidate.artist)
        // The candidate's vibe is compared with the targetVibe passed in; nothing is derived from
        // currentTitle.
        if (candidateVibe == targetVibe) {
            score += 40
        } else if (candidateVibe in setOf(VibeType.BOLLYWOOD_HINDI, VibeType.PUNJABI, VibeType.SOUTH_ASIAN) &&
            targetVibe in setOf(VibeType.BOLLYWOOD_HINDI, VibeType.PUNJABI, VibeType.SOUTH_ASIAN)) {
            score += 15 // Close sounding vibes in the desi category
        } else if (candidateVibe != VibeType.GENERAL && candidateVibe != VibeType.MAINSTREAM_POP) {
            // A candidate that fell back to MAINSTREAM_POP gets neither bonus nor penalty, so, all
            // else equal, it ends 80 above a classified mismatch.
            score -= 80 // Hard penalty for completely mismatching vibes
        }

        // Duration bonus (standard songs between 2 and 6 minutes are higher curation)
        if (candidate.durationMs in 120_000..360_000) {
            // The range is inclusive in milliseconds. Lengths from 360,001 to 600,000 ms, and
            // anything under 120,000 ms, leave the score unchanged.
            score += 10
        } else if (candidate.durationMs > 600_000) {
            score -= 30
        }

        return score
    }

    /**
     * True when [candidate] is another song by the current track's lead artist: the lead artists
     * (the part before ",", "&" or "feat", lowercased) match, one containing the other, and the
     * titles differ. A blank artist on either side never matches.
     */
    fun matchTrack(candidate: Track, currentTitle: String, currentArtist: String): Boolean {
        // Unlike scoreCohesion, this also cuts at "feat", e.g. "drake feat. future" becomes
        // "drake".
        fun lead(artist: String) =
            artist.lowercase().substringBefore(",").substringBefore("&").substringBefore("feat").trim()
        val current = lead(currentArtist)
        val other = lead(candidate.artist)
        if (current.isBlank() || other.isBlank()) return false
        val sameArtist = other.contains(current) || current.contains(other)
        // Titles are compared trimmed and ignoring case, so "Song A " and "song a" count as the
        // same song and return false.
        return sameArtist && !candidate.title.trim().equals(currentTitle.trim(), ignoreCase = true)
    }

    fun clusterByVibe(tracks: List<Track>): Map<VibeType, List<Track>> {
        // groupBy keeps input order within each list. GENERAL never appears as a key, because
        // detectVibe never returns it.
        return tracks.groupBy { detectVibe(it.title, it.artist) }
    }

    fun sequenceCohesively(tracks: List<Track>, seedTrack: Track? = null): List<Track> {
        // Lists of zero, one or two tracks come back unchanged, even when a seed is given.
        if (tracks.size <= 2) return tracks

        // The input list is copied, so removals never touch the caller's list.
        val remaining = tracks.toMutableList()
        val sorted = mutableListOf<Track>()

        // Start from the seed track (not added to the result), or take the first track from the list
        var currentTrack = seedTrack ?: remaining.removeAt(0).also { sorted.add(it) }

        // Each pass moves exactly one track from remaining to sorted, so there are n passes, each
        // scoring every remaining candidate. With a seed, all tracks follow it; without one, the
        // first input track stays first.
        while (remaining.isNotEmpty()) {
            val curTitle = currentTrack.title
            val curArtist = currentTrack.artist
            val curVibe = detectVibe(curTitle, curArtist)
            // This matches the lead-artist cut used in scoreCohesion, but it does not cut at
            // "feat".
            val curArtistFirst = curArtist.substringBefore(",").substringBefore("&").trim().lowercase()

            // Rank remaining tracks by cohesion score
            val bestNext = remaining.maxBy { candidate ->
                var s = scoreCohesion(candidate, curTitle, curArtist, curVibe)

                // If the next track has exactly the same lead artist, slightly discourage it.
                val candArtistFirst = candidate.artist.substringBefore(",").substringBefore("&").trim().lowercase()
                // This offsets part of scoreCohesion's +60 artist bonus: a candidate with an
                // identical lead artist nets +35 over an unrelated artist, while one whose artist
                // only contains the lead name keeps the full +60.
                if (curArtistFirst.isNotBlank() && candArtistFirst == curArtistFirst) {
                    s -= 25 // Slight penalty so it's not exclusively from just one artist
                }
                s
            }

            // On equal scores maxBy keeps the first maximum, so ties go to the track that came
            // earliest in the input.
            sorted.add(bestNext)
            remaining.remove(bestNext)
            currentTrack = bestNext
        }

        return sorted
    }

    fun vibeDisplayName(vibe: VibeType): String {
        // The when covers every VibeType with no else, so adding a vibe will not compile until a
        // branch is added here and in vibeSubtitle.
        return when (vibe) {
            VibeType.BOLLYWOOD_HINDI -> "Bollywood & Hindi"
            VibeType.PUNJABI -> "Punjabi Hits"
            VibeType.SOUTH_ASIAN -> "South Indian Melodies"
            VibeType.K_POP -> "K-Pop Anthems"
            VibeType.J_POP_ANIME -> "J-Pop & Anime"
            VibeType.LO_FI_CHILL -> "Lo-Fi & Chill"
            VibeType.PHONK_EDM -> "Phonk & Electronic"
            VibeType.HIP_HOP_RAP -> "Hip-Hop & Rap"
            VibeType.ROCK_METAL -> "Rock & Metal"
            VibeType.MAINSTREAM_POP -> "Global Pop & R&B"
            VibeType.GENERAL -> "Masterstage Mix"
        }
    }

    fun vibeSubtitle(vibe: VibeType, topArtists: List<String>): String {
        // Blank names are dropped and the first three are kept in the given order, e.g. ["A", "",
        // "B", "C", "D"] gives "A, B, C, and more". If none remain, the per-vibe text is used.
        val artists = topArtists.filter { it.isNotBlank() }.take(3).joinToString(", ")
        if (artists.isNotBlank()) return "$artists, and more"

        return when (vibe) {
            VibeType.BOLLYWOOD_HINDI -> "Romantic melodies and heartfelt Bollywood hits"
            VibeType.PUNJABI -> "Bhangra energy, basslines, and top bangers"
            VibeType.SOUTH_ASIAN -> "Cinematic soundscapes and unforgettable melodies"
            VibeType.K_POP -> "Catchy choreography and energetic idol anthems"
            VibeType.J_POP_ANIME -> "Vibrant anime soundtracks and melodic J-Pop"
            VibeType.LO_FI_CHILL -> "Chill beats, warm vinyl, and study focus"
            VibeType.PHONK_EDM -> "Drift bass, synthwave, and late night drives"
            VibeType.HIP_HOP_RAP -> "Heavy 808s, lyrical bars, and trap bangers"
            VibeType.ROCK_METAL -> "Electric riffs, anthemic choruses, and pure grit"
            VibeType.MAINSTREAM_POP -> "Top global hits, infectious hooks, and charts"
            VibeType.GENERAL -> "Curated soundstage tailored to your taste"
        }
    }

    fun fallbackSearchQuery(artist: String, vibe: VibeType): String {
        // The lead artist keeps its original case for the query text. The "Unknown Artist" check
        // below is an exact, case-sensitive comparison.
        val a = artist.substringBefore(",").substringBefore("&").substringBefore("feat").trim()
        // J_POP_ANIME, MAINSTREAM_POP and GENERAL fall to the else branch in both whens.
        if (a.isBlank() || a == "Unknown Artist") {
            return when (vibe) {
                VibeType.BOLLYWOOD_HINDI -> "top bollywood romantic hits"
                VibeType.PUNJABI -> "top punjabi hits"
                VibeType.SOUTH_ASIAN -> "top south indian songs"
                VibeType.K_POP -> "top kpop hits"
                VibeType.LO_FI_CHILL -> "chill lofi study beats"
                VibeType.PHONK_EDM -> "drift phonk playlist"
                VibeType.HIP_HOP_RAP -> "top hip hop hits"
                VibeType.ROCK_METAL -> "rock classics hits"
                else -> "top global hits"
            }
        }

        // Example: "Sid Sriram, Chinmayi" with SOUTH_ASIAN gives "Sid Sriram top songs".
        return when (vibe) {
            VibeType.BOLLYWOOD_HINDI -> "$a best bollywood songs"
            VibeType.PUNJABI -> "$a best punjabi hits"
            VibeType.SOUTH_ASIAN -> "$a top songs"
            VibeType.K_POP -> "$a kpop top tracks"
            VibeType.LO_FI_CHILL -> "$a chill beats"
            VibeType.PHONK_EDM -> "$a drift phonk"
            else -> "$a top hits"
        }
    }
}
