// Stand-in server (not the app): stands in for ntfy.sh, the relay of listen-together sessions and
// collaborative playlists. It keeps every topic's messages in memory: POST (or PUT) /<topic> with
// the message as the body publishes it (a body over 4096 bytes becomes an attachment served at
// /file/<id>, as ntfy does); GET /<topic>/json?poll=1&since=all|<unix time>|<message id> answers the
// cached messages, one JSON event a line, and closes; GET /<topic>/json streams: an "open" event,
// the messages `since` asks for, then each new message as it is published (a "keepalive" event
// after 45 s of quiet) until the client goes away.
package standin

import com.sun.net.httpserver.HttpExchange
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class NtfyHost : StandInHost {
    override val hosts = setOf("ntfy.sh")

    /** One topic: its messages in publishing order and the queues of its live subscribers. */
    private class Topic {
        val messages = mutableListOf<JsonObject>()
        val subscribers = mutableListOf<LinkedBlockingQueue<JsonObject>>()
    }

    private val topics = ConcurrentHashMap<String, Topic>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val random = SecureRandom()

    /** Routes publish, poll, subscribe and attachment downloads; anything else is 404. */
    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val parts = path.trim('/').split('/')
        val topic = parts[0].takeIf { TOPIC.matches(it) }
        when {
            parts.size == 2 && parts[0] == "file" -> files[parts[1].substringBefore('.')]
                ?.let { exchange.send(200, "text/plain; charset=utf-8", it) } ?: exchange.sendText(404, "no such file")
            topic == null -> exchange.sendText(404, "not found")
            // Headers such as Title, Priority or Tags are ignored here and only the body is kept,
            // whereas ntfy adds them to the message.
            parts.size == 1 && exchange.requestMethod in setOf("POST", "PUT") ->
                exchange.sendJson(publish(topic, exchange.requestBody.readBytes()))
            parts.size == 2 && parts[1] == "json" && exchange.requestMethod == "GET" -> {
                val query = exchange.query()
                if (query["poll"] in setOf("1", "true", "yes")) {
                    val lines = backlog(topic, query["since"]).joinToString("") { "$it\n" }
                    exchange.send(200, "application/x-ndjson; charset=utf-8", lines.toByteArray())
                } else {
                    stream(exchange, topic, query["since"])
                }
            }
            else -> exchange.sendText(404, "not found")
        }
    }

    /** Stores [body] as a new message of [topic], hands it to the live subscribers and returns it. */
    private fun publish(topic: String, body: ByteArray): JsonObject {
        val id = newId()
        val time = System.currentTimeMillis() / 1000
        val message = if (body.size <= MESSAGE_LIMIT) {
            event(id, time, "message", topic, "message" to body.decodeToString())
        } else {
            files[id] = body
            event(
                id, time, "message", topic, "message" to "You received a file: attachment.txt",
                "attachment" to obj("name" to "attachment.txt", "type" to "text/plain; charset=utf-8",
                    "size" to body.size, "url" to "https://ntfy.sh/file/$id.txt"),
            )
        }
        val entry = topics.computeIfAbsent(topic) { Topic() }
        synchronized(entry) {
            // Messages stay for as long as the server runs, whereas ntfy.sh drops cached messages
            // after about twelve hours.
            entry.messages += message
            entry.subscribers.forEach { it.put(message) }
        }
        return message
    }

    /** The messages of [topic] that [since] asks for: "all", those from a unix time, or those after an id; none without it. */
    private fun backlog(topic: String, since: String?): List<JsonObject> {
        val entry = topics[topic] ?: return emptyList()
        val messages = synchronized(entry) { entry.messages.toList() }
        return when {
            since == null || since == "none" -> emptyList()
            since == "all" -> messages
            since.all(Char::isDigit) -> messages.filter { (it["time"] as JsonPrimitive).content.toLong() >= since.toLong() }
            else -> messages.dropWhile { (it["id"] as JsonPrimitive).content != since }.drop(1)
        }
    }

    /** Streams [topic] to the client of [exchange] until it goes away (a write fails). */
    private fun stream(exchange: HttpExchange, topic: String, since: String?) {
        val queue = LinkedBlockingQueue<JsonObject>()
        val entry = topics.computeIfAbsent(topic) { Topic() }
        val earlier = synchronized(entry) {
            entry.subscribers += queue
            backlog(topic, since)
        }
        try {
            exchange.responseHeaders.set("Content-Type", "application/x-ndjson; charset=utf-8")
            exchange.sendResponseHeaders(200, 0)
            val out = exchange.responseBody
            fun write(event: JsonObject) {
                out.write("$event\n".toByteArray())
                out.flush()
            }
            write(event(newId(), System.currentTimeMillis() / 1000, "open", topic))
            earlier.forEach(::write)
            while (true) {
                write(queue.poll(KEEPALIVE_SECONDS, TimeUnit.SECONDS)
                    ?: event(newId(), System.currentTimeMillis() / 1000, "keepalive", topic))
            }
        } catch (_: IOException) {
            // The subscriber closed the connection.
        } finally {
            synchronized(entry) { entry.subscribers -= queue }
        }
    }

    /** An ntfy event: id, time, event type, topic and [fields]. */
    private fun event(id: String, time: Long, type: String, topic: String, vararg fields: Pair<String, Any?>) =
        obj("id" to id, "time" to time, "event" to type, "topic" to topic, *fields)

    /** A new 12-character message id. */
    private fun newId() = (1..12).map { ID_CHARS[random.nextInt(ID_CHARS.length)] }.joinToString("")

    private companion object {
        val TOPIC = Regex("[-_A-Za-z0-9]{1,64}")
        const val ID_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        const val MESSAGE_LIMIT = 4096
        const val KEEPALIVE_SECONDS = 45L
    }
}
