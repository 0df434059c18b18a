// Stand-in for the on-device LiteRT language model, which no registry here serves and which can't
// run here. It is no model: it builds its reply from its input by three plain rules.
package com.norlelor.agent

import org.json.JSONObject

class StandInInferenceEngine : AgentController.LiteRtInferenceEngine {
    override suspend fun streamGenerate(
        systemPrompt: String,
        prompt: String,
        onToken: suspend (String) -> AgentController.StreamDirective,
    ): String {
        val tokens = reply(systemPrompt, prompt).chunked(4)
        val stop = tokens.indexOfFirst { onToken(it) == AgentController.StreamDirective.STOP }
        return tokens.take(if (stop < 0) tokens.size else stop + 1).joinToString("")
    }

    private fun reply(systemPrompt: String, prompt: String): String {
        if ("[Observation]:" in prompt) {
            val json = JSONObject(prompt.substringAfter("[Observation]:").lines().first())
            if (json.has("error")) return "The analysis failed: ${json["error"]}."
            return "The analysis gives " + json.keys().asSequence().joinToString(", ") { "${it.replace('_', ' ')} ${json[it]}" } + "."
        }
        val file = prompt.split(' ', '\n').map { it.trim('"', '\'', '?', '!', ',', '.') }
            .firstOrNull { it.startsWith("/") || it.startsWith("file:") || it.startsWith("content:") }
            ?: return "No audio file was named: give me a WAV file's path and I will analyse it."
        return systemPrompt.lines().first { it.startsWith("{") }.replace("\"<path>\"", JSONObject.quote(file))
    }
}
