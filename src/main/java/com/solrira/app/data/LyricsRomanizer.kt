package com.solrira.app.data

import android.icu.text.Transliterator
import android.os.Build

/**
 * Transliteration into the Latin alphabet of non-Latin lyrics (CJK, etc.).
 * Uses `android.icu.text.Transliterator`, available from Android Q;
 * below that, no transliteration is done.
 */
object LyricsRomanizer {
    /**
     * Resolved once on first use; stays null below Q or if neither ID loads.
     */
    private val transliterator: Transliterator? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                // "Latin-ASCII" removes the diacritics produced by
                // "Any-Latin" (hàoyǒu → haoyou).
                Transliterator.getInstance("Any-Latin; Latin-ASCII")
            }.getOrElse {
                // Fallback when the compound ID fails, so output may keep diacritics.
                runCatching { Transliterator.getInstance("Any-Latin") }.getOrNull()
            }
        } else null
    }

    /** True if the string holds at least one letter outside the Latin blocks
     *  and general punctuation. Transliteration is skipped if already Latin. */
    fun hasNonLatin(text: String): Boolean {
        var i = 0
        while (i < text.length) {
            // Steps by code point so surrogate pairs are read as one character.
            val cp = text.codePointAt(i)
            // A null block or a non-letter never counts as non-Latin.
            val cat = Character.UnicodeBlock.of(cp)
            // ASCII + extended Latin = OK, the rest = worth transliterating
            if (cat != null &&
                cat != Character.UnicodeBlock.BASIC_LATIN &&
                cat != Character.UnicodeBlock.LATIN_1_SUPPLEMENT &&
                cat != Character.UnicodeBlock.LATIN_EXTENDED_A &&
                cat != Character.UnicodeBlock.LATIN_EXTENDED_B &&
                cat != Character.UnicodeBlock.GENERAL_PUNCTUATION &&
                Character.isLetter(cp)
            ) return true
            i += Character.charCount(cp)
        }
        return false
    }

    /** Returns the romanized version if applicable, else the original text. */
    fun romanize(text: String): String {
        if (text.isBlank()) return text
        if (!hasNonLatin(text)) return text
        val t = transliterator ?: return text
        // A failing transliteration returns the original text.
        return runCatching { t.transliterate(text) }.getOrDefault(text)
    }

    /** Romanizes a list of lines in one go. */
    fun romanizeLines(lines: List<String>): List<String> {
        // Blank lines need no guard here; hasNonLatin returns false for them.
        val t = transliterator ?: return lines
        return lines.map { line ->
            if (hasNonLatin(line)) runCatching { t.transliterate(line) }.getOrDefault(line)
            else line
        }
    }
}
