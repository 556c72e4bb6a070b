/*
 * Supplies ExoPlayer with renderers whose audio sink has one TeeAudioProcessor, so each PCM buffer
 * on its way to output is also handed to AudioLevels. All other renderer setup is inherited from
 * DefaultRenderersFactory.
 */
package com.solrira.app.playback

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.TeeAudioProcessor

/**
 * Audio renderers whose sink routes PCM through [AudioLevels] for the live
 * visualizer.
 */
class VisualizerRenderers(context: Context) : DefaultRenderersFactory(context) {
    /**
     * Passes the float-output and playback-params flags through unchanged, so only the processor
     * chain differs from a default sink.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink = DefaultAudioSink.Builder(context)
        .setEnableFloatOutput(enableFloatOutput)
        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
        .setAudioProcessors(arrayOf(TeeAudioProcessor(AudioLevels)))
        .build()
}
