package com.solrira.app.data

import android.icu.text.Transliterator
import android.os.Build

/**
 * Translittération en alphabet latin des paroles non latines (CJK, etc.).
 * Utilise `android.icu.text.Transliterator`, disponible à partir d'Android Q ;
 * en dessous, aucune translittération n'est faite.
 */
object LyricsRomanizer {
    /**
     * Resolved once on first use; stays null below Q or if neither ID loads.
     */
    private val transliterator: Transliterator? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                // "Latin-ASCII" retire les diacritiques produits par
                // "Any-Latin" (hàoyǒu → haoyou).
                Transliterator.getInstance("Any-Latin; Latin-ASCII")
            }.getOrElse {
                // Fallback when the compound ID fails, so output may keep diacritics.
                runCatching { Transliterator.getInstance("Any-Latin") }.getOrNull()
            }
        } else null
    }

    /** True si la chaîne contient au moins une lettre hors des blocs latins
     *  et de la ponctuation générale. On skip la translit si déjà latin. */
    fun hasNonLatin(text: String): Boolean {
        var i = 0
        while (i < text.length) {
            // Steps by code point so surrogate pairs are read as one character.
            val cp = text.codePointAt(i)
            // A null block or a non-letter never counts as non-Latin.
            val cat = Character.UnicodeBlock.of(cp)
            // ASCII + Latin étendu = OK, le reste = translit utile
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

    /** Renvoie la version romanisée si applicable, sinon le texte original. */
    fun romanize(text: String): String {
        if (text.isBlank()) return text
        if (!hasNonLatin(text)) return text
        val t = transliterator ?: return text
        // A failing transliteration returns the original text.
        return runCatching { t.transliterate(text) }.getOrDefault(text)
    }

    /** Romanise une liste de lignes en bloc. */
    fun romanizeLines(lines: List<String>): List<String> {
        // Blank lines need no guard here; hasNonLatin returns false for them.
        val t = transliterator ?: return lines
        return lines.map { line ->
            if (hasNonLatin(line)) runCatching { t.transliterate(line) }.getOrDefault(line)
            else line
        }
    }
}
