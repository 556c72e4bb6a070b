package com.solrira.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrira.app.SolriRaApp
import com.solrira.app.data.Artist
import com.solrira.app.data.PlaylistRef
import com.solrira.app.data.SearchResults
import com.solrira.app.data.Suggestions
import com.solrira.app.data.searchAll
import com.solrira.app.data.suggestionsFor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A page pushed over the search screen: an artist's page or a playlist / album page. */
sealed interface SearchPage {
    data class OfArtist(val artist: Artist) : SearchPage
    data class OfPlaylist(val ref: PlaylistRef) : SearchPage
}

/**
 * The search tab's state: the typed [query], the [suggestions] for it, the [results] of the last
 * submitted search, the recent searches, and [pages], the stack of artist / playlist pages shown
 * over the search (the top one is shown).
 */
class SearchViewModel : ViewModel() {
    /** Pages opened over the search, oldest first; the last one is on screen. */
    val pages = mutableStateListOf<SearchPage>()

    var query by mutableStateOf("")
        private set

    /** The query whose results are shown, or null while only typing. */
    var submitted by mutableStateOf<String?>(null)
        private set

    var suggestions by mutableStateOf<Suggestions?>(null)
        private set

    var results by mutableStateOf<SearchResults?>(null)
        private set

    var loading by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    /** Recent searches, newest first, as kept by [SolriRaApp.searchHistory]. */
    var recent by mutableStateOf(SolriRaApp.searchHistory.all())
        private set

    private var suggestJob: Job? = null
    private var searchJob: Job? = null

    /** Pushes [page] on top of the search. */
    fun open(page: SearchPage) {
        pages.add(page)
    }

    /** Pops the top page; returns false when there was none. */
    fun back(): Boolean = pages.removeLastOrNull() != null

    /**
     * Takes the typed text. Once typing pauses (250 ms) the suggestions for it are fetched; a blank
     * query clears suggestions and results.
     */
    fun onQueryChange(text: String) {
        query = text
        suggestJob?.cancel()
        if (text.isBlank()) {
            suggestions = null
            submitted = null
            results = null
            error = null
            searchJob?.cancel()
            loading = false
            return
        }
        suggestJob = viewModelScope.launch {
            delay(250)
            val fetched = runCatching { suggestionsFor(text.trim()) }
            // A cancelled fetch (newer text typed) must not overwrite newer suggestions.
            fetched.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            suggestions = fetched.getOrNull()
        }
    }

    /**
     * Searches for [text]: records it in the recent searches and loads songs, artists, playlists
     * and albums for it. A newer search cancels an older one still running.
     */
    fun search(text: String) {
        val q = text.trim()
        if (q.isEmpty()) return
        query = q
        submitted = q
        suggestJob?.cancel()
        SolriRaApp.searchHistory.add(q)
        recent = SolriRaApp.searchHistory.all()
        searchJob?.cancel()
        results = null
        error = null
        loading = true
        searchJob = viewModelScope.launch {
            val found = runCatching { coroutineScope { searchAll(q) } }
            found.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            results = found.getOrNull()
            error = found.exceptionOrNull()?.let { it.message ?: "Couldn't search right now" }
            loading = false
        }
    }

    /** Forgets one recent search. */
    fun removeRecent(text: String) {
        SolriRaApp.searchHistory.remove(text)
        recent = SolriRaApp.searchHistory.all()
    }

    /** Forgets every recent search. */
    fun clearRecent() {
        SolriRaApp.searchHistory.clear()
        recent = emptyList()
    }
}
