/*
 * Runs a two-pass agent loop over a streaming inference engine. The first pass streams the model's
 * reply to the user query and checks the accumulated text after each token for a lone JSON call to
 * the audio tool. If no call is found, the trimmed reply goes straight to the callback. If one is
 * found, streaming stops, the audio analyzer runs on the IO dispatcher with the file path, and a
 * second generation answers from a prompt that carries the analyzer output as an observation. The
 * system prompt is read once from assets and used by both passes.
 */
package com.norlelor.agent

import android.content.Context
import com.norlelor.tools.AudioAnalyzer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AgentController(
    private val context: Context,
    private val inferenceEngine: LiteRtInferenceEngine,
) {
    companion object {
        const val SYSTEM_PROMPT_ASSET_NAME = "SystemPrompt.txt"
        const val AUDIO_TOOL_NAME = "analyze_audio_track"
    }

    /**
     * Read from assets on first access and reused for every later generation.
     */
    private val systemPrompt: String by lazy(LazyThreadSafetyMode.NONE) {
        context.assets.open(SYSTEM_PROMPT_ASSET_NAME)
            .bufferedReader()
            .use { it.readText() }
    }

    private val audioAnalyzer: AudioAnalyzer = AudioAnalyzer(context)

    suspend fun processUserQuery(
        query: String,
        onResponse: (String) -> Unit,
    ) {
        val firstPass = runInitialInference(query)
        val interceptedToolCall = firstPass.toolCall
        if (interceptedToolCall == null) {
            onResponse(firstPass.responseText)
            return
        }

        // Runs on Dispatchers.IO, so the analyzer's work stays off the calling coroutine's
        // dispatcher.
        val toolOutput = withContext(Dispatchers.IO) {
            audioAnalyzer.execute(interceptedToolCall.filePath)
        }

        // The query is restated here because the second call gets only the system prompt and this
        // text, with no trace of the first pass.
        val observationPrompt = buildString {
            appendLine("User request:")
            appendLine(query)
            appendLine()
            appendLine("The requested tool has already been executed.")
            appendLine("[Observation]: $toolOutput")
            appendLine()
            appendLine("Use the observation to answer the user directly in natural language.")
            appendLine("Do not emit another tool call for the same file.")
        }

        val finalResponse = inferenceEngine.streamGenerate(
            systemPrompt = systemPrompt,
            prompt = observationPrompt,
        ).trim()

        onResponse(finalResponse)
    }

    private suspend fun runInitialInference(query: String): InterceptedResponse {
        val streamedResponse = StringBuilder()
        var toolCall: ToolCall? = null

        // The callback reparses the whole accumulated text after every token. Returning STOP once
        // a valid call is found asks the engine to end the stream, so nothing after the call is
        // generated.
        val fullResponse = inferenceEngine.streamGenerate(
            systemPrompt = systemPrompt,
            prompt = query,
            onToken = { token ->
                streamedResponse.append(token)
                val detectedToolCall = extractToolCall(streamedResponse.toString())
                if (detectedToolCall != null) {
                    toolCall = detectedToolCall
                    StreamDirective.STOP
                } else {
                    StreamDirective.CONTINUE
                }
            },
        )

        // Also parses the engine's returned text, in case it differs from the concatenated tokens.
        if (toolCall == null) {
            toolCall = extractToolCall(fullResponse)
        }

        val responseText = when {
            // When a call was found, this text is the streamed prefix ending at the call JSON.
            // processUserQuery discards it and runs the tool.
            toolCall != null -> streamedResponse.toString().trim()
            else -> fullResponse.trim()
        }

        return InterceptedResponse(
            responseText = responseText,
            toolCall = toolCall,
        )
    }

    /**
     * Accepts only {"tool": AUDIO_TOOL_NAME, "arguments": {"file_path": non-blank}} with no other
     * keys at either level. Any other shape, or JSON that fails to parse, yields null.
     */
    private fun extractToolCall(rawModelOutput: String): ToolCall? {
        val normalizedPayload = normalizeToolPayload(rawModelOutput)
        val jsonPayload = extractSoleJsonObject(normalizedPayload) ?: return null
        val json = runCatching { JSONObject(jsonPayload) }.getOrNull() ?: return null

        if (json.optString("tool") != AUDIO_TOOL_NAME) {
            return null
        }

        val arguments = json.optJSONObject("arguments") ?: return null
        if (json.length() != 2 || arguments.length() != 1 || !arguments.has("file_path")) {
            return null
        }

        val filePath = arguments.optString("file_path").trim()
        if (filePath.isEmpty()) {
            return null
        }

        return ToolCall(filePath = filePath)
    }

    private fun normalizeToolPayload(rawModelOutput: String): String {
        val trimmed = rawModelOutput.trim()
        if (!trimmed.startsWith("```") || !trimmed.endsWith("```")) {
            return trimmed
        }

        // The tagged fences are removed first, so the bare fence removal cannot leave "json"
        // behind.
        return trimmed
            .removePrefix("```json")
            .removePrefix("```JSON")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()
    }

    // Returns the payload only when it is a single top-level JSON object with nothing after it.
    private fun extractSoleJsonObject(payload: String): String? {
        if (!payload.startsWith("{")) {
            return null
        }

        var depth = 0
        var inString = false
        var escaped = false

        // Braces inside strings are ignored. For {"a":"}"} x, depth reaches 0 at the last brace,
        // but the trailing x makes the result null.
        for ((index, character) in payload.withIndex()) {
            if (escaped) {
                escaped = false
                continue
            }

            when (character) {
                '\\' -> {
                    // A backslash escapes only inside a string, and the next character is skipped
                    // so \" does not end the string.
                    if (inString) {
                        escaped = true
                    }
                }

                '"' -> inString = !inString
                '{' -> if (!inString) depth += 1
                '}' -> if (!inString) {
                    depth -= 1
                    if (depth == 0) {
                        val candidate = payload.substring(0, index + 1)
                        val trailing = payload.substring(index + 1).trim()
                        return candidate.takeIf { trailing.isEmpty() }
                    }
                }
            }
        }

        // Reached while braces are still unbalanced, for example during a partly streamed object,
        // so a partial call is never accepted.
        return null
    }

    private data class ToolCall(
        val filePath: String,
    )

    private data class InterceptedResponse(
        val responseText: String,
        val toolCall: ToolCall?,
    )

    enum class StreamDirective {
        CONTINUE,
        STOP,
    }

    interface LiteRtInferenceEngine {
        suspend fun streamGenerate(
            systemPrompt: String,
            prompt: String,
            onToken: suspend (String) -> StreamDirective = { StreamDirective.CONTINUE },
        ): String
    }
}
