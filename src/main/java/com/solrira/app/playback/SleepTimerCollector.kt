package com.solrira.app.playback

import kotlinx.coroutines.flow.FlowCollector

/** Forwards every sleep-timer state change to the service. */
internal class SleepTimerCollector(private val service: PlaybackService) : FlowCollector<SleepTimer.State> {
    /**
     * Runs once per emitted state, including repeats, on the collecting coroutine; the service
     * decides what each state means.
     */
    override suspend fun emit(value: SleepTimer.State) {
        service.onSleepTimerChanged(value)
    }
}
