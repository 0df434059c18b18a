package com.norlelor.exoandroidaudioanalyzer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import com.norlelor.agent.AgentController
import com.norlelor.agent.StandInInferenceEngine
import com.norlelor.tools.writeWav
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

class Screen {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun nodes(): List<SemanticsNode> {
        val compose = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        return (compose.getChildAt(0) as ViewRootForTest).semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun SemanticsNode.texts() = config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }

    fun texts() = nodes().flatMap { it.texts() }

    private fun click(label: String) {
        nodes().first { label in it.texts() }.config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Picks the file, analyses it and waits for the raw JSON.
    fun analyze(file: File) {
        click("Load")
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        click("Analyze")
        repeat(600) {
            if (texts().any { it.startsWith("{") }) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class ConsoleTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun showsTheLoadedTracksAnalysisOrTheAnalyzersError() {
        val screen = Screen()
        screen.analyze(writeWav(folder.newFile("beat.wav"), 4.0))
        assertTrue(screen.texts().containsAll(listOf("v1.4", "beat.wav", "Tempo: 120.0 BPM", "Sample rate: 8000 Hz")))
        screen.analyze(folder.newFile("notes.wav").apply { writeText("not audio") })
        assertTrue(screen.texts().containsAll(listOf("notes.wav", "Not a RIFF/WAVE file")))
    }

    @Test
    fun parsesAnalysisResults() {
        val raw = """{"bpm":null,"dominant_pitch_hz":440.04,"source_duration_seconds":35,"analysis_window_limited":true,"sample_rate_hz":8000}"""
        assertEquals(AnalysisState.Success(null, "440.0", "35.00", null, true, "8000", raw), parseAnalysisResult(raw))
        assertEquals(AnalysisState.Error("bad", """{"error":"bad"}"""), parseAnalysisResult("""{"error":"bad"}"""))
        assertEquals(AnalysisState.Error("The analyzer did not return a JSON object", "x"), parseAnalysisResult("x"))
    }
}

/** The start; ConsoleRun and AgentRun are kept out of the test run by their names. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConsoleRun {
    @Test
    fun run() {
        val screen = Screen()
        screen.analyze(File(System.getProperty("audio")).absoluteFile)
        screen.texts().forEach(::println)
        val bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)
        screen.activity.window.decorView.draw(Canvas(bitmap))
        File("target/console.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

@RunWith(RobolectricTestRunner::class)
class AgentRun {
    @Test
    fun run() = runBlocking {
        AgentController(RuntimeEnvironment.getApplication(), StandInInferenceEngine())
            .processUserQuery(System.getProperty("query"), ::println)
    }
}
