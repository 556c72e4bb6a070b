// Stand-in for NewPipe Extractor's downloader contract (org.schabi.newpipe.extractor.downloader):
// the abstract Downloader the app implements (NewPipeDownloader) and its Request / Response.
package org.schabi.newpipe.extractor.downloader

/** Sends the extractor's HTTP requests; the app supplies the implementation. */
abstract class Downloader {
    /** Sends [request] and returns the answer; throws IOException when the exchange fails. */
    abstract fun execute(request: Request): Response
}

/** An HTTP request: method, URL, headers (name to values) and an optional body. */
class Request(
    private val httpMethod: String,
    private val url: String,
    private val headers: Map<String, List<String>>,
    private val dataToSend: ByteArray?,
) {
    /** The HTTP method, e.g. "POST". */
    fun httpMethod(): String = httpMethod

    /** The full URL. */
    fun url(): String = url

    /** Header names and their values. */
    fun headers(): Map<String, List<String>> = headers

    /** The request body, null when there is none. */
    fun dataToSend(): ByteArray? = dataToSend
}

/** An HTTP answer: status and body text (the status message, headers and final URL are not kept). */
class Response(
    private val responseCode: Int,
    responseMessage: String,
    responseHeaders: Map<String, List<String>>,
    private val responseBody: String?,
    latestUrl: String,
) {
    /** The HTTP status code. */
    fun responseCode(): Int = responseCode

    /** The body as text, empty when there was none. */
    fun responseBody(): String = responseBody.orEmpty()
}
