// Stand-in server (not the app): stands in for the app's sync backend (sync.example). POST
// /api/music-auth {email, name, avatar, device, library{liked, playlists}, stats} keeps each
// user's library by e-mail and answers it merged with what was kept before: liked songs (by id)
// and playlists (by url) are added, never removed; the newest copy of each comes first.
package standin

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class SyncBackendHost : StandInHost {
    override val hosts = setOf("sync.example")

    /** Each user's library (liked songs, playlists), keyed by lowercased e-mail. */
    private val libraries = ConcurrentHashMap<String, Pair<List<JsonElement>, List<JsonElement>>>()

    /** Merges and answers a library sync; 400 without a valid e-mail, 404 for other paths. */
    override fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST" || exchange.requestURI.path != "/api/music-auth") {
            return exchange.sendJson(obj("error" to "not found"), 404)
        }
        val body = exchange.jsonBody()
        val email = (body["email"] as? JsonPrimitive)?.content?.trim()?.lowercase()
            ?.takeIf { Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(it) }
            ?: return exchange.sendJson(obj("error" to "a valid email is required"), 400)
        val library = body["library"] as? JsonObject
        val (liked, playlists) = libraries.compute(email) { _, kept ->
            merge(library.list("liked"), kept?.first.orEmpty(), "id") to merge(library.list("playlists"), kept?.second.orEmpty(), "url")
        }!!
        exchange.sendJson(obj(
            "ok" to true,
            "user" to obj("email" to email, "name" to (body["name"] as? JsonPrimitive)?.content),
            "library" to obj("liked" to liked, "playlists" to playlists),
        ))
    }

    /** [incoming] then the [kept] entries whose [key] it lacks: nothing kept is ever dropped. */
    private fun merge(incoming: List<JsonElement>, kept: List<JsonElement>, key: String): List<JsonElement> =
        (incoming + kept).distinctBy { ((it as? JsonObject)?.get(key) as? JsonPrimitive)?.content }

    /** The array [name] of this object, empty when missing. */
    private fun JsonObject?.list(name: String): List<JsonElement> = (this?.get(name) as? JsonArray).orEmpty()
}
