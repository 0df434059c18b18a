package com.norlelor.tools

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.*

private const val MAX_ANALYSIS_SECONDS = 30

/** Analyses a 16-bit PCM WAV file (a URI or a path) into JSON; on any failure {"error": message}. */
class AudioAnalyzer(private val context: Context) {
    fun execute(path: String): String = try {
        val uri = Uri.parse(path)
        val input = if (uri.scheme == null) File(path).inputStream()
        else context.contentResolver.openInputStream(uri) ?: error("Cannot open $path")
        input.use(::analyze).toString()
    } catch (e: Exception) {
        JSONObject().put("error", e.message ?: e.toString()).toString()
    }

    private fun analyze(input: InputStream): JSONObject {
        val stream = DataInputStream(input.buffered())
        fun read(size: Int) = runCatching {
            ByteBuffer.wrap(ByteArray(size).also(stream::readFully)).order(ByteOrder.LITTLE_ENDIAN)
        }.getOrNull()
        val riff = read(12)
        require(riff != null && riff.getInt(0) == 0x46464952 && riff.getInt(8) == 0x45564157) { "Not a RIFF/WAVE file" }
        var format: ByteBuffer? = null
        var chunk = read(8)
        while (chunk != null && chunk.getInt(0) != 0x61746164) { // the chunks before "data"
            val body = read(chunk.getInt(4) + (chunk.getInt(4) and 1))
            if (chunk.getInt(0) == 0x20746D66) format = body // "fmt "
            chunk = read(8)
        }
        require(format != null && chunk != null) { "The WAV file has no samples" }
        val channels = format.getShort(2).toInt()
        val rate = format.getInt(4)
        require(format.getShort(0).toInt() == 1 && format.getShort(14).toInt() == 16 && channels > 0) {
            "Only 16-bit PCM WAV files are supported"
        }
        val totalFrames = (chunk.getInt(4).toLong() and 0xFFFFFFFFL) / (2 * channels)
        val frames = min(totalFrames, MAX_ANALYSIS_SECONDS.toLong() * rate).toInt()
        val data = ByteBuffer.wrap(stream.readNBytes(frames * channels * 2)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // The channels mixed to mono, from -1 to 1.
        val samples = FloatArray(data.remaining() / channels) { frame ->
            (0 until channels).sumOf { data.get(frame * channels + it).toInt() } / (channels * 32768f)
        }
        require(samples.isNotEmpty()) { "The WAV file has no samples" }
        val silent = samples.all { abs(it) < 1e-3f }
        fun rounded(value: Double?): Any = value?.let { (it * 100).roundToInt() / 100.0 } ?: JSONObject.NULL
        return JSONObject()
            .put("bpm", rounded(if (silent) null else tempo(samples, rate)))
            .put("dominant_pitch_hz", rounded(if (silent) null else dominantPitch(samples, rate)))
            .put("source_duration_seconds", rounded(totalFrames.toDouble() / rate))
            .put("analyzed_duration_seconds", rounded(samples.size.toDouble() / rate))
            .put("analysis_window_limited", totalFrames > samples.size)
            .put("sample_rate_hz", rate)
    }

    // The autocorrelation peak, within 60-200 BPM, of the rises in 10 ms frame energy.
    private fun tempo(samples: FloatArray, rate: Int): Double? {
        val hop = max(1, rate / 100)
        val framesPerSecond = rate.toDouble() / hop
        val energy = DoubleArray(samples.size / hop) { frame ->
            (frame * hop until (frame + 1) * hop).sumOf { samples[it].toDouble() * samples[it] }
        }
        val onset = DoubleArray(energy.size) { if (it == 0) 0.0 else max(0.0, energy[it] - energy[it - 1]) }
        fun correlation(lag: Int) = (lag until onset.size).sumOf { onset[it] * onset[it - lag] }
        val lags = (60 * framesPerSecond / 200).roundToInt()..(60 * framesPerSecond / 60).roundToInt()
        if (onset.size <= lags.last) return null
        val best = lags.maxBy(::correlation)
        return if (correlation(best) > 0) 60 * framesPerSecond / best else null
    }

    // The strongest peak, DC left out, of the Hann-windowed FFT magnitudes summed over frames.
    private fun dominantPitch(samples: FloatArray, rate: Int): Double? {
        val n = Integer.highestOneBit(min(samples.size, 16384))
        if (n < 8) return null
        val spectrum = DoubleArray(n / 2)
        for (start in 0..samples.size - n step n) {
            val re = DoubleArray(n) { samples[start + it] * (0.5 - 0.5 * cos(2 * PI * it / n)) }
            val im = DoubleArray(n)
            var j = 0
            for (i in 1 until n) { // an in-place radix-2 FFT: bit-reversed order, then butterflies
                var bit = n shr 1
                while (j and bit != 0) {
                    j = j xor bit
                    bit = bit shr 1
                }
                j = j xor bit
                if (i < j) re[i] = re[j].also { re[j] = re[i] }
            }
            var half = 1
            while (half < n) {
                for (k in 0 until half) {
                    val wr = cos(PI * k / half)
                    val wi = -sin(PI * k / half)
                    for (a in k until n step 2 * half) {
                        val b = a + half
                        val xr = re[b] * wr - im[b] * wi
                        val xi = re[b] * wi + im[b] * wr
                        re[b] = re[a] - xr
                        im[b] = im[a] - xi
                        re[a] += xr
                        im[a] += xi
                    }
                }
                half *= 2
            }
            for (bin in spectrum.indices) spectrum[bin] += hypot(re[bin], im[bin])
        }
        val peak = (2 until spectrum.size - 1).maxBy { spectrum[it] }
        val (left, middle, right) = Triple(spectrum[peak - 1], spectrum[peak], spectrum[peak + 1])
        return (peak + 0.5 * (left - right) / (left - 2 * middle + right)) * rate / n
    }
}
