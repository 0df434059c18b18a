package com.norlelor.agent

import com.norlelor.agent.AgentController.StreamDirective
import com.norlelor.tools.writeWav
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AgentControllerTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** Streams its replies in turn, in tokens cut at "|"; records the prompts and where each stream stopped. */
    private class ScriptedEngine(vararg val replies: String) : AgentController.LiteRtInferenceEngine {
        val prompts = mutableListOf<String>()
        val stoppedAt = mutableListOf<Int>()

        override suspend fun streamGenerate(systemPrompt: String, prompt: String, onToken: suspend (String) -> StreamDirective): String {
            prompts += prompt
            val tokens = replies[prompts.size - 1].split("|")
            stoppedAt += tokens.indexOfFirst { onToken(it) == StreamDirective.STOP }
            return tokens.joinToString("")
        }
    }

    private fun ask(engine: ScriptedEngine): String {
        var response = ""
        runBlocking { AgentController(RuntimeEnvironment.getApplication(), engine).processUserQuery("q") { response = it } }
        return response
    }

    private fun call(path: String) = """{"tool":"analyze_audio_track","arguments":{"file_path":"$path"}}"""

    @Test
    fun runsAStreamedToolCallAndAnswersFromTheObservation() {
        val path = writeWav(folder.newFile("beat.wav"), 4.0).path
        val engine = ScriptedEngine(call(path).replace(",", "|,") + "| never streamed", "120 BPM.")
        assertEquals("120 BPM.", ask(engine))
        assertEquals(listOf(1, -1), engine.stoppedAt)
        assertTrue("[Observation]: {\"bpm\":120," in engine.prompts[1])
    }

    @Test
    fun takesOnlyTheExactCallShapeAndPassesAnythingElseOn() {
        assertEquals("Done.", ask(ScriptedEngine("```json\n|${call("/x.wav")}|\n```", "Done.")))
        // Anything else is passed on, trimmed; a second pass would find no reply.
        val extraKey = call("/x.wav").dropLast(1) + ""","reason":"r"}"""
        assertEquals(extraKey, ask(ScriptedEngine(" |$extraKey| ")))
        assertEquals(call("/x.wav") + " ok", ask(ScriptedEngine(call("/x.wav") + " ok")))
    }
}
