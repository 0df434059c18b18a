/*
 * Pairs the URI string handed to the analyzer with a name for display.
 */
package com.norlelor.exoandroidaudioanalyzer

internal data class SelectedAudio(val uriString: String, val displayName: String)
