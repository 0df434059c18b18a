/*
 * Models the analysis screen as a closed set of states: idle, loading, a success holding result
 * fields, or an error with a message, both keeping the raw JSON.
 */
package com.norlelor.exoandroidaudioanalyzer

sealed interface AnalysisState {
    data object Idle : AnalysisState

    data object Loading : AnalysisState

    /**
     * Each result field is a nullable string.
     */
    data class Success(
        val bpm: String?,
        val dominantPitchHz: String?,
        val sourceDurationSeconds: String?,
        val analyzedDurationSeconds: String?,
        val analysisWindowLimited: Boolean,
        val sampleRateHz: String?,
        val rawJson: String
    ) : AnalysisState

    data class Error(
        val message: String,
        val rawJson: String
    ) : AnalysisState
}
