package com.solrira.app.playback

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import com.solrira.app.AppTestRunner
import com.solrira.app.HostTestEnvironment
import com.solrira.app.Settings
import com.solrira.app.SolriRaApp
import com.solrira.app.data.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The queue as the UI drives it through [PlayerConnection], played by the app's PlaybackService. */
@RunWith(AppTestRunner::class)
class PlaybackQueueTest : PlaybackHarness() {

    /**
     * These are the queue's media ids in order, used to compare it with expected lists.
     */
    private fun PlayerConnection.ids() = queue.map { it.mediaId }

    @Test
    fun playsFromTheChosenIndexThenSkipsSeeksAndAdvances() {
        val c = connect()
        c.play(listOf(arcade, chrome, afterglow, pulse), startIndex = 1)
        await("playing") { c.isPlaying }
        assertEquals(chrome.id, c.currentItem?.mediaId)
        val p = c.controller!!
        // Pausing keeps the 4-second songs from playing on between the steps below.
        p.pause()
        p.seekToNext()
        // Seeking within a song is offered once it is loaded.
        await("next") { c.currentItem?.mediaId == afterglow.id && p.playbackState == Player.STATE_READY }
        p.seekTo(2_500)
        // While paused the position stays at exactly 2_500.
        await("seek") { p.currentPosition == 2_500L }
        // 2.5 s is under Media3's default 3 s threshold, so seekToPrevious goes to the previous
        // song (index 1), not the start of this one.
        p.seekToPrevious()
        await("previous") { c.currentIndex == 1 }
        // Under Robolectric a song can play out between two looks, and the controller can hear of two
        // advances as one, so any automatic advance is caught as it happens.
        var advanced = false
        p.addListener(object : Player.Listener {
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                // The flag is ORed so that it stays set once an automatic advance is heard.
                advanced = advanced || reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
            }
        })
        p.play()
        await("advance") { advanced }
    }

    @Test
    fun shuffleCyclesThroughSmartShuffleAndRepeatCycles() {
        // No radio refill: the queue stays these four songs while the modes change.
        Settings.autoplay = false
        val c = connect()
        c.play(listOf(arcade, chrome, afterglow, pulse))
        await("playing") { c.isPlaying }
        val p = c.controller!!
        p.pause()
        // Under Robolectric the songs can play on before the pause lands, so the modes start from the first song.
        p.seekTo(0, 0)
        // Three toggles run off → shuffle → smart shuffle (adds recommendations) → off, which
        // removes them and restores the original order.
        c.toggleShuffle()
        await("shuffle") { p.shuffleModeEnabled }
        c.toggleShuffle()
        await("recommendations") { c.queue.any { it.isRecommendation } }
        assertTrue(Settings.smartShuffle)
        c.toggleShuffle()
        await("shuffle off") { !p.shuffleModeEnabled && c.queue.none { it.isRecommendation } }
        assertEquals(listOf(arcade.id, chrome.id, afterglow.id, pulse.id), c.ids())
        c.cycleRepeat()
        await("repeat all") { p.repeatMode == Player.REPEAT_MODE_ALL }
        c.cycleRepeat()
        await("repeat one") { p.repeatMode == Player.REPEAT_MODE_ONE }
        val song = p.currentMediaItem?.mediaId
        var repeated = false
        p.addListener(object : Player.Listener {
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                // && binds tighter than ||, so this is repeated || (a repeat transition to the
                // same song).
                repeated = repeated || reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT && item?.mediaId == song
            }
        })
        p.play()
        await("repeated the song") { repeated }
        c.cycleRepeat()
        await("repeat off") { p.repeatMode == Player.REPEAT_MODE_OFF }
    }

    @Test
    fun queueEditsMoveRemovePlayNextAndClearUpcoming() {
        val c = connect()
        c.play(listOf(arcade, chrome, afterglow, pulse))
        await("playing") { c.isPlaying }
        c.controller!!.pause()
        c.controller!!.seekTo(0, 0)
        // Moving index 3 to 1: [arcade, chrome, afterglow, pulse] becomes [arcade, pulse, chrome,
        // afterglow].
        c.moveMediaItem(3, 1)
        await("moved") { c.ids() == listOf(arcade.id, pulse.id, chrome.id, afterglow.id) }
        c.removeMediaItem(2)
        await("removed") { c.ids() == listOf(arcade.id, pulse.id, afterglow.id) }
        // The item at index 2 (afterglow) moves to just after the current song.
        c.playNextInQueue(2)
        await("play next in queue") { c.ids() == listOf(arcade.id, afterglow.id, pulse.id) }
        c.playNext(chrome)
        c.addToQueue(arcade)
        // chrome goes right after the current song. arcade is already queued, so adding it changes
        // nothing.
        await("inserted, duplicate dropped") { c.ids() == listOf(arcade.id, chrome.id, afterglow.id, pulse.id) }
        // The current song is kept; only what follows it is removed.
        c.clearUpcoming()
        await("cleared") { c.ids() == listOf(arcade.id) }
        assertEquals(arcade.id, c.currentItem?.mediaId)
    }

    @Test
    fun radioExtendsTheQueueWhenItRunsOutUnlessAutoplayIsOff() {
        val c = connect()
        val p = c.controller!!
        Settings.autoplay = false
        c.play(listOf(arcade))
        // With autoplay off, the single song plays out and the queue is not extended.
        await("ended") { p.playbackState == Player.STATE_ENDED }
        assertEquals(listOf(arcade.id), c.ids())

        // A song hidden from recommendations never comes back through the refill.
        SolriRaApp.taste.hideSong(pulse)
        Settings.autoplay = true
        c.play(listOf(arcade, chrome, afterglow))
        // Index 3 or higher is past the three chosen songs, on a radio song. The refill gets 60 s.
        await("radio song playing", 60) { c.currentIndex >= 3 && c.isPlaying }
        assertEquals(listOf(arcade.id, chrome.id, afterglow.id), c.ids().take(3))
        // Every id in the extended queue appears only once.
        assertEquals(c.ids().size, c.ids().toSet().size)
        assertTrue(pulse.id !in c.ids())
    }

    @Test
    fun aStreamThatFailsIsRetriedOnceThenPaused() {
        val c = connect()
        val errors = mutableListOf<PlaybackException>()
        // The service retries inside its own error callback, so only its player sees each error.
        HostTestEnvironment.playbackService!!.get().exoPlayer.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { errors += error }
        })
        c.play(listOf(Track("zzzzzzzzzz1", "Lost Tape", "Nobody Known"), chrome))
        // There are two errors: the first failure and the single retry.
        await("two failures") { errors.size == 2 }
        await("paused") { !c.controller!!.playWhenReady }
        // After the retry fails, playback pauses on the failing song instead of moving on to
        // chrome.
        assertEquals("zzzzzzzzzz1", c.currentItem?.mediaId)
    }

    @Test
    fun sleepTimerPausesAfterItsMinutesAndAtTheEndOfTheSong() {
        Settings.autoplay = false
        val c = connect()
        val p = c.controller!!
        c.play(listOf(arcade, chrome))
        // One cycle sets repeat all, so the two songs loop until the timer's minute is up.
        c.cycleRepeat()
        await("playing") { c.isPlaying }
        // The volume fades over the last 15 s, unbroken by the volume leveller, then comes back.
        val volumes = mutableListOf<Float>()
        HostTestEnvironment.playbackService!!.get().exoPlayer.addListener(object : Player.Listener {
            override fun onVolumeChanged(volume: Float) { volumes += volume }
        })
        SleepTimer.start(1)
        // The timer's minute is wall-clock time.
        await("timer paused", 90) { !p.playWhenReady }
        assertEquals(SleepTimer.State.Off, SleepTimer.state.value)
        // The last volume change is the restore to 1. The rest must be over 10 steps, all below 1
        // and never rising.
        val fade = volumes.dropLast(1)
        assertTrue(fade.size > 10 && fade.all { it < 1f } && fade == fade.sortedDescending())
        assertEquals(1f, volumes.last())

        p.seekTo(0, 0)
        p.play()
        await("playing again") { c.isPlaying }
        SleepTimer.endOfSong()
        await("paused at end of song") { !p.playWhenReady }
        assertEquals(SleepTimer.State.Off, SleepTimer.state.value)
        // Either the pause came at least 3 s into the 4-second song, or it landed as the queue
        // advanced to index 1.
        assertTrue(p.currentPosition >= 3_000 || c.currentIndex == 1)
    }

    @Test
    fun soundSettingsReachThePlayerAndPersistPerDevice() {
        val c = connect()
        AudioSettings.speed = 1.5f
        AudioSettings.pitch = 0.75f
        // PlaybackParameters takes speed first, then pitch.
        await("speed and pitch") { c.controller!!.playbackParameters == PlaybackParameters(1.5f, 0.75f) }
        AudioSettings.preset = 1
        AudioSettings.normalizeVolume = true
        // Per device, the phone speaker keeps a set of its own.
        AudioSettings.perDevice = true
        // The speaker's own set is still at its defaults, preset 0 with levelling off.
        assertEquals(0 to false, AudioSettings.preset to AudioSettings.normalizeVolume)
        AudioSettings.perDevice = false

        // The new service reads the stored speed and pitch, and the global set is back once
        // perDevice is off.
        assertEquals(PlaybackParameters(1.5f, 0.75f), restartService().exoPlayer.playbackParameters)
        assertEquals(1 to true, AudioSettings.preset to AudioSettings.normalizeVolume)
    }

    @Test
    fun crossfadeOverlapsTheNextTrackAndFadesItIn() {
        Settings.autoplay = false
        // With a 3-second fade on a 4-second song, the crossfade is due from 1 s into it.
        AudioSettings.fadeSeconds = 3
        val c = connect()
        val reasons = mutableListOf<Int>()
        val volumes = mutableListOf<Float>()
        c.controller!!.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) { reasons += reason }
            override fun onVolumeChanged(volume: Float) { volumes += volume }
        })
        c.play(listOf(arcade, chrome))
        val p = c.controller!!
        p.pause()
        await("loaded") { p.playbackState == Player.STATE_READY }
        // Songs play out at an uneven pace under Robolectric, so each step starts from a set
        // position: 1.5 s into the 4-second song, the first look after play starts the crossfade.
        p.seekTo(1_500)
        await("ready") { p.playbackState == Player.STATE_READY && p.currentPosition == 1_500L }
        p.play()
        await("crossfaded") { c.currentItem?.mediaId == chrome.id }
        // The move to the next song is reported as a seek, not an automatic advance.
        assertEquals(Player.MEDIA_ITEM_TRANSITION_REASON_SEEK, reasons.last())
        await("fading in") { volumes.isNotEmpty() }
        assertTrue(volumes.first() < 1f)
        // Past the fade's length the incoming song is at full volume.
        p.seekTo(3_000)
        await("faded in") { volumes.last() == 1f }
    }

    @Test
    fun aFinishedPlayIsRecordedInHistoryListenLogAndArchive() {
        Settings.autoplay = false
        val c = connect()
        c.play(listOf(arcade, chrome))
        await("next song") { c.currentItem?.mediaId == chrome.id }
        // arcade must have exactly one history entry with one play once chrome has taken over.
        assertEquals(1, SolriRaApp.history.history.value.single { it.track.id == arcade.id }.plays)
        val listen = SolriRaApp.listenLog.all().single()
        assertEquals(arcade.id to "Midnight Arcade", listen.mediaId to listen.title)
        assertTrue(listen.listenedMs > 0)
        // The empty-string default keeps !! from failing when nothing is archived. The song now
        // playing, chrome, must be listed.
        assertTrue(context.getSharedPreferences("song_archiver_v5", 0).getString("songs", "")!!.contains(chrome.id))
    }
}
