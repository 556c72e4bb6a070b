/*
 * Publishes the sleep timer as a read-only state flow, which start, endOfSong and cancel
 * overwrite; each call replaces whatever state was there before.
 */
package com.solrira.app.playback

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The sleep timer. A running timer holds a wall-clock deadline rather than a tick count.
 */
object SleepTimer {

    const val FADE_MS = 15_000L

    sealed interface State {
        data object Off : State
        data class At(val endsAt: Long) : State
        data object EndOfSong : State
    }

    private val _state = MutableStateFlow<State>(State.Off)
    val state: StateFlow<State> = _state.asStateFlow()

    fun start(minutes: Int) {
        // For example, start(30) at time T stores T plus 1,800,000 ms; the Long literal makes the
        // multiplication happen in Long, so large minute counts don't overflow Int.
        _state.value = State.At(System.currentTimeMillis() + minutes * 60_000L)
    }

    fun endOfSong() {
        _state.value = State.EndOfSong
    }

    fun cancel() {
        _state.value = State.Off
    }
}
