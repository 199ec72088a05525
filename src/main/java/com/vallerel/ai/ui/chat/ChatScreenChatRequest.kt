/*
 * Turns chat screen state into one server chat call, reading the selected model and the settings
 * at call time rather than capturing them earlier.
 */
package com.vallerel.ai.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.vallerel.ai.data.Message
import com.vallerel.ai.network.VallerelServerClient
import com.vallerel.ai.settings.AppSettingsState
import org.json.JSONArray

/**
 * Each message becomes a role/content map, with role "user" when isUser is set and "assistant"
 * otherwise; maxResponseLength is passed as an Int.
 */
internal suspend fun chatRequest(text: String, historyBefore: List<Message>, image: String?, attachments: JSONArray?, agentId: String?, selectedModel: MutableState<String?>, settings: State<AppSettingsState>): Result<VallerelServerClient.ChatResult> { return VallerelServerClient.chat(text, historyBefore.map { mapOf("role" to (if (it.isUser) "user" else "assistant"), "content" to it.text) }, selectedModel.value, settings.value.maxResponseLength.toInt(), settings.value.temperature, image, attachments, agentId) }
