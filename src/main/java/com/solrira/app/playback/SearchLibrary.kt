package com.solrira.app.playback

import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.solrira.app.data.YouTube
import kotlinx.coroutines.CancellationException

/**
 * Search Browser Tree. Results are stored in the library tree and announced via
 * notifySearchResultChanged(); a failed search counts as no results.
 */
internal suspend fun searchLibrary(
    query: String,
    session: MediaLibraryService.MediaLibrarySession,
    browser: MediaSession.ControllerInfo,
    params: MediaLibraryService.LibraryParams?,
): LibraryResult<Void> {
    // Any other Throwable from the search becomes an empty list, so a failed search is still stored
    // and announced with zero results; cancellation ends the call.
    val results = try { YouTube.searchSongs(query) } catch (e: CancellationException) { throw e } catch (_: Throwable) { emptyList() }
    // Results are stored before the notification, so a browser that reacts to the count can read
    // them.
    LibraryTree.storeSearch(query, results)
    session.notifySearchResultChanged(browser, query, results.size, params)
    return LibraryResult.ofVoid()
}
