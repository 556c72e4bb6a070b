// Stand-in server (not the app): stands in for YouTube Music's signed-in InnerTube pages, which
// YouTubeMusicHost hands over for a request whose Cookie carries SAPISID: `account/account_menu`
// and the library `browse` pages (FEmusic_liked_playlists, FEmusic_library_playlists,
// FEmusic_library_landing, VLLM / liked music, the account's own VL… playlists, paged by
// continuation). The Authorization header must hold `SAPISIDHASH <ts>_<sha1("<ts> <SAPISID>
// <origin>")>` for a known, unexpired SAPISID of accounts.json (`SAPISID3PHASH` of the
// __Secure-3PAPISID cookie when that is the only one), else the answer is 401. Other
// signed-in requests (search, a catalogue playlist…) are left to YouTubeMusicHost.
package standin

import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class YouTubeMusicLibrary(private val catalogue: Catalogue) {

    /**
     * Answers [endpoint] (with its JSON [body]) when the request is signed in and the page is one of
     * the library's; returns false to leave the request to the catalogue.
     */
    fun handle(exchange: HttpExchange, endpoint: String, body: JsonObject): Boolean {
        val cookies = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';')
            .associate { it.substringBefore('=').trim() to it.substringAfter('=', "").trim() }
        // SAPISID signs as SAPISIDHASH; a __Secure-3PAPISID cookie alone signs as SAPISID3PHASH.
        val (sapisid, scheme) = cookies["SAPISID"]?.let { it to "SAPISIDHASH" }
            ?: cookies["__Secure-3PAPISID"]?.let { it to "SAPISID3PHASH" } ?: return false
        val account = standInAccounts.youtubeMusic.firstOrNull { it.sapisid == sapisid && !it.expired }
        val origin = exchange.requestHeaders.getFirst("Origin") ?: "https://music.youtube.com"
        val hash = Regex("""$scheme (\d+)_([0-9a-f]{40})""").find(exchange.requestHeaders.getFirst("Authorization").orEmpty())
        if (account == null || hash == null || sha1("${hash.groupValues[1]} $sapisid $origin") != hash.groupValues[2]) {
            exchange.sendJson(obj("error" to obj("code" to 401, "message" to "Request is missing required authentication credential.", "status" to "UNAUTHENTICATED")), 401)
            return true
        }
        val browseId = (body["browseId"] as? JsonPrimitive)?.content
        val token = (body["continuation"] as? JsonPrimitive)?.content
            ?.let { runCatching { Base64.getUrlDecoder().decode(it).decodeToString() }.getOrNull() }
            ?.takeIf { it.startsWith("library:") }?.split(':')
        val answer = when {
            endpoint == "account/account_menu" -> accountMenu(account)
            endpoint != "browse" -> null
            token != null -> songs(token[1], account)?.let { obj("onResponseReceivedActions" to listOf(obj(
                "appendContinuationItemsAction" to obj("continuationItems" to rows(token[1], it, token[2].toInt())),
            ))) }
            browseId == "FEmusic_liked_playlists" -> page(obj("gridRenderer" to obj("items" to shelf(account).map(::tile))))
            browseId == "FEmusic_library_playlists" -> page(obj("musicShelfRenderer" to obj("contents" to shelf(account).map(::row))))
            browseId == "FEmusic_library_landing" -> page(obj("gridRenderer" to obj("items" to
                shelf(account).drop(1).map(::tile) + account.liked.mapNotNull(catalogue::song).map { it.artist }.distinct().map(::artistTile),
            )))
            browseId != null && (browseId == "VLLM" || account.playlists.any { "VL${it.id}" == browseId }) ->
                songs(browseId.removePrefix("VL"), account)?.let { playlistPage(browseId.removePrefix("VL"), it, account) }
            else -> null
        } ?: return false
        exchange.sendJson(answer)
        return true
    }

    /** The songs of the account's list [id]: `LM` (liked music) or one of its own playlists. */
    private fun songs(id: String, account: YouTubeMusicAccount): List<Song>? {
        val ids = if (id == "LM") account.liked else account.playlists.firstOrNull { it.id == id }?.songs ?: return null
        return ids.mapNotNull(catalogue::song)
    }

    /** The account's library playlists: liked music, its own, then the saved catalogue ones (id, title, owner). */
    private fun shelf(account: YouTubeMusicAccount): List<Triple<String, String, String>> =
        listOf(Triple("LM", "Liked Music", "Auto playlist")) +
            account.playlists.map { Triple(it.id, it.title, account.name) } +
            account.saved.mapNotNull(catalogue::playlist).map { Triple(it.id, it.title, it.owner) }

    /** The signed-in account's menu header: name, e-mail, photo. */
    private fun accountMenu(account: YouTubeMusicAccount) = obj("actions" to listOf(obj("openPopupAction" to obj("popup" to obj(
        "multiPageMenuRenderer" to obj("header" to obj("activeAccountHeaderRenderer" to obj(
            "accountName" to runs(account.name),
            "email" to runs(account.email),
            "accountPhoto" to art("a_${account.sapisid.take(6)}", 88),
        ))),
    )))))

    /** A library page: one tab holding [section]. */
    private fun page(section: JsonObject) = obj("contents" to obj("singleColumnBrowseResultsRenderer" to obj("tabs" to listOf(obj(
        "tabRenderer" to obj("selected" to true, "content" to obj("sectionListRenderer" to obj("contents" to listOf(section)))),
    )))))

    /** A playlist's page (header, first rows and a continuation when more follow). */
    private fun playlistPage(id: String, songs: List<Song>, account: YouTubeMusicAccount) = obj("contents" to obj("twoColumnBrowseResultsRenderer" to obj(
        "tabs" to listOf(obj("tabRenderer" to obj("content" to obj("sectionListRenderer" to obj("contents" to listOf(obj(
            "musicResponsiveHeaderRenderer" to obj(
                "title" to runs(shelf(account).first { it.first == id }.second),
                "straplineTextOne" to runs(account.name),
                "secondSubtitle" to runs("${songs.size} songs"),
            ),
        ))))))),
        "secondaryContents" to obj("sectionListRenderer" to obj("contents" to listOf(obj(
            "musicPlaylistShelfRenderer" to obj("playlistId" to id, "contents" to rows(id, songs, 0)),
        )))),
    )))

    /** [PAGE] track rows of [songs] from [offset], then a continuation item when more follow. */
    private fun rows(id: String, songs: List<Song>, offset: Int): List<JsonObject> {
        val rows = songs.drop(offset).take(PAGE).map { song ->
            obj("musicResponsiveListItemRenderer" to obj(
                "thumbnail" to obj("musicThumbnailRenderer" to obj("thumbnail" to art("sa_${song.album?.browseId ?: song.id}", 120))),
                "flexColumns" to listOf(song.title, song.artist.name, song.album?.title.orEmpty()).map(::column),
                "fixedColumns" to listOf(obj("musicResponsiveListItemFixedColumnRenderer" to obj(
                    "text" to runs("%d:%02d".format(song.entry.duration / 60, song.entry.duration % 60)),
                ))),
                "playlistItemData" to obj("videoId" to song.id),
            ))
        }
        if (offset + PAGE >= songs.size) return rows
        // Paging is fixed at PAGE rows. For 12 songs, offset 0 gives songs 0–4 and a token for 5,
        // offset 5 gives 5–9 and a token for 10, and offset 10 gives the last two with no token.
        val token = Base64.getUrlEncoder().encodeToString("library:$id:${offset + PAGE}".toByteArray())
        return rows + obj("continuationItemRenderer" to obj("continuationEndpoint" to obj("continuationCommand" to obj("token" to token))))
    }

    /** A grid tile opening playlist `VL<id>`. */
    private fun tile(entry: Triple<String, String, String>) = obj("musicTwoRowItemRenderer" to obj(
        "thumbnailRenderer" to obj("musicThumbnailRenderer" to obj("thumbnail" to art("sa_${entry.first}", 226))),
        "title" to runs(entry.second),
        "subtitle" to runs("Playlist • ${entry.third}"),
        "navigationEndpoint" to browse("VL${entry.first}"),
    ))

    /** A list row opening playlist `VL<id>`. */
    private fun row(entry: Triple<String, String, String>) = obj("musicResponsiveListItemRenderer" to obj(
        "thumbnail" to obj("musicThumbnailRenderer" to obj("thumbnail" to art("sa_${entry.first}", 120))),
        "flexColumns" to listOf(column(entry.second), column("Playlist • ${entry.third}")),
        "navigationEndpoint" to browse("VL${entry.first}"),
    ))

    /** A grid tile opening an artist's channel. */
    private fun artistTile(artist: ArtistEntry) = obj("musicTwoRowItemRenderer" to obj(
        "thumbnailRenderer" to obj("musicThumbnailRenderer" to obj("thumbnail" to art("sa_${artist.id}", 226))),
        "title" to runs(artist.name),
        "subtitle" to runs("Artist"),
        "navigationEndpoint" to browse(artist.id),
    ))

    private fun browse(id: String) = obj("browseEndpoint" to obj("browseId" to id))

    private fun column(text: String) = obj("musicResponsiveListItemFlexColumnRenderer" to obj("text" to runs(text)))

    private fun runs(text: String) = obj("runs" to listOf(obj("text" to text)))

    private fun art(key: String, size: Int) = obj("thumbnails" to listOf(
        obj("url" to "https://lh3.googleusercontent.com/$key=w$size-h$size-l90-rj", "width" to size, "height" to size),
    ))

    private fun sha1(text: String) = MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        private const val PAGE = 5
    }
}
