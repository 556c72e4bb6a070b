// Stand-in server (not the app): stands in for YouTube's image and audio hosts and Spotify's image
// host. Thumbnails of i.ytimg.com (/vi/<id>/<name>.jpg), lh3.googleusercontent.com
// (/<key>=w<W>-h<H>...) and i.scdn.co (/image/<id>, 640 square) are small PNGs drawn from the URL;
// rr1---sn-standin.googlevideo.com/videoplayback?id=<id>&expire=<unix> is a WAV tone (16-bit PCM)
// whose pitch depends on the id.
package standin

import com.sun.net.httpserver.HttpExchange
import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

class MediaHost : StandInHost {
    override val hosts = setOf(IMAGES, ART, SPOTIFY_IMAGES, AUDIO)
    private val images = ConcurrentHashMap<String, ByteArray>()

    /** Thumbnails for the image hosts, audio for the stream host (403 once `expire` has passed). */
    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when (exchange.host) {
            IMAGES -> {
                // The wide thumbnails are 320x180 here and all others 160x120. The real
                // i.ytimg.com serves larger images, for example 1280x720 for hq720 and
                // maxresdefault.
                val wide = path.endsWith("hq720.jpg") || path.contains("maxres")
                exchange.sendPng(path.substringBeforeLast('/'), if (wide) 320 else 160, if (wide) 180 else 120)
            }
            ART -> {
                val size = Regex("""=w(\d+)-h(\d+)""").find(path)?.groupValues
                // Sizes are held to 16–544 pixels here, whereas the real host serves larger sizes
                // when they are asked for.
                val width = size?.get(1)?.toIntOrNull()?.coerceIn(16, 544) ?: 544
                val height = size?.get(2)?.toIntOrNull()?.coerceIn(16, 544) ?: width
                exchange.sendPng(path.substringBefore('='), width, height)
            }
            SPOTIFY_IMAGES -> exchange.sendPng(path, 640, 640)
            else -> {
                val query = exchange.query()
                val id = query["id"]
                val expire = query["expire"]?.toLongOrNull() ?: 0
                when {
                    path != "/videoplayback" || id == null -> exchange.sendText(404, "no stream")
                    expire < System.currentTimeMillis() / 1000 -> exchange.sendText(403, "expired")
                    else -> exchange.sendRanged("audio/wav", wav(id))
                }
            }
        }
    }

    /** Sends a [width] x [height] PNG: a diagonal gradient between two colours picked from [key]. */
    private fun HttpExchange.sendPng(key: String, width: Int, height: Int) {
        val png = images.getOrPut("$key $width $height") {
            val hash = key.hashCode()
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply {
                paint = GradientPaint(0f, 0f, Color(hash or 0x404040), width.toFloat(), height.toFloat(), Color(hash.inv() or 0x202020))
                fillRect(0, 0, width, height)
                dispose()
            }
            ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
        send(200, "image/png", png)
    }

    companion object {
        const val IMAGES = "i.ytimg.com"
        const val ART = "lh3.googleusercontent.com"
        const val SPOTIFY_IMAGES = "i.scdn.co"
        const val AUDIO = "rr1---sn-standin.googlevideo.com"
        const val SAMPLE_RATE = 8000
        const val SECONDS = 4

        /** Bytes of every generated WAV. */
        const val WAV_BYTES = 44 + SAMPLE_RATE * SECONDS * 2

        /** A mono 16-bit PCM WAV: [SECONDS] seconds of a sine between 220 and 660 Hz chosen by [id]. */
        fun wav(id: String): ByteArray {
            val samples = SAMPLE_RATE * SECONDS
            val pitch = 220 + abs(id.hashCode() % 440)
            val out = ByteBuffer.allocate(WAV_BYTES).order(ByteOrder.LITTLE_ENDIAN)
            out.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
            out.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort(2).putShort(16)
            out.put("data".toByteArray()).putInt(samples * 2)
            for (i in 0 until samples) out.putShort((sin(2 * PI * pitch * i / SAMPLE_RATE) * 8000).toInt().toShort())
            return out.array()
        }
    }
}
