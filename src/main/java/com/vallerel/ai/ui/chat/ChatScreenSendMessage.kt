/*
 * Runs one chat turn: it clears pending attachment state, adds an empty assistant message, calls
 * the server on the IO dispatcher, and then writes the reply or the error back to the repository
 * and Compose state. The placeholder must exist before the call, because updateLastMessageText
 * fills it and dropLastMessageIfBlank removes it.
 */
package com.vallerel.ai.ui.chat

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.vallerel.ai.data.Message
import com.vallerel.ai.database.ChatRepository
import com.vallerel.ai.settings.AppSettingsState
import com.vallerel.ai.tr
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

 internal suspend fun sendChatMessage(id: String, attachmentForRequest: JSONObject?, pendingImage: MutableState<String?>, pendingFileName: MutableState<String?>, pendingAttachment: MutableState<JSONObject?>, text: String, historyBefore: List<Message>, agentId: String?, selectedModel: MutableState<String?>, settings: State<AppSettingsState>, statusLabel: MutableState<String?>, tts: MutableState<TextToSpeech?>, error: MutableState<String?>, isSending: MutableState<Boolean>) {
   // The image is read before the pending fields are cleared, so the request still carries it.
   val image = pendingImage.value
   pendingImage.value = null
   pendingFileName.value = null
   pendingAttachment.value = null
  // Empty assistant placeholder, filled in once the reply arrives
  ChatRepository.addMessage(id, Message("", false))
   // A single attachment is wrapped in a one-element array; with none, null is sent.
   val attachments = if (attachmentForRequest != null) JSONArray().put(attachmentForRequest) else null
   val chatResult = withContext(Dispatchers.IO) { chatRequest(text, historyBefore, image, attachments, agentId, selectedModel = selectedModel, settings = settings) }
   if (chatResult.isSuccess){
         val result = chatResult.getOrThrow()
         ChatRepository.updateLastMessageText(id, result.text)
         // The server-reported model wins; otherwise the locally selected one is recorded.
         ChatRepository.setModelUsed(id, (if (result.model != null) result.model else selectedModel.value))
         if (result.fallback) {
              // Example: requested "a" and served "b" gives the localized notice plus ": a → b"; a
              // missing name falls back to the selected model, then to empty.
              setStatusLabelValue(statusLabel, tr("fallback_notice") + ": " + (result.requestedModel ?: (selectedModel.value ?: "")) + " → " + (result.model ?: (selectedModel.value ?: "")))
         } else {
              setStatusLabelValue(statusLabel, null)
         }
         if (settings.value.ttsEnabled) {
             speak(tts, result.text)
         }
    }
      if (chatResult.isFailure){
         // Removes the placeholder only while it is still blank.
         ChatRepository.dropLastMessageIfBlank(id)
         chatResult.exceptionOrNull()?.let {
             error.value = it.message ?: tr("error", "")
           }
          statusLabel.value = null
   }
isSending.value = false
}

private fun setStatusLabelValue(statusLabel: MutableState<String?>, value: String?) {
    statusLabel.value = value
}
