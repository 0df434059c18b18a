package com.norlelor.tools

import android.net.Uri
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** Writes a mono 8 kHz PCM WAV; by default a 440 Hz tone with a 10 ms click every 0.5 s (120 BPM). */
fun writeWav(file: File, seconds: Double, signal: (Double) -> Double = { t ->
    0.4 * sin(2 * PI * 440 * t) + if (t % 0.5 < 0.01) 0.5 else 0.0
}): File {
    val size = (seconds * 8000).toInt() * 2
    val wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
        .putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000)
        .putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(size)
    for (i in 0 until size / 2) wav.putShort((signal(i / 8000.0) * 32767).toInt().toShort())
    return file.apply { writeBytes(wav.array()) }
}

@RunWith(RobolectricTestRunner::class)
class AudioAnalyzerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun analyze(path: String) = JSONObject(AudioAnalyzer(RuntimeEnvironment.getApplication()).execute(path))

    private fun JSONObject.durations() =
        listOf("source_duration_seconds", "analyzed_duration_seconds", "analysis_window_limited").map { get(it) }

    @Test
    fun findsTempoPitchAndDurations() {
        val file = writeWav(folder.newFile("beat.wav"), 4.0)
        val json = analyze(file.path)
        assertEquals(120.0, json.getDouble("bpm"), 2.0)
        assertEquals(440.0, json.getDouble("dominant_pitch_hz"), 3.0)
        assertEquals(listOf(4, 4, false, 8000), json.durations() + json["sample_rate_hz"])
        assertEquals(json.toString(), analyze(Uri.fromFile(file).toString()).toString())
    }

    @Test
    fun analysesOnlyTheFirst30SecondsAndFindsNoTempoOrPitchInSilence() {
        val json = analyze(writeWav(folder.newFile("silence.wav"), 35.0) { 0.0 }.path)
        assertEquals(listOf(35, 30, true), json.durations())
        assertTrue(json.isNull("bpm") && json.isNull("dominant_pitch_hz"))
    }

    @Test
    fun reportsErrorsInsteadOfThrowing() {
        assertTrue(analyze("${folder.root}/missing.wav").getString("error").contains("missing.wav"))
        val text = folder.newFile("notes.wav").apply { writeText("not audio") }
        assertEquals("Not a RIFF/WAVE file", analyze(text.path)["error"])
        val eightBit = writeWav(folder.newFile("8bit.wav"), 1.0).apply { writeBytes(readBytes().also { it[34] = 8 }) }
        assertEquals("Only 16-bit PCM WAV files are supported", analyze(eightBit.path)["error"])
    }
}
