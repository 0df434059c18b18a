/*
 * Runs an audio analyzer off the main thread and turns its JSON text reply into a UI state.
 * runAnalysis sets Loading, then stores whatever parseAnalysisResult makes of the raw reply, so
 * the state moves from Loading to either Error or Success.
 */
package com.norlelor.exoandroidaudioanalyzer

import androidx.compose.runtime.MutableState
import com.norlelor.tools.AudioAnalyzer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

internal suspend fun runAnalysis(
    analysisState: MutableState<AnalysisState>,
    analyzer: AudioAnalyzer,
    audio: SelectedAudio,
) {
    analysisState.value = AnalysisState.Loading
    // The blocking analyzer call runs on Dispatchers.IO, while both state writes happen in the
    // caller's context.
    val raw = withContext(Dispatchers.IO) { analyzer.execute(audio.uriString) }
    analysisState.value = parseAnalysisResult(raw)
}

internal fun parseAnalysisResult(raw: String): AnalysisState {
    val json = try {
        JSONObject(raw)
    } catch (e: JSONException) {
        return AnalysisState.Error("The analyzer did not return a JSON object", raw)
    }
    // An "error" key takes precedence, even when numeric fields are also present.
    if (json.has("error")) return AnalysisState.Error(json.optString("error"), raw)
    // Absent or null keys give null. A present key is formatted, so bpm 120.456 with "%.1f"
    // becomes "120.5".
    fun number(key: String, format: String): String? =
        if (json.isNull(key)) null else String.format(Locale.US, format, json.optDouble(key))
    return AnalysisState.Success(
        number("bpm", "%.1f"),
        number("dominant_pitch_hz", "%.1f"),
        number("source_duration_seconds", "%.2f"),
        number("analyzed_duration_seconds", "%.2f"),
        json.optBoolean("analysis_window_limited"),
        number("sample_rate_hz", "%.0f"),
        raw
    )
}
