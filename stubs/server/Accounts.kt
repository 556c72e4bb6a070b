// Stand-in server (not the app): the listeners' accounts the account stand-ins answer for, read from
// accounts.json beside the catalogue: Google accounts with their access tokens, YouTube Music
// accounts (their SAPISID cookie and library) and Spotify accounts (their sp_dc cookie, liked
// songs and playlists). Songs are catalogue ids.
package standin

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class AccountsFile(
    val google: List<GoogleAccount>,
    val youtubeMusic: List<YouTubeMusicAccount>,
    val spotify: List<SpotifyAccount>,
)

/** A Google account and the access token the device's Play services holds for it. */
@Serializable
class GoogleAccount(val id: String, val email: String, val name: String, val picture: String, val token: String)

/** A YouTube Music account: its SAPISID cookie, liked songs, own playlists and saved catalogue playlists. */
@Serializable
class YouTubeMusicAccount(
    val name: String,
    val email: String,
    val sapisid: String,
    val expired: Boolean = false,
    val liked: List<String>,
    val playlists: List<OwnPlaylist>,
    val saved: List<String>,
)

/** A playlist the YouTube Music account made itself (private: only its owner's cookie reads it). */
@Serializable
class OwnPlaylist(val id: String, val title: String, val songs: List<String>)

/** A Spotify account: its sp_dc cookie, liked songs and playlists (in its library's order). */
@Serializable
class SpotifyAccount(
    val id: String,
    val name: String,
    val spDc: String,
    val expired: Boolean = false,
    val liked: List<String>,
    val playlists: List<SpotifyPlaylist>,
)

/**
 * A Spotify playlist; [songs] are catalogue ids, or `local:<title>` / `episode:<title>` for a local
 * file or a podcast episode. A [folder] groups it in the owner's library.
 */
@Serializable
class SpotifyPlaylist(val id: String, val name: String, val public: Boolean, val songs: List<String>, val folder: String? = null)

/** The accounts of `stubs/server/accounts.json` (beside the catalogue, from the server's working directory). */
val standInAccounts: AccountsFile by lazy {
    Json { ignoreUnknownKeys = true }.decodeFromString(
        AccountsFile.serializer(),
        File(System.getProperty("standin.accounts") ?: "stubs/server/accounts.json").readText(),
    )
}
