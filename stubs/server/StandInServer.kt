// Stand-in server (not the app): one HTTPS program answering, by the request's Host header, for
// every outside host the app calls (YouTube / YouTube Music, their images and audio, lrclib.net,
// and the hosts later files add). Run as its own process:
//   java -cp <test classpath> standin.StandInServerKt <port> <keystore.p12> <catalogue.json>
// It prints "READY <port>" once it listens on 127.0.0.1, logs "REQ <method> <host><path>" per request,
// and with -Dstandin.watchStdin=true it stops when its standard input closes.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One stood-in service: the host names it answers for and how it answers. */
interface StandInHost {
    val hosts: Set<String>

    /** Answers [exchange], whose Host is one of [hosts]. */
    fun handle(exchange: HttpExchange)
}

/** Every stood-in service; a new host is one more entry here. */
fun standInHosts(catalogue: Catalogue): List<StandInHost> = listOf(
    YouTubeMusicHost(catalogue),
    MediaHost(),
    LrcLibHost(catalogue),
    TranslateHost(),
    GoogleApisHost(),
    SyncBackendHost(),
    SpotifyHost(catalogue),
    DownloadsHost(File("stubs/server/releases.json")),
    NtfyHost(),
)

/**
 * Starts the server on <args[3]> (a loopback address, 127.0.0.1 by default), port <args[0]>, with the
 * key in <args[1]> and the catalogue in <args[2]>.
 */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 443
    val keystore = File(args.getOrNull(1) ?: "target/standin/server.p12")
    val catalogue = Catalogue.load(File(args.getOrNull(2) ?: "stubs/server/catalogue.json"))
    val password = "changeit".toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password) } }
    val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
    val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    val byHost = standInHosts(catalogue).flatMap { host -> host.hosts.map { it to host } }.toMap()
    val address = args.getOrNull(3)?.let(InetAddress::getByName) ?: InetAddress.getLoopbackAddress()
    val server = HttpsServer.create(InetSocketAddress(address, port), 0)
    server.httpsConfigurator = HttpsConfigurator(tls)
    server.executor = Executors.newCachedThreadPool()
    server.createContext("/") { exchange -> route(exchange, byHost) }
    server.start()
    println("READY ${server.address.port}")
    System.out.flush()
    if (System.getProperty("standin.watchStdin") == "true") {
        while (System.`in`.read() != -1) Unit
        server.stop(0)
        exitProcess(0)
    }
}

/** Hands [exchange] to the service of its Host; 404 for an unknown host, 500 when the service throws. */
private fun route(exchange: HttpExchange, byHost: Map<String, StandInHost>) {
    val host = exchange.host
    println("REQ ${exchange.requestMethod} $host${exchange.requestURI}")
    System.out.flush()
    runCatching {
        byHost[host]?.handle(exchange) ?: exchange.sendText(404, "no stand-in for $host")
    }.onFailure { error ->
        println("ERR $host${exchange.requestURI}: $error")
        runCatching { exchange.sendText(500, error.toString()) }
    }
    exchange.close()
}

/** The request's host name, lowercased, without a port. */
val HttpExchange.host: String
    get() = requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()

/** The query parameters, decoded (the first value of each name). */
fun HttpExchange.query(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
        decode(pair.substringBefore('=')) to decode(pair.substringAfter('=', ""))
    }

/** [text] URL-decoded as UTF-8. */
private fun decode(text: String) = URLDecoder.decode(text, Charsets.UTF_8)

private val requestJson = Json { ignoreUnknownKeys = true }

/** The request body as a JSON object (empty when it is missing or not an object). */
fun HttpExchange.jsonBody(): JsonObject =
    runCatching { requestJson.parseToJsonElement(requestBody.readBytes().decodeToString()) as? JsonObject }.getOrNull()
        ?: JsonObject(emptyMap())

/** Sends [bytes] as the whole answer with status [code]. */
fun HttpExchange.send(code: Int, contentType: String, bytes: ByteArray) {
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

/** Sends [text] as plain text with status [code]. */
fun HttpExchange.sendText(code: Int, text: String) = send(code, "text/plain; charset=utf-8", text.toByteArray())

/** Sends [element] as JSON with status [code]. */
fun HttpExchange.sendJson(element: JsonElement, code: Int = 200) =
    send(code, "application/json; charset=utf-8", element.toString().toByteArray())

/** Sends [bytes], honouring a `Range: bytes=a-[b]` request with a 206 partial answer. */
fun HttpExchange.sendRanged(contentType: String, bytes: ByteArray) {
    val range = Regex("""bytes=(\d+)-(\d*)""").find(requestHeaders.getFirst("Range").orEmpty())
    responseHeaders.set("Accept-Ranges", "bytes")
    if (range == null) return send(200, contentType, bytes)
    val from = range.groupValues[1].toInt().coerceAtMost(bytes.size)
    val to = (range.groupValues[2].toIntOrNull() ?: (bytes.size - 1)).coerceAtMost(bytes.size - 1)
    responseHeaders.set("Content-Range", "bytes $from-$to/${bytes.size}")
    send(206, contentType, bytes.copyOfRange(from, maxOf(from, to + 1)))
}

/** Kotlin values (String, Number, Boolean, List, Map, Pair list, JsonElement, null) as JSON. */
fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to json(v) })
    is List<*> -> JsonArray(value.map(::json))
    else -> JsonPrimitive(value.toString())
}

/** A JSON object of [pairs]; entries whose value is null are left out. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { (k, v) -> k to json(v) })
