/*
 * Receives the PCM stream from a media3 TeeAudioProcessor and turns it into 24 band levels for a
 * visualiser. handleBuffer averages each frame's channels into a 1024-sample window. For every
 * second full window, analyse() applies a Hann window and an FFT, maps log-spaced bands to levels
 * in 0..1, and queues them with a timestamp. read() hands out a queued frame once it is DELAY_MS
 * old. Nothing is analysed until flush() reports 16-bit PCM, because pcm16 starts false.
 */
package com.solrira.app.playback

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Live frequency-band levels of the sound being played, for the sound visualiser.
 *  [handleBuffer] only acts when [active] is set, so it costs nothing while the visualiser
 *  is hidden. */
object AudioLevels : TeeAudioProcessor.AudioBufferSink {
    const val BANDS = 24
    private const val WINDOW = 1024
    private const val DELAY_MS = 220L // frames are shown this far behind the audio being fed

    /**
     * Read on every handleBuffer call; volatile so that a change made on another thread is seen
     * there.
     */
    @Volatile var active = false
    // only every other full 1024-sample window is analysed
    private var skipWindow = false
    private var sampleRate = 44100
    private var channels = 2
    private var pcm16 = false
    private val window = FloatArray(WINDOW)
    private var filled = 0
    private val real = FloatArray(WINDOW)
    private val imag = FloatArray(WINDOW)

    // analysed frames wait here for DELAY_MS before they are shown
    private val frames = ArrayDeque<Pair<Long, FloatArray>>()
    /**
     * read() compares against this one instance by identity to mean that there is nothing to show.
     */
    private val silence = FloatArray(BANDS)
    private var lastShown = silence
    private var lastShownAt = 0L

    /** Latest analysed frame that is due on screen (silence once nothing has been shown for a
     *  moment); queued-ahead frames wait out [DELAY_MS]. */
    fun read(): FloatArray {
        val frame = synchronized(frames) {
            var due: FloatArray? = null
            val cutoff = SystemClock.elapsedRealtime() - DELAY_MS
            // Drains every due frame and keeps the newest, so older due frames are dropped unseen.
            // With none due, the last shown frame repeats for up to 400 ms, then silence follows.
            while (frames.isNotEmpty() && frames.first().first <= cutoff) due = frames.removeFirst().second
            due ?: if (SystemClock.elapsedRealtime() - lastShownAt < 400) lastShown else null
        }
        val result = frame ?: silence
        // Only a newly dequeued frame restarts the 400 ms hold; returning lastShown again does not
        // extend it.
        if (result !== silence && result !== lastShown) {
            lastShown = result
            lastShownAt = SystemClock.elapsedRealtime()
        }
        return result
    }

    override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
        sampleRate = sampleRateHz
        // At least one channel, because handleBuffer divides by channels.
        channels = channelCount.coerceAtLeast(1)
        pcm16 = encoding == C.ENCODING_PCM_16BIT
        filled = 0
    }

    override fun handleBuffer(buffer: ByteBuffer) {
        if (!active || !pcm16) return
        val shorts = buffer.order(ByteOrder.nativeOrder()).asShortBuffer()
        // Only whole frames are read; the samples of an incomplete trailing frame are ignored.
        while (shorts.remaining() >= channels) {
            var mono = 0f
            for (c in 0 until channels) mono += shorts.get()
            // The channel average is scaled to about -1..1: stereo 16384 and 16384 give 32768 / 2
            // / 32768 = 0.5.
            window[filled++] = mono / channels / 32768f
            if (filled == WINDOW) {
                filled = 0
                // skipWindow starts false, so the first full window is skipped and the second is
                // analysed. At 44100 Hz that is one frame per 2048 samples, about 21.5 per second.
                val analyse = skipWindow
                skipWindow = !skipWindow
                if (analyse) analyse()
            }
        }
    }

    private fun analyse() {
        for (i in 0 until WINDOW) {
            val hann = 0.5f - 0.5f * cos(2.0 * PI * i / (WINDOW - 1)).toFloat()
            real[i] = window[i] * hann
            imag[i] = 0f
        }
        fft(real, imag)
        val frame = FloatArray(BANDS)
        val hzPerBin = sampleRate / WINDOW.toFloat()
        for (band in 0 until BANDS) {
            // log-spaced bands from 40 Hz upward
            val lowHz = 40.0 * 300.0.pow(band.toDouble() / BANDS)
            val highHz = 40.0 * 300.0.pow((band + 1.0) / BANDS)
            // Bin 0 is never used, and at least one bin is always scanned. At 44100 Hz (about
            // 43.07 Hz per bin), band 0 spans 40 to 50.7 Hz, which gives bins 0..1, coerced to bin
            // 1 alone. Band 23 covers bins 219 to 278.
            val lowBin = (lowHz / hzPerBin).toInt().coerceIn(1, WINDOW / 2 - 1)
            val highBin = (highHz / hzPerBin).toInt().coerceIn(lowBin + 1, WINDOW / 2)
            var peak = 0f
            for (bin in lowBin until highBin) {
                val magnitude = sqrt(real[bin] * real[bin] + imag[bin] * imag[bin])
                if (magnitude > peak) peak = magnitude
            }
            // log scale; higher bands get a growing lift
            val level = (ln(1f + peak * (1f + 0.35f * band)) / 4.2f).coerceIn(0f, 1f)
            frame[band] = level
        }
        synchronized(frames) {
            frames.addLast(SystemClock.elapsedRealtime() to frame)
            while (frames.size > 40) frames.removeFirst() // keep at most 40 queued frames
        }
    }

    /** In-place iterative FFT (re/im are equal-length powers of two). */
    private fun fft(re: FloatArray, im: FloatArray) {
        // The first loop reorders both arrays into bit-reversed index order; the second runs
        // radix-2 butterflies of sizes 2, 4, … up to n.
        val n = re.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            // Adds one to j as a bit-reversed counter: it clears the leading set bits, then sets
            // the first clear one.
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                re[i] = re[j].also { re[j] = re[i] }
                im[i] = im[j].also { im[j] = im[i] }
            }
        }
        var length = 2
        while (length <= n) {
            val angle = -2.0 * PI / length
            val wlenRe = cos(angle).toFloat()
            val wlenIm = sin(angle).toFloat()
            var i = 0
            while (i < n) {
                var curRe = 1f
                var curIm = 0f
                val half = length / 2
                for (k in 0 until half) {
                    val uRe = re[i + k]
                    val uIm = im[i + k]
                    val vRe = re[i + k + half] * curRe - im[i + k + half] * curIm
                    val vIm = re[i + k + half] * curIm + im[i + k + half] * curRe
                    re[i + k + half] = uRe - vRe
                    im[i + k + half] = uIm - vIm
                    re[i + k] = uRe + vRe
                    im[i + k] = uIm + vIm
                    // Rotates the twiddle by wlen at each step instead of calling cos and sin for
                    // every k.
                    val nextRe = curRe * wlenRe - curIm * wlenIm
                    curIm = curRe * wlenIm + curIm * wlenRe
                    curRe = nextRe
                }
                i += length
            }
            length = length shl 1
        }
    }
}
