package com.solrira.app.data

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val album: String? = null,
    val durationMs: Long = 0L,
    val artworkUrl: String? = null
) {
    /**
     * The checks run in order and the first failing rule returns false. Banned names, keywords and
     * regexes are compared against the trimmed, lowercased copies a and t. The underscore,
     * punctuation and emoji checks read the raw title and artist instead.
     */
    fun isLegitimateMusicTrack(): Boolean {
        // Blank title or artist rejects the track before any list lookup, so the lowercased copies
        // below are never empty.
        if (title.isBlank() || artist.isBlank()) return false
        
        val a = artist.trim().lowercase()
        val t = title.trim().lowercase()

        // 1. Specific Artist/Channel Bans (Hardcoded for common junk)
        if (a in BANNED_ARTISTS) return false

        // Artist name must contain at least one letter
        if (artist.none { it.isLetter() }) return false

        // 2. PRIMARY FILTER: Rejects anyone who isn't actually an artist
        // Reject if name starts with @ (handle)
        if (a.startsWith("@")) return false
        // Reject if name contains multiple underscores or typical handle patterns
        if (a.count { it == '_' } >= 2 || a.contains("#")) return false
        // Reject if name contains view counts or subscriber counts
        if (VIEWS_OR_SUBS_REGEX.containsMatchIn(a)) return false
        
        // The result of this check is never used: the block is empty, so slowed, sped-up, remix
        // and reverb titles fall through to the checks below.
        if (YouTube.isSlowed(t) || YouTube.isSpedUp(t) || 
            YouTube.isRemix(t) || t.contains("reverb")) {
        }

        // 4. Reject Typical Junk Keywords in Artist name (The "Cleaning Job")
        if (JUNK_ARTIST_KEYWORDS.any { a.contains(it) }) return false
        // This runs after the keyword scan, so an artist with "edit" glued inside a longer word is
        // still caught by the end-of-name alternative.
        if (EDIT_CHANNEL_REGEX.containsMatchIn(a)) return false
        // Label names are matched as whole names only, so "t-series" is rejected but "t-series
        // presents" is not.
        if (a in KNOWN_RECORD_LABELS) return false // Reject artists that are actually record labels

        // 5. VISIBLE CONTENT FILTER (Titles)
        // Reject typical junk symbols in titles
        if (t.startsWith("#")) return false
        // Any '#' directly followed by a word character rejects the title, even mid-title, so
        // "song #1" fails as well as "#trending".
        if (t.contains(HASHTAG_REGEX)) return false
        if (t.contains(MENTION_REGEX)) return false
        
        // Reject Collaboration style titles (e.g. "Song X Song")
        if (t.contains(" x ") && !t.contains("hunter x hunter") && !t.contains("spy x family")) return false

        // Title explicitly says it's a cover (parenthetical, dashed, or "[X] cover" pattern)
        if (COVER_TITLE_REGEX.containsMatchIn(t)) return false
        // Generic karaoke titles (not karaoke channels): "karaoke version", "backing track", etc.
        if (KARAOKE_TITLE_REGEX.containsMatchIn(t)) return false

        // Reject obvious junk filenames or codes (e.g. "Song_Name_Part1", "File.mp4")
        if (title.count { it == '_' } >= 2) return false
        // An extension counts only at the very end of the title or when followed by a space, so
        // "song.mp3 remastered" is rejected but "track.mp3x" is not.
        if (FILE_EXTENSIONS.any { t.endsWith(it) || t.contains("$it ") }) return false
        
        // Reject "clickbait" style symbols
        if (EXCESSIVE_PUNCTUATION.containsMatchIn(title)) return false
        
        // Reject junk title keywords and emojis
        if (JUNK_TITLE_KEYWORDS.any { t.contains(it) }) return false
        // This checks the original strings because lowercasing does not affect emoji code points.
        if (hasEmoji(title) || hasEmoji(artist)) return false

        // 5. KEYBOARD SMASH FILTER (Catches "sddgsdghdsf" and "fghdrfhtrd")
        // Checks for long strings of consonants or unknown sequences.
        val words = t.split(Regex("[\\s\\-_|/]+")).filter { it.isNotBlank() }
        // A word is gibberish only if it is at least five characters, made only of ASCII a-z, and
        // has no vowel (y counts as one), so "rhythm" passes and "sddgsdghdsf" fails. Words with
        // digits or non-Latin letters are never judged here.
        val hasGibberish = words.any { word ->
            if (word.length < 5) return@any false
            val isLetterOnly = word.all { it in 'a'..'z' }
            if (!isLetterOnly) return@any false
            
            // Check for vowels. Only allow lack of vowels for short words (abbreviations).
            val vowels = "aeiouy"
            word.none { it in vowels }
        }
        if (hasGibberish) return false
        
        // Also check for extreme consonant clusters anywhere in the title/artist
        if (t.contains(GIBBERISH_CONSONANTS_REGEX) || a.contains(GIBBERISH_CONSONANTS_REGEX)) return false

        // Reject repeated random characters (like "aaaaa", "-----", or "ddddd")
        if (t.contains(REPEATED_CHAR_REGEX)) return false

        // Duration Sanity Checks:
        // - Reject microtracks (shorter than 50s)
        // - Reject extremely long videos (longer than 18 minutes)
        if (durationMs in 1..49999L) return false
        // A duration of 0 means unknown and passes both checks. 1080000 ms is 18 minutes, and
        // 1..49999 rejects anything under 50 seconds.
        if (durationMs > 1080000L) return false

        return true
    }

    companion object {
        /**
         * Unknown keys are ignored so that stored bytes carrying extra fields still decode.
         */
        private val json = Json { ignoreUnknownKeys = true }
        private val HASHTAG_REGEX = "#\\w+".toRegex()
        private val MENTION_REGEX = "@\\w+".toRegex()
        private val VIEWS_OR_SUBS_REGEX = "\\b\\d+([.,]\\d+)?[kmb]?\\s*(views?|subscribers?)\\b".toRegex(RegexOption.IGNORE_CASE)
        private val EXCESSIVE_PUNCTUATION = "[!?;:]{3,}".toRegex()
        /**
         * Seven or more consonants in a row match, with y left out of the class. "strengths" has
         * only six in a row ("ngths" after "stre"), so it passes.
         */
        private val GIBBERISH_CONSONANTS_REGEX = "(?i)[bcdfghjklmnpqrstvwxz]{7,}".toRegex()
        /**
         * The backreference matches any character repeated five or more times in a row, including
         * spaces and punctuation, so "-----" and "aaaaa" match but "aaaa" does not.
         */
        private val REPEATED_CHAR_REGEX = "(.)\\1{4,}".toRegex()
        /**
         * The first alternative catches a suffix glued to a word, as in "bassvfx" or "lyricedits".
         * The second catches the standalone word anywhere in the name.
         */
        internal val EDIT_CHANNEL_REGEX = "(?i)(edits?|editz|vfx)$|\\b(edits?|editz|vfx)\\b".toRegex()

        // Title-level cover detection. Matches "(X cover)", "[X cover]", "- cover",
        // "cover by ...", or "ukulele/piano/guitar ... cover" style.
        internal val COVER_TITLE_REGEX = "(?i)[(\\[][^)\\]]*\\bcover\\b[^)\\]]*[)\\]]|[-–—|:]\\s*cover\\b|\\bcover\\s*by\\b|\\bcovered\\s*by\\b|\\b(ukulele|piano|guitar|violin|drum|vocal|acoustic|choir|harp|flute|sax)\\s+cover\\b|\\bcover\\s+(version|song)\\b|\\s+cover\\s*$".toRegex()

        // Title-level karaoke / sing-along detection, including
        // "lower key" / "higher key" versions.
        internal val KARAOKE_TITLE_REGEX = "(?i)\\b(karaoke|piano\\s*karaoke|backing\\s*track|instrumental\\s*karaoke|sing-along|sing\\s*along|lower\\s*key|higher\\s*key|sing2piano)\\b".toRegex()

        /**
         * Ids starting with this prefix are treated as a separate source.
         */
        const val SPOTIFY_PREFIX = "sp:"

        /**
         * Each entry carries its leading dot so the check does not fire on plain words such as
         * "wav" inside a title.
         */
        private val FILE_EXTENSIONS = listOf(".mp3", ".mp4", ".wav", ".m4a", ".flac", ".aac", ".opus", ".3gp")

        /**
         * These are exact-match names; an artist like "unknown singer" is not caught here.
         */
        internal val BANNED_ARTISTS = setOf(
            "unknown artist", "unknown", "various artists", "null", "undefined"
        )

        internal val KNOWN_RECORD_LABELS = setOf(
            "t-series", "tseries", "t-series regional", "t-series bhakti sagar",
            "zee music company", "zee music", "zee music south",
            "sony music", "sony music india", "sony music south", "sony music entertainment",
            "yrf", "yash raj films",
            "tips official", "tips music",
            "saregama", "saregama music",
            "speed records", "white hill music", "lahari music",
            "aditya music", "geet mp3",
            "eros now", "eros now music",
            "universal music india", "universal music group",
            "warner music india", "warner music group",
            "vevo", "nocopyrightsounds", "ncs",
            "times music", "shemaroo", "venus", "venus music", "ishtar music",
        )

        /**
         * These are matched as substrings of the lowercased artist, so short entries such as
         * "r2h", "ncs"-style tokens or "vines" can also reject longer names that contain them.
         */
        internal val JUNK_ARTIST_KEYWORDS = listOf(
            // Non-music content
            "gaming", "gameplay", "gamer", "subscriber", "status", "reels", "shorts",
            "tiktok", "vlog", "vlogs", "roast", "reaction", "bgm maker", "ringtone",
            "ring tone", "caller tune", "lyrics status", 
            // Junk service terms
            "free fire", "bgmi", "pubg", "unboxing", "whatsapp",
            // AI / Compilation / Montage
            "mashup", "jukebox", "ai cover", "bongo cat", "k.k. slider", "kk slider",
            // Karaoke / sing-along channels — sing-back-as-you-go content,
            // not real music releases. Filtered both by artist and by title.
            "karaokeys", "karaoke", "sing2piano", "family singers", "tommymuzzic",
            // Known Indian comedians/creators
            "paka mat", "carryminati", "ashish chanchlani", "bb ki vines",
            "harsh beniwal", "amit bhadana", "round2hell", "round 2 hell", "r2h",
            "sourav joshi", "flying beast", "dhruv rathee", "samay raina",
            "tanmay bhat", "triggered insaan", "fukra insaan", "elvish yadav",
            // Comedy / standup
            "standup", "stand up", "comedian", "comedy", "prank", "pranks",
            "skit", "skits", "vines", "roaster",
            // Motivational / speech
            "motivation", "motivational", "speech", "speeches", "mindset",
            "affirmation", "affirmations", "ted talk", "tedx",
            "sandeep maheshwari", "vivek bindra", "andrew tate", "jordan peterson",
            "david goggins", "tony robbins", "les brown", "eric thomas", "jim rohn",
            // Kids / nursery
            "diana and roma", "kids diana show", "roma and diana", "vlad and niki",
            "vlad & niki", "cocomelon", "chuchu tv", "chu chu tv", "baby shark",
            "nursery rhymes", "toys and colors", "ryan's world", "peppa pig",
            // Podcast / talk show / interview
            "podcast", "talk show", "interview",
        )

        /**
         * Strong title keywords — if **any** of these appear in the title,
         * the track is rejected.
         */
        private val JUNK_TITLE_KEYWORDS = listOf(
            // Long-form / non-music content
            "motivational speech", "motivation speech", "motivational audio",
            "motivational video", "motivation video", "motivational quote",
            "motivational talks", "motivational talk", "motivational podcast",
            "motivational speaker", "inspirational speech", "inspiration speech",
            "speech by ", "full speech", "commencement speech",
            "valedictorian speech", "ted talk", "tedx talk", "tedx",
            "mindset speech", "millionaire mindset", "billionaire mindset",
            "alpha mindset", "sigma mindset", "sigma rule", "sigma male",
            "rules of life", "life advice", "life lesson", "life lessons",
            "hard truths", "wake up early", "discipline speech", "monk mode",
            "stoic philosophy", "stoicism speech", "morning motivation",
            "study motivation", "gym motivation", "workout motivation",
            "powerful motivation", "daily motivation", "best motivation",
            "success motivation", "fearless motivation", "motivation compilation",
            // Affirmations / wellness / 432hz
            "affirmations for", "positive affirmations", "daily affirmations",
            "wealth affirmations", "money affirmations", "i am affirmations",
            "guided meditation", "chakra healing", "chakra meditation",
            "subconscious mind", "manifestation audio", "law of attraction",
            // Motivational speakers / self-help (full name unique enough to title-match)
            "sandeep maheshwari", "vivek bindra", "andrew tate", "jordan peterson",
            "david goggins", "tony robbins", "les brown",
            "eric thomas", "jim rohn", "earl nightingale", "alan watts speech",
            "steve jobs speech", "danzel washington speech",
            // Religious discourse (not music)
            "pravachan", "satsang", "katha", "shloka meaning", "discourse", "lecture",
            // Parodies / roast / comedy
            "gaali version", "funny version", "comedy version", "roast version",
            "parody version", "arz kiya hai",
            "stand up comedy", "standup comedy", "stand-up comedy",
            "comedy sketch", "comedy skit",
            "funny video", "comedy video", "funny clip", "prank call", "prank video",
            "mimicry", "troll video",
            // Memes / vines / random junk
            "dank indian memes", "meme compilation", "funny memes", "vines compilation",
            "bakchodi", "chutkule", "hasya kavi", "paka mat",
            "diana and roma", "vlad and niki", "cocomelon", "chuchu tv", "chu chu tv",
            "baby shark", "nursery rhymes", "kids rhymes", "toys and colors",
            "ryan's world", "peppa pig",
            // Unsolicited remix / mashup / chopped audio
            "mashup", "mash up", "mash-up", "medley", "jukebox", "audio jukebox",
            "video jukebox", "megamix", "mega mix", "non stop", "non-stop",
            "all songs in one", "continuous mix",
            // AI covers / leaks / "type beats"
            "ai cover", "ai voice", "ai version", "ai song", "ai generated",
            "type beat", "free beat", "beat remake", "snippet",
            "unreleased snippet", "leaked audio", "leak audio", "unreleased leak",
            // Cover videos / live perf / dance
            "acoustic cover", "piano cover", "guitar cover", "drum cover",
            "vocal cover", "dance cover", "choreography", "dance performance",
            "cover by ", "fancam", "fan cam",
            "live concert", "live performance", "stage performance", "award show",
            "live at ", "rehearsal video",
            // 432hz / frequency-based / sleep / study / sfx
            "432hz", "528hz", "binaural beats", "frequency tone",
            "sleep music", "relaxing music", "study music", "meditation music",
            "sound effect", "sfx", "meme sound", "capcut template", "capcut audio",
            "green screen", "trending sound",
            // Ringtones / status / callertune
            "ring tone", "ring ton", "ringtone", "ring-tone", "caller tune", "callertune",
            "hello tune", "bgm tone", "alarm tone", "notification tone",
            "flute ringtone", "instrumental ringtone", "dialogue ringtone",
            "whatsapp status", "fullscreen status", "full screen status",
            "reels status", "status video",
            "lyrics status", "status 4k", "30 sec status", "30 second status",
            "short status", "shorts video", "bgm status",
            "sad status", "love status", "attitude status", "romantic status",
            "heart touching status", "emotional status", "viral status",
            "trending status", "insta reels", "instagram reels", "reels audio",
            "tiktok sound", "tiktok audio", "tiktok song", "snack video",
            "story status",
            // Gaming / vlog / reaction / non-music content
            "gameplay", "walkthrough", "playthrough", "lets play", "let's play",
            "roast video", "reaction video", "reacting to", "first time hearing",
            "first time listening", "reaction on", "daily vlog", "unboxing",
            "full episode", "podcast episode", "press meet", "success meet",
            "interview with",
            // Behind-the-scenes / bloopers / making-of / event coverage
            "behind the scenes", "making of", "bloopers", "comedy scene",
            "fight scene", "action scene", "movie scene", "climax scene",
            "uncensored", "free fire", "bgmi", "pubg mobile",
            // Generic spam
            "1 hour loop", "10 hours loop", "1 hour version", "10 hour version",
            "loop 1 hour", "extended loop",
            "chipmunk version", "muffled", "underwater audio",
            "guitar lesson", "piano tutorial", "how to play",
            "karaoke with lyrics",
            "karaoke version",
            "128kbps", "192kbps", "320kbps",
            "download link", "link in description", "free download",
        )

        /**
         * A code point counts as an emoji if its general category is other-symbol or surrogate, or
         * if it falls in one of the listed ranges. Because OTHER_SYMBOL covers many non-emoji
         * signs such as © or ™, titles containing them are rejected too.
         */
        fun hasEmoji(text: String): Boolean {
            return text.codePoints().anyMatch { cp ->
                Character.getType(cp).toByte() == Character.SURROGATE ||
                        Character.getType(cp).toByte() == Character.OTHER_SYMBOL || // Simplified emoji check
                        (cp in 0x1F600..0x1F64F) ||        // Emoticons
                        (cp in 0x1F300..0x1F5FF) ||        // Symbols & pictos
                        (cp in 0x1F680..0x1F6FF) ||        // Transport & map symbols
                        (cp in 0x2600..0x26FF) ||          // Misc symbols
                        (cp in 0x2700..0x27BF) ||          // Dingbats
                        (cp in 0x1F900..0x1F9FF) ||        // Supplemental symbols & pictographs
                        (cp in 0x1FA70..0x1FAFF)
            }
        }

        /**
         * Decode failures of any kind yield null instead of throwing, so callers must handle a
         * missing track.
         */
        fun fromBytes(bytes: ByteArray): Track? =
            runCatching { json.decodeFromString<Track>(bytes.decodeToString()) }.getOrNull()
    }

    /**
     * Duration 0 is passed as null so players treat the length as unknown rather than zero. The
     * item is marked playable and not browsable.
     */
    fun toMediaItem(): MediaItem = MediaItem.Builder()
        .setMediaId(id)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setAlbumTitle(album)
                .setDurationMs(durationMs.takeIf { it > 0 })
                .setArtworkUri(cleanArtworkUrl(artworkUrl)?.let(Uri::parse))
                .setIsPlayable(true)
                .setIsBrowsable(false)
                .build(),
        ).build()
        .withPlaybackUri()

    /**
     * Only the first matching rule applies. A YouTube thumbnail URL never reaches the
     * Google-hosted size rewrite.
     */
    private fun cleanArtworkUrl(url: String?): String? {
        if (url == null) return null
        // Upgrade low-res hqdefault YouTube thumbnails to hq720
        if (url.contains("hqdefault.jpg")) {
            // Every occurrence of "hqdefault.jpg" in the URL is replaced, not just the file name.
            return url.replace("hqdefault.jpg", "hq720.jpg")
        }
        // Replace the size parameters of Google-hosted artwork with a 544x544 variant
        if (url.contains("googleusercontent.com") || url.contains("ggpht.com")) {
            // Everything from the first "=w<digits>-h<digits>" to the end of the URL is replaced.
            // For example, "…=w120-h120-l90-rj" becomes "…=w544-h544-l90-rj". A URL without that
            // pattern is returned unchanged.
            return url.replace(Regex("=w\\d+-h\\d+.*"), "=w544-h544-l90-rj")
        }
        return url
    }

    /**
     * This uses the same Json instance as fromBytes, so a track written here reads back with
     * fromBytes.
     */
    fun toBytes(): ByteArray = json.encodeToString(this).encodeToByteArray()
}

/**
 * Points the item at a solrira:// uri carrying its id, title, artist and
 * duration, and keys the cache by the media id.
 */
fun MediaItem.withPlaybackUri(): MediaItem {
    val videoId = mediaId
    // Ids prefixed "sp:" get their own authority (with the prefix removed);
    // everything else goes under "yt".
    val streamUri = if (videoId.startsWith("sp:")) {
        Uri.Builder()
            .scheme("solrira").authority("sp")
            .appendPath(videoId.removePrefix("sp:"))
            .appendQueryParameter("title", mediaMetadata.title?.toString().orEmpty())
            .appendQueryParameter("artist", mediaMetadata.artist?.toString().orEmpty())
            .appendQueryParameter("duration", (mediaMetadata.durationMs ?: 0L).toString())
            .build()
    } else {
        // A missing title or artist becomes an empty parameter, and an unknown duration becomes
        // "0".
        Uri.Builder()
            .scheme("solrira").authority("yt")
            .appendPath(videoId)
            .appendQueryParameter("title", mediaMetadata.title?.toString().orEmpty())
            .appendQueryParameter("artist", mediaMetadata.artist?.toString().orEmpty())
            .appendQueryParameter("duration", (mediaMetadata.durationMs ?: 0L).toString())
            .build()
    }
    // The cache key is the full media id, prefix included, so both authorities share one key space
    // without collisions.
    return buildUpon()
        .setUri(streamUri)
        .setCustomCacheKey(videoId)
        .build()
}

fun MediaItem.toTrack(): Track = Track(
    id = mediaId,
    title = mediaMetadata.title?.toString().orEmpty(),
    artist = mediaMetadata.artist?.toString().orEmpty(),
    album = mediaMetadata.albumTitle?.toString(),
    durationMs = mediaMetadata.durationMs ?: 0L,
    artworkUrl = mediaMetadata.artworkUri?.toString(),
)

/**
 * For example 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05"; partial seconds are
 * dropped.
 */
fun formatDuration(ms: Long): String {
    if (ms < 0) return "--:--"
    val totalSeconds = ms / 1000
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
