// Stand-in server (not the app): stands in for www.googleapis.com — the OAuth user info
// (GET /oauth2/v2/userinfo) of the account a Bearer token belongs to, and
// Google Drive's app-data folder (list with q=name='…' and spaces=appDataFolder, create by POST
// /drive/v3/files, upload by PATCH /upload/drive/v3/files/<id>?uploadType=media, download by GET
// /drive/v3/files/<id>?alt=media). Files are kept in memory, per account.
package standin

import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

class GoogleApisHost : StandInHost {
    override val hosts = setOf("www.googleapis.com")

    /** A Drive file: its name, whether it sits in the app-data folder, and its content. */
    private class DriveFile(val id: String, val name: String, val appData: Boolean, @Volatile var content: ByteArray = ByteArray(0))

    /** Each account's files by id, keyed by the account's email. */
    private val drives = ConcurrentHashMap<String, MutableMap<String, DriveFile>>()

    /** Answers for the account of the request's Bearer token; 401 without a known token. */
    override fun handle(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val account = standInAccounts.google.firstOrNull { it.token == token }
            ?: return exchange.sendJson(error(401, "Request had invalid authentication credentials."), 401)
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val files = drives.getOrPut(account.email) { ConcurrentHashMap() }
        when {
            method == "GET" && path == "/oauth2/v2/userinfo" -> exchange.sendJson(obj(
                "id" to account.id, "email" to account.email, "verified_email" to true, "name" to account.name,
                "given_name" to account.name.substringBefore(' '), "family_name" to account.name.substringAfter(' '),
                "picture" to account.picture,
            ))
            method == "GET" && path == "/drive/v3/files" -> list(exchange, files)
            method == "POST" && path == "/drive/v3/files" -> {
                val body = exchange.jsonBody()
                val name = (body["name"] as? JsonPrimitive)?.content ?: "Untitled"
                val appData = (body["parents"] as? JsonArray)?.any { (it as? JsonPrimitive)?.content == "appDataFolder" } == true
                val file = DriveFile(UUID.randomUUID().toString().replace("-", ""), name, appData)
                files[file.id] = file
                exchange.sendJson(metadata(file))
            }
            else -> {
                val id = path.removePrefix("/upload").removePrefix("/drive/v3/files/").takeIf { it != path && '/' !in it }
                val file = id?.let(files::get)
                    ?: return exchange.sendJson(error(404, "File not found: $id."), 404)
                when {
                    method == "PATCH" && path.startsWith("/upload/") -> {
                        // The body is stored whole, whatever uploadType says. Drive itself parses
                        // multipart uploads and runs resumable ones as sessions.
                        file.content = exchange.requestBody.readBytes()
                        exchange.sendJson(metadata(file))
                    }
                    method == "GET" && exchange.query()["alt"] == "media" -> exchange.send(200, "application/json", file.content)
                    else -> exchange.sendJson(error(405, "Method not allowed"), 405)
                }
            }
        }
    }

    /**
     * files.list: the files of the asked space (`spaces=appDataFolder`, else the visible drive)
     * that meet every `name='…'` / `trashed=false` term of `q` joined by `and`.
     */
    private fun list(exchange: HttpExchange, files: Map<String, DriveFile>) {
        val query = exchange.query()
        val appData = query["spaces"]?.split(',')?.contains("appDataFolder") == true
        val terms = query["q"].orEmpty().split(Regex("\\s+and\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
        val found = files.values.filter { file ->
            file.appData == appData && terms.all { term ->
                val name = Regex("""^name\s*=\s*'(.*)'$""").find(term)?.groupValues?.get(1)
                when {
                    name != null -> file.name == name.replace("\\'", "'")
                    // Any other kind of term matches no file here, although Drive's query language
                    // has many more terms.
                    term.replace(" ", "") == "trashed=false" -> true
                    else -> false
                }
            }
        }
        // Only files(id) narrows the answer. Drive returns just the fields that `fields` names.
        val idsOnly = query["fields"]?.contains("files(id)") == true
        exchange.sendJson(obj("files" to found.map { if (idsOnly) obj("id" to it.id) else metadata(it) }))
    }

    /** A file's metadata as Drive answers it. */
    private fun metadata(file: DriveFile) = obj("kind" to "drive#file", "id" to file.id, "name" to file.name, "mimeType" to "application/json")

    /** Google's error body. */
    private fun error(code: Int, message: String) = obj("error" to obj("code" to code, "message" to message))
}
