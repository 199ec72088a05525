package com.vallerel.ai.provider

import com.vallerel.ai.data.Message
import com.vallerel.ai.network.VallerelServerClient
import com.vallerel.ai.settings.AppSettings

/**
 * Generation goes through the Vallerel server.
 */
object ProviderManager {

    /** Non-streaming: returns the full reply once the server finishes. */
    suspend fun generate(
        userMessage: String,
        context: List<Message>,
        imageBase64: String? = null
    ): Result<String> {
        val settings = AppSettings.state.value
        // Any message that is not from the user is sent with the "assistant" role.
        val history = context.map { m ->
            mapOf("role" to if (m.isUser) "user" else "assistant", "content" to m.text)
        }
        // The float length is truncated, so the default 2048f becomes maxTokens 2048.
        return VallerelServerClient.chatText(
            message = userMessage,
            history = history,
            model = settings.selectedModel,
            maxTokens = settings.maxResponseLength.toInt(),
            temperature = settings.temperature,
            imageBase64 = imageBase64
        )
    }

    /**
     * "Streaming" path: the whole reply is delivered in a single chunk via [onToken].
     */
    suspend fun generateStream(
        userMessage: String,
        context: List<Message>,
        imageBase64: String? = null,
        onToken: (String) -> Unit
    ): Result<String> {
        // This is not real streaming. onToken runs once with the full reply and only on success,
        // so callers see nothing until generation ends.
        val result = generate(userMessage, context, imageBase64)
        result.onSuccess { onToken(it) }
        return result
    }
}
