/*
 * Measures ambient sound level on a background thread without keeping the audio. start launches
 * loop, which reads N-sample frames, windows them, runs fft and adds each band's power to running
 * sums. After STEP_MS it averages those sums over the frames read and passes the cycle start time
 * and four dBFS values to onLevel, on the worker thread. stop clears running and active and
 * interrupts the thread, and loop's finally block releases the recorder and, unless a newer worker
 * has started, resets active.
 */
package `in`.lanbevel.app

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Ambient microphone level meter.
 *
 * Every [STEP_MS] it emits the cycle's start time followed by dBFS levels in four
 * frequency bands — overall, bass, mid, high — computed by FFT. The recording
 * itself is not stored, only these levels.
 */
class MicMeter(private val onLevel: (DoubleArray) -> Unit) {

    /** True while the microphone was actually obtained and metering. */
    @Volatile var active = false
        private set

    @Volatile private var running = false
    @Volatile private var thread: Thread? = null

    fun start() {
        // Repeated calls are ignored until stop, or a failed open in loop, clears running.
        if (running) return
        running = true
        Thread({ loop() }, "mic-level").also { thread = it }.start()
    }

    fun stop() {
        running = false; active = false
        thread?.interrupt()
        thread = null
    }

    private fun loop() {
        // getMinBufferSize returns a negative error code for unsupported settings, so 16 kHz is
        // the fallback.
        val minBuf48k = AudioRecord.getMinBufferSize(48_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val sampleRate = if (minBuf48k > 0) 48_000 else 16_000
        val minBuf = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // Tries the unprocessed source first, then the plain microphone. A constructor that
        // throws, or a recorder left uninitialized, counts as a failure, and the uninitialized
        // recorder is released. The N*4 byte buffer holds two frames of 16-bit samples.
        val rec = listOf(MediaRecorder.AudioSource.UNPROCESSED, MediaRecorder.AudioSource.MIC).firstNotNullOfOrNull { src ->
            try {
                AudioRecord(src, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, max(minBuf, N * 4))
            } catch (e: Throwable) { null }?.let { r -> if (r.state == AudioRecord.STATE_INITIALIZED) r else { r.release(); null } }
        }
        if (rec == null) { running = false; return }

        val binWidth = sampleRate.toDouble() / N
        // Band edges become bin ranges, clamped to 1 (which skips DC) and to N/2. At 48 kHz a bin
        // is 23.4375 Hz, so bass at 20–250 Hz becomes bins 1 until 11.
        val bandBins = BANDS.map { (lo, hi) -> max(1, (lo / binWidth).roundToInt()) to min(N / 2, (hi / binWidth).roundToInt()) }

        val buf = ShortArray(N)
        val re = DoubleArray(N); val im = DoubleArray(N)
        val sums = DoubleArray(BANDS.size); var frames = 0
        var cycleStart = System.currentTimeMillis()
        try {
            rec.startRecording(); active = true
            // A worker that stop left behind in a read ends here, even after a new start.
            while (running && thread === Thread.currentThread()) {
                var got = 0
                while (got < N && running && thread === Thread.currentThread()) {
                    val n = rec.read(buf, got, N - got)
                    // A failed read pauses 50 ms and drops the partial frame, and the next pass
                    // refills the buffer from index zero.
                    if (n <= 0) { Thread.sleep(50); break }
                    got += n
                }
                if (got < N) continue
                // Samples are scaled to [-1, 1) and windowed, and im is reset after the previous
                // transform.
                for (i in 0 until N) { re[i] = buf[i] / 32768.0 * WINDOW[i]; im[i] = 0.0 }
                fft(re, im)
                bandBins.forEachIndexed { idx, (lo, hi) ->
                    var s = 0.0
                    // The upper bin is exclusive, and dividing by N keeps the power independent of
                    // frame length.
                    for (k in lo until hi) {
                        val a = re[k] / N; val b = im[k] / N
                        s += a * a + b * b
                    }
                    sums[idx] += s
                }
                frames++
                val now = System.currentTimeMillis()
                if (now - cycleStart >= STEP_MS) {
                    // frames is at least one here, so the averages never divide by zero.
                    // toDecibels turns a mean power of 0.001 into -30.0 and a power of zero into
                    // -120.0.
                    onLevel(doubleArrayOf(
                        cycleStart.toDouble(),
                        toDecibels(sums[0] / frames),
                        toDecibels(sums[1] / frames),
                        toDecibels(sums[2] / frames),
                        toDecibels(sums[3] / frames),
                    ))
                    // The next cycle is timed from this emission, not from multiples of STEP_MS.
                    sums.fill(0.0); frames = 0; cycleStart = now
                }
            }
        } catch (e: InterruptedException) {
            // stopped
        } catch (e: Exception) {
            Log.w("MicMeter", "stopped", e)
        } finally {
            if (thread == null || thread === Thread.currentThread()) active = false
            buf.fill(0)
            // stop can throw if recording never started, and release must still run.
            try { rec.stop() } catch (e: Throwable) {}
            rec.release()
        }
    }

    companion object {
        /**
         * N must stay a power of two for fft.
         */
        const val STEP_MS = 5_000L
        const val N = 2048
        private val BANDS = listOf(20.0 to 8000.0, 20.0 to 250.0, 250.0 to 2000.0, 2000.0 to 8000.0)
        private val WINDOW = DoubleArray(N) { i ->
            val x = 2.0 * PI * i / N
            0.42 - 0.5 * cos(x) + 0.08 * cos(2 * x) // Blackman
        }

        /** Mean band power -> dBFS (0 = full scale), 1 dp. */
        private fun toDecibels(power: Double) =
            if (power > 0) (10.0 * log10(power) * 10).roundToInt() / 10.0 else -120.0

        /** In-place iterative radix-2 FFT. */
        private fun fft(re: DoubleArray, im: DoubleArray) {
            // Reorders entries into bit-reversed index order. j is the bit-reversed counter of i,
            // and swapping only when i < j swaps each pair once.
            val n = re.size
            var j = 0
            for (i in 1 until n) {
                var bit = n shr 1
                while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
                j = j xor bit
                if (i < j) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t }
            }
            // Each stage doubles len. The twiddle cr + i·ci starts at 1 and is rotated by -2π/len
            // after each butterfly rather than recomputed.
            var len = 2
            while (len <= n) {
                val ang = -2 * PI / len
                val wr = cos(ang); val wi = sin(ang)
                var i = 0
                while (i < n) {
                    var cr = 1.0; var ci = 0.0
                    for (k in 0 until len / 2) {
                        val ur = re[i + k]; val ui = im[i + k]
                        val vr = re[i + k + len / 2] * cr - im[i + k + len / 2] * ci
                        val vi = re[i + k + len / 2] * ci + im[i + k + len / 2] * cr
                        re[i + k] = ur + vr; im[i + k] = ui + vi
                        re[i + k + len / 2] = ur - vr; im[i + k + len / 2] = ui - vi
                        val nr = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = nr
                    }
                    i += len
                }
                len = len shl 1
            }
        }
    }
}
