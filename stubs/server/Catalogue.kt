// Stand-in server (not the app): the music catalogue it answers from, read from catalogue.json.
// Stands in for the catalogue of YouTube Music and lrclib.net: artists, albums, songs, music videos,
// playlists and lyrics, and the word matching their searches use.
package standin

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class CatalogueFile(val artists: List<ArtistEntry>, val playlists: List<PlaylistEntry>)

@Serializable
class ArtistEntry(
    val id: String,
    val name: String,
    val genre: String,
    val subscribers: Long,
    val albums: List<AlbumEntry>,
    val videos: List<SongEntry> = emptyList(),
)

@Serializable
class AlbumEntry(val id: String, val browseId: String, val title: String, val year: Int, val songs: List<SongEntry>)

/** A song; [lyricsOn] names the services ("lrclib", "youtube") whose catalogue holds its lyrics. */
@Serializable
class SongEntry(
    val id: String,
    val title: String,
    val duration: Int,
    val synced: String? = null,
    val plain: String? = null,
    val lyricsOn: List<String> = listOf("lrclib", "youtube"),
)

@Serializable
class PlaylistEntry(val id: String, val title: String, val owner: String, val songs: List<String>)

/** A song or music video with its artist and (for songs) album. */
class Song(val entry: SongEntry, val artist: ArtistEntry, val album: AlbumEntry?) {
    val id get() = entry.id
    val title get() = entry.title
    val isVideo get() = album == null

    /** The song's text its searches match: title, artist, album and genre. */
    val words get() = "$title ${artist.name} ${album?.title.orEmpty()} ${artist.genre}"

    /** Plain lyrics: the given ones, or the synced ones without their time tags. */
    val plainLyrics: String?
        get() = entry.plain ?: entry.synced?.lines()?.joinToString("\n") { it.replace(Regex("""^\[[\d:.]+]\s*"""), "") }
}

/** The catalogue, with lookups by id and a word search; albums released while it runs join it. */
class Catalogue(file: CatalogueFile) {
    val artists = file.artists
    val playlists = file.playlists
    private val listedAlbums = artists.flatMap { artist -> artist.albums.map { it to artist } }
    private val listedSongs = artists.flatMap { artist ->
        artist.albums.flatMap { album -> album.songs.map { Song(it, artist, album) } } + artist.videos.map { Song(it, artist, null) }
    }
    private val songsById = listedSongs.associateBy { it.id }
    private val releasedAlbums = CopyOnWriteArrayList<Pair<AlbumEntry, ArtistEntry>>()
    private val releasedSongs = CopyOnWriteArrayList<Song>()

    /** The albums with their artists: the file's, then the released ones. */
    val albums get() = listedAlbums + releasedAlbums

    /** How many albums have been released since the start or the last withdrawal. */
    val releases get() = releasedAlbums.size

    /** Every song and video: the file's, then the released albums' songs. */
    val songs get() = listedSongs + releasedSongs

    /** Adds [album] of [artist], released now, with its songs. */
    fun release(album: AlbumEntry, artist: ArtistEntry) {
        releasedSongs += album.songs.map { Song(it, artist, album) }
        releasedAlbums += album to artist
    }

    /** Withdraws every released album and its songs. */
    fun withdrawReleases() {
        releasedAlbums.clear()
        releasedSongs.clear()
    }

    /** The song or video with [id], null when there is none. */
    fun song(id: String): Song? = songsById[id] ?: releasedSongs.firstOrNull { it.id == id }

    /** The album whose playlist id or browse id is [id]. */
    fun album(id: String): Pair<AlbumEntry, ArtistEntry>? = albums.firstOrNull { it.first.id == id || it.first.browseId == id }

    /** The playlist with [id]. */
    fun playlist(id: String): PlaylistEntry? = playlists.firstOrNull { it.id == id }

    /** The catalogue songs of [playlist], in its order. */
    fun songsOf(playlist: PlaylistEntry): List<Song> = playlist.songs.mapNotNull(::song)

    /** The songs of [album]. */
    fun songsOf(album: AlbumEntry): List<Song> = album.songs.mapNotNull { song(it.id) }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** Reads the catalogue from [file]. */
        fun load(file: File): Catalogue = Catalogue(json.decodeFromString(CatalogueFile.serializer(), file.readText()))

        /** Lowercase words of [text] (letters and digits). */
        fun words(text: String): List<String> = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

        /**
         * The [items] whose text has, as words or word starts, at least half the query's words
         * (all of them with [all]); the best matches first, catalogue order among equals.
         */
        fun <T> match(query: String, items: List<T>, all: Boolean = false, text: (T) -> String): List<T> {
            val wanted = words(query).distinct()
            if (wanted.isEmpty()) return emptyList()
            val needed = if (all) wanted.size else (wanted.size + 1) / 2
            return items.map { item ->
                val have = words(text(item))
                item to wanted.count { w -> have.any { it.startsWith(w) } }
            }.filter { it.second >= needed }.sortedByDescending { it.second }.map { it.first }
        }
    }
}
