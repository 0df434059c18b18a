/*
 * Sets up the app's Compose screen. On creation it enables edge-to-edge drawing and wraps the
 * console in the app theme on a full-size surface. It then passes the console an AudioAnalyzer
 * built from the application context, along with the app's version name.
 */
package com.norlelor.exoandroidaudioanalyzer

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.norlelor.tools.AudioAnalyzer

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ExoAndroidAudioAnalyzerTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    ExoAudioConsole(
                        AudioAnalyzer(applicationContext),
                        resolveVersionName()
                    )
                }
            }
        }
    }

    /**
     * Reads versionName from the package info. If the lookup throws, or versionName is null and
     * the !! throws inside the try, it returns the fixed string instead.
     */
    private fun resolveVersionName(): String {
        return try {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(0L)
            ).versionName!!
        } catch (e: Exception) {
            "1.4"
        }
    }
}
