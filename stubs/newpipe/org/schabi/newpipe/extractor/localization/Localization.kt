// Stand-in for NewPipe Extractor's Localization and ContentCountry
// (org.schabi.newpipe.extractor.localization).
package org.schabi.newpipe.extractor.localization

import java.util.Locale

/** A language and optional country, sent as InnerTube's `hl`. */
class Localization(val languageCode: String, val countryCode: String? = null) {
    companion object {
        /** The language and country of [locale]; "en" when the locale has no language. */
        @JvmStatic
        fun fromLocale(locale: Locale): Localization =
            Localization(locale.language.ifBlank { "en" }, locale.country.ifBlank { null })
    }
}

/** The country content is picked for, sent as InnerTube's `gl`. */
class ContentCountry(val countryCode: String)
