// Stand-in server (not the app): a plain stand-in for Google's translate endpoint
// (clients5.google.com). Machine translation can't be rebuilt here, so it translates nothing:
// POST /translate_a/t?client=dict-chrome-ex&sl=auto&tl=<language> with the form field q answers in
// the endpoint's own format, [["<the lines it was sent>", "<detected source language>"]], the
// language detected from the script most of the text's letters are written in.
package standin

import com.sun.net.httpserver.HttpExchange
import java.lang.Character.UnicodeScript
import java.net.URLDecoder

class TranslateHost : StandInHost {
    override val hosts = setOf("clients5.google.com")

    /** Answers a translate request with the text it was sent and its detected language; 400 without q, 404 elsewhere. */
    override fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST" || exchange.requestURI.path != "/translate_a/t") return exchange.sendText(404, "not found")
        val form = exchange.requestBody.readBytes().decodeToString().split('&').associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        val text = form["q"] ?: return exchange.sendText(400, "q is required")
        exchange.sendJson(json(listOf(listOf(text, detect(text)))))
    }

    /** The language of [text] by the script of most of its letters (Latin, and anything unknown, is English). */
    private fun detect(text: String): String {
        val scripts = text.codePoints().toArray().filter(Character::isLetter).map(UnicodeScript::of)
        if (scripts.any { it == UnicodeScript.HIRAGANA || it == UnicodeScript.KATAKANA }) return "ja"
        val script = scripts.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
        return languages[script] ?: "en"
    }

    private val languages = mapOf(
        UnicodeScript.HANGUL to "ko",
        UnicodeScript.HAN to "zh-CN",
        UnicodeScript.CYRILLIC to "ru",
        UnicodeScript.GREEK to "el",
        UnicodeScript.ARABIC to "ar",
        UnicodeScript.HEBREW to "iw",
        UnicodeScript.THAI to "th",
        UnicodeScript.DEVANAGARI to "hi",
    )
}
