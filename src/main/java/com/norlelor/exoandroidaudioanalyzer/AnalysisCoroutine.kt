package com.norlelor.exoandroidaudioanalyzer

import androidx.compose.runtime.MutableState
import com.norlelor.tools.AudioAnalyzer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runAnalysis(
    analysisState: MutableState<AnalysisState>,
    analyzer: AudioAnalyzer,
    audio: SelectedAudio,
) {
    // Loading is published before the IO hop so it is visible for the whole blocking call; both
    // state writes run on the caller's context.
    analysisState.value = AnalysisState.Loading
    val raw = withContext(Dispatchers.IO) { analyzer.execute(audio.uriString) }
    analysisState.value = parseAnalysisResult(raw)
}
